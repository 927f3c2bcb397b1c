// Part of the stand-in for the school's backend server: the check-in records, the portfolio
// options and upload, and the label printing page, computed from the state keys "checkInRecords"
// and "portfolio" (roles, sections, teachers, schoolYears, categoryTypes, records).
package hk.ralteto.schoolinkdev.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.MultipartReader;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public class RecordsPortfolioRoutes implements SchoolServer.Routes {
    private static final List<String> NUMBERS = Arrays.asList("sectionID", "startYear", "endYear", "roleID", "approvalTeacherID");

    @Override
    public MockResponse route(String path, RecordedRequest request, SchoolServer server) throws Exception {
        switch (path) {
            case "/api/getCheckInRecords":
                return checkInRecords(request, server);
            case "/api/getPortfolioRoles":
                return SchoolServer.ok(portfolio(server, "roles").deepCopy());
            case "/api/getPortfolioSections":
                return SchoolServer.ok(portfolio(server, "sections").deepCopy());
            case "/api/getPortfolioSchoolYears":
                return SchoolServer.ok(portfolio(server, "schoolYears").deepCopy());
            case "/api/getPortfolioCategoryTypes":
                return SchoolServer.ok(portfolio(server, "categoryTypes").deepCopy());
            case "/api/getPortfolioApprovalTeachers": {
                // the teachers who approve uploads to that section
                String sectionID = SchoolServer.param(request, "sectionID");
                JsonArray teachers = new JsonArray();
                for (JsonElement t : portfolio(server, "teachers")) {
                    JsonObject teacher = t.getAsJsonObject();
                    if (sectionID != null && SchoolServer.containsID(teacher.getAsJsonArray("sectionIDs"), Integer.parseInt(sectionID))) {
                        JsonObject copy = teacher.deepCopy();
                        copy.remove("sectionIDs");
                        teachers.add(copy);
                    }
                }
                return SchoolServer.ok(teachers);
            }
            case "/api/uploadPortfolioRecord":
                return upload(request, server);
            case "/app/labelPrinter":
                return labelPage(request, server);
            default:
                return null;
        }
    }

    /** The user's records whose day lies from startDate to endDate (yyyy-MM-dd), oldest first. */
    private static MockResponse checkInRecords(RecordedRequest request, SchoolServer server) {
        String userID = SchoolServer.param(request, "userID");
        String startDate = SchoolServer.param(request, "startDate");
        String endDate = SchoolServer.param(request, "endDate");
        if (userID == null || startDate == null || endDate == null) {
            return SchoolServer.status(400);
        }
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement r : server.list("checkInRecords")) {
            JsonObject record = r.getAsJsonObject();
            String day = record.get("checkInTime").getAsString().substring(0, 10);
            if (record.get("userID").getAsString().equals(userID) && day.compareTo(startDate) >= 0 && day.compareTo(endDate) <= 0) {
                found.add(record.deepCopy());
            }
        }
        found.sort(Comparator.comparing(o -> o.get("checkInTime").getAsString()));
        JsonArray data = new JsonArray();
        found.forEach(data::add);
        return SchoolServer.ok(data);
    }

    private static JsonArray portfolio(SchoolServer server, String name) {
        JsonObject state = server.state();
        if (!state.has("portfolio")) {
            state.add("portfolio", new JsonObject());
        }
        JsonObject portfolio = state.getAsJsonObject("portfolio");
        if (!portfolio.has(name)) {
            portfolio.add(name, new JsonArray());
        }
        return portfolio.getAsJsonArray(name);
    }

    /** Stores the session user's record with its categories and its attachments' names and sizes; 403 without a session. */
    private static MockResponse upload(RecordedRequest request, SchoolServer server) throws Exception {
        JsonObject user = server.sessionUser(request);
        if (user == null) {
            return SchoolServer.status(403);
        }
        MediaType type = MediaType.parse(request.getHeader("Content-Type"));
        if (type == null || type.parameter("boundary") == null) {
            return SchoolServer.status(400);
        }
        JsonObject record = new JsonObject();
        JsonArray categories = new JsonArray();
        JsonArray attachments = new JsonArray();
        try (MultipartReader reader = new MultipartReader(request.getBody().clone(), type.parameter("boundary"))) {
            MultipartReader.Part part;
            while ((part = reader.nextPart()) != null) {
                String disposition = part.headers().get("Content-Disposition");
                String name = attribute(disposition, "name");
                if ("attachments[]".equals(name)) {
                    JsonObject attachment = new JsonObject();
                    attachment.addProperty("name", attribute(disposition, "filename"));
                    attachment.addProperty("contentType", part.headers().get("Content-Type"));
                    attachment.addProperty("size", part.body().readByteString().size());
                    attachments.add(attachment);
                } else if ("sLPCategories[]".equals(name)) {
                    categories.add(Integer.parseInt(part.body().readUtf8()));
                } else if (NUMBERS.contains(name)) {
                    record.addProperty(name, Integer.parseInt(part.body().readUtf8()));
                } else if ("serviceHours".equals(name)) {
                    record.addProperty(name, Double.parseDouble(part.body().readUtf8()));
                } else if (name != null) {
                    record.addProperty(name, part.body().readUtf8());
                }
            }
        }
        JsonArray records = portfolio(server, "records");
        record.addProperty("recordID", SchoolServer.nextID(records, "recordID"));
        record.add("userID", user.get("userID"));
        record.add("sLPCategories", categories);
        record.add("attachments", attachments);
        records.add(record);
        JsonObject data = new JsonObject();
        data.add("recordID", record.get("recordID"));
        return SchoolServer.ok(data);
    }

    /** attr="value" in a Content-Disposition header, or null. */
    private static String attribute(String header, String attr) {
        if (header == null) {
            return null;
        }
        Matcher m = Pattern.compile("(?:^|;)\\s*" + attr + "=\"([^\"]*)\"").matcher(header);
        return m.find() ? m.group(1) : null;
    }

    /**
     * The label printing page: a name label for the logged-in user. Its script drives the app's
     * printer through the DSBridge methods (checkConnection, autoConnectPrinter, printLabel).
     */
    private static MockResponse labelPage(RecordedRequest request, SchoolServer server) {
        JsonObject user = server.sessionUser(request);
        JsonObject customer = server.state().getAsJsonObject("customer");
        JsonObject text = new JsonObject();
        text.addProperty("type", "text");
        text.addProperty("value", user != null ? user.get("name").getAsString() : customer.get("name").getAsString());
        JsonArray elements = new JsonArray();
        elements.add(text);
        JsonObject page = new JsonObject();
        page.addProperty("width", 50);
        page.addProperty("height", 30);
        page.add("elements", elements);
        JsonObject printerInfo = new JsonObject();
        printerInfo.addProperty("printQuantity", 1);
        JsonObject job = new JsonObject();
        job.add("page", page);
        job.add("printerInfo", printerInfo);
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Label printing</title></head><body>"
                + "<h1>Label printing</h1><p id=\"status\"></p>"
                + "<button onclick=\"call('autoConnectPrinter', null)\">Connect printer</button>"
                + "<button onclick=\"call('printLabel', job)\">Print</button>"
                + "<script>var job = " + job.toString().replace("<", "\\u003c") + ";"
                + "function call(method, arg) { if (window.dsBridge) dsBridge.call(method, arg, function (r) {"
                + " document.getElementById('status').textContent = method + ': ' + r; }); }"
                + "call('checkConnection', null);</script></body></html>";
        return new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody(html);
    }
}
