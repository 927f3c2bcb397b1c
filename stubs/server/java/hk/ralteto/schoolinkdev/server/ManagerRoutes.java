// Part of the stand-in for the school's backend server: course schedules and attendances, chat
// groups and messages, and the OAuth token endpoint, computed from the state keys
// "courseSchedules", "courseAttendances", "chatGroups", "chatMessages" and "oauthClients".
package hk.ralteto.schoolinkdev.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public class ManagerRoutes implements SchoolServer.Routes {
    @Override
    public MockResponse route(String path, RecordedRequest request, SchoolServer server) {
        if (!path.matches("(/en|/zh_tw|/zh_cn)?/oauth/token|/api/get(CourseSchedules|CourseAttendances|ChatGroups|ChatMessages)")) {
            return null;
        }
        Map<String, List<String>> form = SchoolServer.form(request);
        if (path.endsWith("/oauth/token")) {
            return token(request, form, server);
        }
        if (path.equals("/api/getCourseAttendances")) {
            return SchoolServer.ok(where(server.list("courseAttendances"), "courseScheduleMapID", first(form, "courseScheduleMapID"), "calendarID", first(form, "calendarID")));
        }
        String userID = first(form, "userID");
        if (userID == null || server.user(Integer.parseInt(userID)) == null) {
            return SchoolServer.fail();
        }
        switch (path) {
            case "/api/getCourseSchedules": {
                // the student's schedules in the calendar; only the selected ones when any are sent
                List<String> selected = form.get("scheduleIDs[]");
                JsonArray data = new JsonArray();
                for (JsonElement s : where(server.list("courseSchedules"), "userID", userID, "calendarID", first(form, "calendarID"))) {
                    if (selected == null || selected.contains(s.getAsJsonObject().get("scheduleID").getAsString())) {
                        data.add(s);
                    }
                }
                return SchoolServer.ok(data);
            }
            case "/api/getChatGroups":
            case "/api/getChatMessages": {
                // the groups the user belongs to, or their messages changed after lastUpdateTime
                JsonArray groups = new JsonArray();
                for (JsonElement g : server.list("chatGroups")) {
                    if (SchoolServer.containsID(g.getAsJsonObject().getAsJsonArray("userIDs"), Integer.parseInt(userID))) {
                        JsonObject group = g.getAsJsonObject().deepCopy();
                        group.remove("userIDs");
                        groups.add(group);
                    }
                }
                if (path.equals("/api/getChatGroups")) {
                    return SchoolServer.ok(groups);
                }
                String groupID = first(form, "groupID");
                String since = first(form, "lastUpdateTime") == null ? "" : first(form, "lastUpdateTime");
                JsonArray messages = new JsonArray();
                for (JsonElement m : server.list("chatMessages")) {
                    JsonObject message = m.getAsJsonObject();
                    String group = message.get("groupID").getAsString();
                    if (SchoolServer.findBy(groups, "groupID", group) != null && (groupID == null || groupID.equals(group))
                            && message.get("updateTime").getAsString().compareTo(since) > 0) {
                        messages.add(message.deepCopy());
                    }
                }
                return SchoolServer.ok(messages);
            }
            default:
                return null;
        }
    }

    /** A client-credentials token for a client whose Basic header matches a stored client; else 400/401. */
    private static MockResponse token(RecordedRequest request, Map<String, List<String>> form, SchoolServer server) {
        JsonObject body = new JsonObject();
        String auth = request.getHeader("Authorization");
        if (!"client_credentials".equals(first(form, "grant_type"))) {
            body.addProperty("error", "unsupported_grant_type");
            return SchoolServer.json(body).setResponseCode(400);
        }
        String[] pair = auth == null || !auth.startsWith("Basic ") ? new String[0]
                : new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        JsonObject client = pair.length == 2 ? SchoolServer.findBy(server.list("oauthClients"), "clientId", pair[0]) : null;
        if (client == null || !client.get("clientSecret").getAsString().equals(pair[1])) {
            body.addProperty("error", "invalid_client");
            return SchoolServer.json(body).setResponseCode(401);
        }
        body.addProperty("access_token", UUID.randomUUID().toString());
        body.addProperty("token_type", "bearer");
        body.addProperty("expires_in", 3600);
        JsonObject issued = body.deepCopy();
        issued.addProperty("clientId", pair[0]);
        server.list("oauthTokens").add(issued);
        return SchoolServer.json(body);
    }

    private static String first(Map<String, List<String>> form, String key) {
        return form.containsKey(key) ? form.get(key).get(0) : null;
    }

    /** Copies of the rows whose two keys have the values (compared as text). */
    private static JsonArray where(JsonArray rows, String key1, String value1, String key2, String value2) {
        JsonArray found = new JsonArray();
        for (JsonElement r : rows) {
            JsonObject row = r.getAsJsonObject();
            if (row.get(key1).getAsString().equals(value1) && row.get(key2).getAsString().equals(value2)) {
                found.add(row.deepCopy());
            }
        }
        return found;
    }
}
