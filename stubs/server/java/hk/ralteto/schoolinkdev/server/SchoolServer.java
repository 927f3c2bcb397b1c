// Stands in for the school's backend server, which cannot be had here: an HTTPS MockWebServer on
// 127.0.0.1 whose answers are computed from a JSON state (a data file, stubs/server/data.json by
// default) and the request. This class serves the login and messages endpoints; the other route
// classes serve the rest.
package hk.ralteto.schoolinkdev.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public class SchoolServer {
    /** Answers a request, or returns null to leave it to the next routes. */
    public interface Routes {
        MockResponse route(String path, RecordedRequest request, SchoolServer server) throws Exception;
    }

    private static final String TRUST_STORE_PASSWORD = "school-server";
    private static HeldCertificate certificate;

    private final MockWebServer web = new MockWebServer();
    private final JsonObject state;
    private final List<Routes> routes = new CopyOnWriteArrayList<>();
    private final Map<String, Integer> sessions = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    private SchoolServer(JsonObject state) {
        this.state = state;
        routes.add(this::route);
        routes.add(new RecordsPortfolioRoutes());
        routes.add(new ManagerRoutes());
        web.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                synchronized (SchoolServer.this.state) {
                    try {
                        for (Routes r : routes) {
                            MockResponse response = r.route(request.getRequestUrl().encodedPath(), request, SchoolServer.this);
                            if (response != null) {
                                return response;
                            }
                        }
                        return status(404);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return status(500);
                    }
                }
            }
        });
    }

    /**
     * Loads the data file (null: stubs/server/data.json) and serves it over HTTPS on the port (0:
     * a free one). The JVM's trust store is pointed at a store holding only the server certificate.
     */
    public static SchoolServer start(File dataFile, int port) throws IOException, GeneralSecurityException {
        File file = dataFile != null ? dataFile : new File("stubs/server/data.json");
        SchoolServer server;
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            server = new SchoolServer(JsonParser.parseReader(reader).getAsJsonObject());
        }
        HeldCertificate held = certificate();
        server.web.useHttps(new HandshakeCertificates.Builder().heldCertificate(held).build().sslSocketFactory(), false);
        server.web.start(InetAddress.getByName("127.0.0.1"), port);
        File store = new File("target", "server-truststore.p12");
        store.getAbsoluteFile().getParentFile().mkdirs();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setCertificateEntry("school-server", held.certificate());
        try (OutputStream out = new FileOutputStream(store)) {
            keyStore.store(out, TRUST_STORE_PASSWORD.toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", store.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", TRUST_STORE_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        return server;
    }

    /** One certificate per JVM, so every server started in it is trusted by the same store. */
    private static synchronized HeldCertificate certificate() {
        if (certificate == null) {
            certificate = new HeldCertificate.Builder().commonName("localhost")
                    .addSubjectAlternativeName("127.0.0.1").addSubjectAlternativeName("localhost").build();
        }
        return certificate;
    }

    public int getPort() {
        return web.getPort();
    }

    public void shutdown() throws IOException {
        web.shutdown();
    }

    /** The live data; lock it when changing it while requests run. */
    public JsonObject state() {
        return state;
    }

    // ---- helpers for routes ----

    /** The fields of a url-encoded body; a repeated key (userID[]) keeps every value. */
    public static Map<String, List<String>> form(RecordedRequest request) {
        Map<String, List<String>> form = new LinkedHashMap<>();
        for (String pair : request.getBody().clone().readUtf8().split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                form.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
            }
        }
        return form;
    }

    /** The first value of a form field, or null. */
    public static String param(RecordedRequest request, String name) {
        List<String> values = form(request).get(name);
        return values == null ? null : values.get(0);
    }

    public static String query(RecordedRequest request, String name) {
        return request.getRequestUrl().queryParameter(name);
    }

    public static MockResponse ok(JsonElement data) {
        JsonObject body = new JsonObject();
        body.addProperty("success", true);
        body.add("data", data);
        return json(body);
    }

    public static MockResponse fail() {
        JsonObject body = new JsonObject();
        body.addProperty("success", false);
        return json(body);
    }

    public static MockResponse json(JsonObject body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString());
    }

    public static MockResponse status(int code) {
        return new MockResponse().setResponseCode(code);
    }

    /** A top-level array of the state, made when missing. */
    public JsonArray list(String name) {
        if (!state.has(name) || !state.get(name).isJsonArray()) {
            state.add(name, new JsonArray());
        }
        return state.getAsJsonArray(name);
    }

    /** The first row whose key has the value (compared as text), or null. */
    public static JsonObject findBy(JsonArray rows, String key, Object value) {
        for (JsonElement row : rows) {
            JsonElement v = row.getAsJsonObject().get(key);
            if (v != null && v.isJsonPrimitive() && v.getAsString().equals(String.valueOf(value))) {
                return row.getAsJsonObject();
            }
        }
        return null;
    }

    public static boolean containsID(JsonArray ids, int id) {
        if (ids != null) {
            for (JsonElement e : ids) {
                if (e.getAsInt() == id) {
                    return true;
                }
            }
        }
        return false;
    }

    public static int nextID(JsonArray rows, String key) {
        int max = 0;
        for (JsonElement row : rows) {
            max = Math.max(max, row.getAsJsonObject().get(key).getAsInt());
        }
        return max + 1;
    }

    public JsonObject user(int userID) {
        return findBy(list("users"), "userID", userID);
    }

    /** The user of the request's session cookie, or null. */
    public JsonObject sessionUser(RecordedRequest request) {
        String cookies = request.getHeader("Cookie");
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals("session") && sessions.containsKey(pair[1])) {
                    return user(sessions.get(pair[1]));
                }
            }
        }
        return null;
    }

    /** The client sends passwords as the lowercase hex SHA-256 of the typed text. */
    public static boolean passwordMatches(JsonObject user, String encoded) throws GeneralSecurityException {
        String plain = text(user, "password");
        if (plain == null || plain.isEmpty() || encoded == null) {
            return false;
        }
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(plain.getBytes(StandardCharsets.UTF_8));
        return String.format("%064x", new BigInteger(1, digest)).equals(encoded);
    }

    private static String text(JsonObject row, String key) {
        JsonElement value = row.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static boolean flag(JsonObject row, String key) {
        JsonElement value = row.get(key);
        return value != null && !value.isJsonNull() && value.getAsBoolean();
    }

    /** Rows of a /rest resource, filtered (operator "=") and sorted as the filter and sort parameters ask. */
    public MockResponse rest(String name, JsonArray rows, RecordedRequest request) {
        String filter = query(request, "filter");
        String sort = query(request, "sort");
        JsonArray filters = filter != null ? JsonParser.parseString(filter).getAsJsonArray() : new JsonArray();
        for (JsonElement f : filters) {
            if (f.getAsJsonObject().has("operator") && !"=".equals(f.getAsJsonObject().get("operator").getAsString())) {
                return status(400);
            }
        }
        List<JsonObject> result = new ArrayList<>();
        for (JsonElement row : rows) {
            boolean match = true;
            for (JsonElement f : filters) {
                JsonObject condition = f.getAsJsonObject();
                JsonElement value = row.getAsJsonObject().get(condition.get("property").getAsString());
                match &= value != null && value.isJsonPrimitive() && value.getAsString().equals(condition.get("value").getAsString());
            }
            if (match) {
                result.add(row.getAsJsonObject().deepCopy());
            }
        }
        if (sort != null) {
            Comparator<JsonObject> order = (a, b) -> 0;
            for (JsonElement s : JsonParser.parseString(sort).getAsJsonArray()) {
                String property = s.getAsJsonObject().get("property").getAsString();
                Comparator<JsonObject> by = (a, b) -> compareValues(a.get(property), b.get(property));
                boolean descending = s.getAsJsonObject().has("direction") && "DESC".equalsIgnoreCase(s.getAsJsonObject().get("direction").getAsString());
                order = order.thenComparing(descending ? by.reversed() : by);
            }
            result.sort(order);
        }
        JsonArray array = new JsonArray();
        result.forEach(array::add);
        JsonObject data = new JsonObject();
        data.add(name, array);
        return ok(data);
    }

    private static int compareValues(JsonElement a, JsonElement b) {
        boolean aNull = a == null || a.isJsonNull();
        boolean bNull = b == null || b.isJsonNull();
        if (aNull || bNull) {
            return Boolean.compare(!aNull, !bNull);
        }
        if (a.getAsJsonPrimitive().isNumber() && b.getAsJsonPrimitive().isNumber()) {
            return Double.compare(a.getAsDouble(), b.getAsDouble());
        }
        return a.getAsString().compareTo(b.getAsString());
    }

    // ---- login and messages areas ----

    private MockResponse route(String path, RecordedRequest request, SchoolServer server) throws Exception {
        switch (path) {
            case "/api/getCustomerInfo":
                return ok(state.get("customer").deepCopy());
            case "/api/getStartupPages":
                return ok(list("startupPages").deepCopy());
            case "/api/userLogin": {
                String username = param(request, "username");
                for (JsonElement u : list("users")) {
                    JsonObject user = u.getAsJsonObject();
                    if (username != null && !username.isEmpty() && username.equals(text(user, "username")) && passwordMatches(user, param(request, "password"))) {
                        return login(user);
                    }
                }
                return fail();
            }
            case "/api/googleLogin": {
                String idToken = param(request, "idToken");
                JsonObject user = idToken == null || idToken.isEmpty() ? null : findBy(list("users"), "googleIdToken", idToken);
                return user != null ? login(user) : fail();
            }
            case "/api/guestUserLogin": {
                JsonObject guest = new JsonObject();
                guest.addProperty("userID", nextID(list("users"), "userID"));
                guest.add("customerID", state.getAsJsonObject("customer").get("customerID"));
                guest.addProperty("userTypeID", 0);
                guest.addProperty("name", "Guest");
                guest.addProperty("isGuest", true);
                guest.addProperty("deviceType", param(request, "deviceType"));
                list("users").add(guest);
                return login(guest);
            }
            case "/api/registerUserDevice": {
                int userID = Integer.parseInt(param(request, "userID"));
                if (user(userID) == null) {
                    return fail();
                }
                JsonObject device = new JsonObject();
                device.addProperty("udid", UUID.randomUUID().toString());
                JsonArray userIDs = new JsonArray();
                userIDs.add(userID);
                device.add("userIDs", userIDs);
                device.addProperty("deviceType", param(request, "deviceType"));
                list("devices").add(device);
                JsonObject data = new JsonObject();
                data.add("udid", device.get("udid"));
                return ok(data);
            }
            case "/api/updateUserDevice":
                return updateUserDevice(form(request));
            case "/rest/appMenuItems":
                return rest("appMenuItems", list("appMenuItems"), request);
            case "/api/getMessageTypes":
                return ok(list("messageTypes").deepCopy());
            case "/api/getAppPolicies": {
                JsonObject user = sessionUser(request);
                if (user == null) {
                    return fail();
                }
                return ok(visibleTo(list("appPolicies"), user.get("userID").getAsInt()));
            }
            case "/api/getPages": {
                String userID = query(request, "userID");
                return ok(visibleTo(list("pages"), userID == null ? 0 : Integer.parseInt(userID)));
            }
            case "/api/getMessages": {
                List<Integer> userIDs = ids(form(request).get("userID[]"));
                JsonArray data = new JsonArray();
                for (JsonElement m : list("messages")) {
                    JsonObject entry = messageEntry(m.getAsJsonObject(), userIDs);
                    if (entry != null) {
                        data.add(entry);
                    }
                }
                return ok(data);
            }
            case "/api/getMessageDetail": {
                Map<String, List<String>> form = form(request);
                JsonObject message = findBy(list("messages"), "messageID", form.get("messageID").get(0));
                JsonObject entry = message == null ? null : messageEntry(message, ids(form.get("userID[]")));
                return entry != null ? ok(entry) : status(404);
            }
            case "/rest/messageQuestions": {
                // Only the questions of messages the given user received.
                String userID = query(request, "userID");
                JsonArray questions = new JsonArray();
                for (JsonElement m : list("messages")) {
                    JsonObject message = m.getAsJsonObject();
                    if (userID == null || findBy(message.getAsJsonArray("statuses"), "userID", userID) != null) {
                        for (JsonElement q : rows(message, "questions")) {
                            JsonObject question = q.getAsJsonObject().deepCopy();
                            question.add("messageID", message.get("messageID"));
                            questions.add(question);
                        }
                    }
                }
                return rest("messageQuestions", questions, request);
            }
            case "/rest/messageReplies": {
                JsonArray replies = new JsonArray();
                for (JsonElement m : list("messages")) {
                    replies.addAll(rows(m.getAsJsonObject(), "replies"));
                }
                return rest("messageReplies", replies, request);
            }
            case "/api/replyMessage":
                return reply(request, false);
            case "/api/createPaymentReply":
                return reply(request, true);
            case "/payment":
                return paymentPage(query(request, "statusID"));
            default:
                return null;
        }
    }

    /** The login reply for the user; a new session cookie identifies the user afterwards. */
    private MockResponse login(JsonObject user) {
        int userID = user.get("userID").getAsInt();
        String session = new BigInteger(130, random).toString(32);
        sessions.put(session, userID);
        JsonArray related = new JsonArray();
        for (JsonElement id : rows(user, "relatedUserIDs")) {
            JsonObject relatedUser = user(id.getAsInt());
            if (relatedUser != null) {
                related.add(publicUser(relatedUser));
            }
        }
        JsonObject data = new JsonObject();
        data.add("user", publicUser(user));
        data.add("relatedUsers", related);
        JsonObject body = new JsonObject();
        body.addProperty("success", true);
        body.add("data", data);
        for (JsonElement d : list("devices")) {
            if (containsID(d.getAsJsonObject().getAsJsonArray("userIDs"), userID)) {
                JsonObject device = new JsonObject();
                device.add("udid", d.getAsJsonObject().get("udid"));
                body.add("device", device);
            }
        }
        return json(body).addHeader("Set-Cookie", "session=" + session + "; Path=/");
    }

    private static JsonObject publicUser(JsonObject user) {
        JsonObject copy = user.deepCopy();
        for (String key : new String[]{"username", "password", "googleIdToken", "relatedUserIDs", "deviceType"}) {
            copy.remove(key);
        }
        return copy;
    }

    private MockResponse updateUserDevice(Map<String, List<String>> form) {
        String udid = form.get("udid").get(0);
        JsonObject device = findBy(list("devices"), "udid", udid);
        if (device == null) {
            device = new JsonObject();
            device.addProperty("udid", udid);
            list("devices").add(device);
        }
        JsonArray userIDs = new JsonArray();
        for (String id : form.get("userID").get(0).split(",")) {
            userIDs.add(Integer.parseInt(id.trim()));
        }
        device.add("userIDs", userIDs);
        for (String key : new String[]{"deviceType", "deviceModel", "deviceToken"}) {
            device.addProperty(key, form.containsKey(key) ? form.get(key).get(0) : null);
        }
        device.addProperty("enableSound", form.containsKey("enableSound") && "1".equals(form.get("enableSound").get(0)));
        device.addProperty("enableVibration", form.containsKey("enableVibration") && "1".equals(form.get("enableVibration").get(0)));
        return ok(device.deepCopy());
    }

    /** Copies of the rows meant for everyone (no "userIDs") or for the user. */
    private static JsonArray visibleTo(JsonArray rows, int userID) {
        JsonArray result = new JsonArray();
        for (JsonElement r : rows) {
            JsonObject row = r.getAsJsonObject();
            if (!row.has("userIDs") || containsID(row.getAsJsonArray("userIDs"), userID)) {
                JsonObject copy = row.deepCopy();
                copy.remove("userIDs");
                result.add(copy);
            }
        }
        return result;
    }

    private static JsonArray rows(JsonObject row, String key) {
        return row.has(key) && row.get(key).isJsonArray() ? row.getAsJsonArray(key) : new JsonArray();
    }

    private static List<Integer> ids(List<String> values) {
        List<Integer> ids = new ArrayList<>();
        if (values != null) {
            for (String value : values) {
                ids.add(Integer.parseInt(value));
            }
        }
        return ids;
    }

    /** {message, messageStatus, sender} with the statuses of the given users; null when none. */
    private static JsonObject messageEntry(JsonObject message, List<Integer> userIDs) {
        JsonArray statuses = new JsonArray();
        for (JsonElement s : rows(message, "statuses")) {
            if (userIDs.contains(s.getAsJsonObject().get("userID").getAsInt())) {
                statuses.add(s.deepCopy());
            }
        }
        if (statuses.size() == 0) {
            return null;
        }
        JsonObject fields = message.deepCopy();
        for (String key : new String[]{"statuses", "questions", "replies", "sender"}) {
            fields.remove(key);
        }
        fields.addProperty("replyFieldCount", rows(message, "questions").size());
        JsonObject entry = new JsonObject();
        entry.add("message", fields);
        entry.add("messageStatus", statuses);
        if (message.has("sender")) {
            entry.add("sender", message.get("sender").deepCopy());
        }
        return entry;
    }

    /**
     * A flexible reply (userReply=1, every question answered) or a simple acknowledgement for one
     * status. A given password must be that of the replying user's account; no
     * reply after the deadline, nor a second one unless the message may be changed before it.
     */
    private MockResponse reply(RecordedRequest request, boolean payment) throws GeneralSecurityException {
        Map<String, List<String>> form = form(request);
        JsonObject message = findBy(list("messages"), "messageID", form.get("messageID").get(0));
        JsonObject status = message == null ? null : findBy(rows(message, "statuses"), "statusID", form.get("statusID").get(0));
        if (status == null) {
            return status(404);
        }
        if (form.containsKey("password") && !accountPasswordMatches(Integer.parseInt(form.get("userID").get(0)), form.get("password").get(0))) {
            return fail();
        }
        boolean replied = flag(status, "userReplied") || flag(status, "simpleReplied");
        if (expired(text(message, "expiryDate")) || replied && !flag(message, "modifyBeforeDeadline")) {
            return status(403);
        }
        if (form.containsKey("userReply") && "1".equals(form.get("userReply").get(0))) {
            JsonArray answers = JsonParser.parseString(form.get("messageReplies").get(0)).getAsJsonArray();
            JsonArray replies = rows(message, "replies");
            JsonArray newReplies = new JsonArray();
            for (JsonElement q : rows(message, "questions")) {
                JsonObject answer = findBy(answers, "questionID", q.getAsJsonObject().get("questionID").getAsInt());
                String value = answer == null ? null : text(answer, "replyValue");
                if (value == null || value.trim().isEmpty()) {
                    return status(400);
                }
                JsonObject reply = new JsonObject();
                reply.addProperty("replyID", nextID(replies, "replyID") + newReplies.size());
                reply.add("statusID", status.get("statusID"));
                reply.add("questionID", q.getAsJsonObject().get("questionID"));
                reply.addProperty("replyValue", value);
                newReplies.add(reply);
            }
            for (int i = replies.size() - 1; i >= 0; i--) {
                if (replies.get(i).getAsJsonObject().get("statusID").equals(status.get("statusID"))) {
                    replies.remove(i);
                }
            }
            replies.addAll(newReplies);
            message.add("replies", replies);
            status.addProperty("userReplied", true);
        } else {
            status.addProperty("simpleReplied", true);
        }
        if (payment) {
            status.addProperty("paymentReplied", true);
        }
        return ok(status.deepCopy());
    }

    /** A plain page naming the message and the payment items that its stored payment reply chose. */
    private MockResponse paymentPage(String statusID) {
        for (JsonElement m : list("messages")) {
            JsonObject message = m.getAsJsonObject();
            JsonObject status = findBy(rows(message, "statuses"), "statusID", statusID);
            if (status != null && flag(status, "paymentReplied")) {
                StringBuilder html = new StringBuilder("<html><body><h1>").append(text(message, "title")).append("</h1><ul>");
                for (JsonElement r : rows(message, "replies")) {
                    JsonObject reply = r.getAsJsonObject();
                    JsonObject question = findBy(rows(message, "questions"), "questionID", reply.get("questionID").getAsInt());
                    String items = question == null ? null : text(question, "paymentItems");
                    if (statusID.equals(reply.get("statusID").getAsString()) && items != null) {
                        for (String choice : text(reply, "replyValue").split("--;;--")) {
                            if (Arrays.asList(items.split("--;;--")).contains(choice)) {
                                html.append("<li>").append(choice).append("</li>");
                            }
                        }
                    }
                }
                return new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody(html.append("</ul></body></html>").toString());
            }
        }
        return status(404);
    }

    /** The password is the user's own, or that of an account listing the user among its related users. */
    private boolean accountPasswordMatches(int userID, String encoded) throws GeneralSecurityException {
        for (JsonElement u : list("users")) {
            JsonObject account = u.getAsJsonObject();
            if ((account.get("userID").getAsInt() == userID || containsID(rows(account, "relatedUserIDs"), userID)) && passwordMatches(account, encoded)) {
                return true;
            }
        }
        return false;
    }

    private static boolean expired(String date) {
        try {
            return date != null && !date.isEmpty() && new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date).before(new Date());
        } catch (ParseException e) {
            return false;
        }
    }
}
