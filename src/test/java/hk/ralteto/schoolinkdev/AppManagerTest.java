package hk.ralteto.schoolinkdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;

import com.activeandroid.query.Select;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import hk.ralteto.schoolinkdev.fragments.login.LoginFragment;
import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.helpers.PreferenceHelper;
import hk.ralteto.schoolinkdev.helpers.SystemHelper;
import hk.ralteto.schoolinkdev.managers.*;
import hk.ralteto.schoolinkdev.models.*;
import hk.ralteto.schoolinkdev.models.course.*;
import hk.ralteto.schoolinkdev.models.message.MessageTypes;
import hk.ralteto.schoolinkdev.models.message.Messages;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.server.SchoolServer;
import hk.ralteto.schoolinkdev.ui.htmldialog.HtmlDialogFragment;

import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppManagerTest {
    /** Records what a manager reports: "success", "failure", "error", or the JSON handed on (null as "null"). */
    static class Result implements AppManager.GetUserInfoCallback, AppManager.GetJsonCallback, AppManager.UpdateCallback, APIHttpClient.FutureCallback {
        final List<Object> calls = new CopyOnWriteArrayList<>();

        public void onSuccess() { calls.add("success"); }
        public void onFailure() { calls.add("failure"); }
        public void onUpdated() { calls.add("updated"); }
        public void onSuccess(JsonElement json) { calls.add(json == null ? "null" : json); }
        public void onError(Exception e) { calls.add("error"); }
        public void onGetData(int status, Object data) { calls.add(data); }
        public void onException(int status, Exception e) { calls.add("error"); }

        Object await() throws InterruptedException {
            TestSupport.idleUntil(() -> !calls.isEmpty());
            return calls.remove(0);
        }
    }

    static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    /** Logs parent1 in (session cookie) and stores the users as the login screen does. */
    static void login() throws Exception {
        Map<String, String> form = new HashMap<>();
        form.put("username", "parent1");
        form.put("password", APIHelper.encodePassword("password1"));
        Result r = new Result();
        APIHttpClient.post("/api/userLogin", form, r);
        JsonObject data = ((JsonObject) r.await()).getAsJsonObject("data");
        AppUser.updateDefaultUser(data.getAsJsonObject("user"));
        AppUser.handleJSONArray(data.getAsJsonArray("relatedUsers"));
    }

    SchoolServer server;
    SchooLinkApplication app;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        app = (SchooLinkApplication) RuntimeEnvironment.getApplication();
    }

    @Test
    public void fetchCustomerInfoStoresTheSchoolsAndRollsBackABrokenReply() throws Exception {
        Result r = new Result();
        AppManager.fetchCustomerInfo(app, r);
        assertEquals("success", r.await());
        assertEquals(2, CustomerInfo.getCustomerList(1).size());
        assertEquals(1, app.getCustomerInfo().customerID);
        assertNotNull(AppUserTypes.find(2, 3));
        assertTrue(PreferenceHelper.getSharedPreferences(app).getBoolean("notificationPopup", false));

        // A sub customer without customerID throws JSONException: nothing of the reply stays, and
        // onSuccess still fires.
        synchronized (server.state()) {
            JsonObject customer = server.state().getAsJsonObject("customer");
            customer.addProperty("name", "Renamed");
            customer.getAsJsonArray("subCustomers").add(json("{\"name\": \"No ID\", \"appUserTypes\": []}"));
        }
        AppManager.fetchCustomerInfo(app, r);
        assertEquals("success", r.await());
        assertEquals("Harbour View School", CustomerInfo.find(1).getName());
        assertEquals(2, CustomerInfo.getCustomerList(1).size());
    }

    @Test
    public void deviceIsRegisteredThenUpdatedWithEveryUserAndTheSettings() throws Exception {
        login();
        Result r = new Result();
        AppManager.registerUserDevice(app, r);
        assertEquals("success", r.await());
        String udid = SystemHelper.getUdid(app);
        assertNotNull(SchoolServer.findBy(server.state().getAsJsonArray("devices"), "udid", udid));

        PreferenceHelper.getSharedPreferences(app).edit().putBoolean("notificationVibration", false).apply();
        AppManager.updateUserDevice(app, udid, null);
        TestSupport.idleUntil(() -> device(udid).has("deviceModel"));
        JsonObject device = device(udid);
        assertEquals("[101,102]", device.get("userIDs").toString());
        assertEquals("Robolectric", device.get("deviceModel").getAsString());
        assertTrue(device.get("enableSound").getAsBoolean());
        assertFalse(device.get("enableVibration").getAsBoolean());
        // without a push token the udid is sent in its place
        assertEquals(udid, device.get("deviceToken").getAsString());
        AppManager.updateUserDevice(app, udid, "push-token");
        TestSupport.idleUntil(() -> "push-token".equals(device(udid).get("deviceToken").getAsString()));
    }

    private JsonObject device(String udid) {
        synchronized (server.state()) {
            return SchoolServer.findBy(server.state().getAsJsonArray("devices"), "udid", udid).deepCopy();
        }
    }

    @Test
    public void fetchPagesStoresThePagesOfTheDefaultUser() throws Exception {
        synchronized (server.state()) {
            server.state().getAsJsonArray("pages").add(json("{\"pageID\": 2, \"title\": \"Class notes\", \"userIDs\": [101]}"));
        }
        login();
        Result r = new Result();
        AppManager.fetchPages(r);
        assertEquals("success", r.await());
        assertEquals(2, new Select().from(Pages.class).count());
    }

    @Test
    public void getMessageDetailStoresTheMessageOrFails() throws Exception {
        login();
        Result r = new Result();
        AppManager.getMessageDetail(1, 102, r);
        assertEquals("success", r.await());
        assertEquals("Ms Lee", Messages.find(1, 102).senderName);
        // user 201 did not receive message 1: the server answers 404
        AppManager.getMessageDetail(1, 201, r);
        assertEquals("failure", r.await());
    }

    @Test
    public void courseSchedulesAndAttendancesAreHandedOn() throws Exception {
        Result r = new Result();
        AppManager.getCourseSchedules(102, Collections.singletonList(2), 7, r);
        JsonArray schedules = ((JsonElement) r.await()).getAsJsonArray();
        assertEquals(1, schedules.size());
        assertEquals("English", schedules.get(0).getAsJsonObject().get("courseName").getAsString());
        AppManager.getCourseSchedules(102, Collections.emptyList(), 7, r);
        assertEquals(2, ((JsonElement) r.await()).getAsJsonArray().size());
        // success=false (unknown student) gives null
        AppManager.getCourseSchedules(999, Collections.emptyList(), 7, r);
        assertEquals("null", r.await());

        CourseScheduleMap map = new CourseScheduleMap();
        map.mapID = 1;
        SemesterCalendars calendar = new SemesterCalendars();
        calendar.calendarID = "7";
        AppManager.getCourseAttendances(map, calendar, r);
        JsonArray attendances = ((JsonElement) r.await()).getAsJsonArray();
        assertEquals(1, attendances.size());
        assertEquals("present", attendances.get(0).getAsJsonObject().get("status").getAsString());
    }

    @Test
    public void checkInRecordsCoverTheCalendarsWholeMonth() throws Exception {
        synchronized (server.state()) {
            JsonArray records = server.state().getAsJsonArray("checkInRecords");
            for (String day : new String[]{"2025-02-28", "2025-03-31", "2025-04-01", "2024-02-29"}) {
                records.add(json("{\"userID\": 102, \"checkInTime\": \"" + day + " 08:00:00\"}"));
            }
        }
        Result r = new Result();
        Calendar march = Calendar.getInstance();
        march.set(2025, Calendar.MARCH, 15);
        AppManager.getCheckInRecords(102, march, r);
        JsonArray records = ((JsonElement) r.await()).getAsJsonArray();
        assertEquals(3, records.size());
        assertEquals("2025-03-31 08:00:00", records.get(2).getAsJsonObject().get("checkInTime").getAsString());
        Calendar leapFebruary = Calendar.getInstance();
        leapFebruary.set(2024, Calendar.FEBRUARY, 1);
        AppManager.getCheckInRecords(102, leapFebruary, r);
        assertEquals(1, ((JsonElement) r.await()).getAsJsonArray().size());
    }

    @Test
    public void checkAppPoliciesShowsTheFirstPolicy() throws Exception {
        Result r = new Result();
        AppManager.fetchCustomerInfo(app, r);
        r.await();
        login();
        MainActivity activity = TestSupport.launch();
        AppManager.checkAppPolicies(app, activity);
        TestSupport.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("tagHtmlDialogFragment") != null);
        HtmlDialogFragment dialog = (HtmlDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("tagHtmlDialogFragment");
        assertTrue(dialog.getArguments().getString("keyHtmlResId").contains("Privacy Policy"));
        assertFalse(dialog.isCancelable());
        assertEquals(1, AppPolicy.findPolicies(101).size());
    }

    @Test
    public void handlersStoreIntoTheirModels() throws Exception {
        Result r = new Result();
        new AppManager$11(r).onGetData(200, json("{\"success\": true, \"data\": [{\"pageID\": 5, \"parentPageID\": 0, \"pageTitle\": \"News\"}]}"));
        assertEquals("News", StartupPage.findAllPages().get(0).getPageTitle());
        new AppManager$12(r).onGetData(200, json("{\"success\": true, \"data\": {\"appMenuItems\": [{\"title\": \"Messages\", \"module\": \"landing\"}]}}"));
        assertEquals("landing", AppMenuItems.findAll().get(0).module);
        new AppManager$13(r).onGetData(200, json("{\"success\": true, \"data\": [{\"menuID\": 1, \"title\": \"Links\"}]}"));
        assertEquals(1, new Select().from(MobileSideMenu.class).count());
        new AppManager$17(r).onGetData(200, json("{\"success\": true, \"data\": {\"semesters\": [{\"semesterID\": 1, \"calendars\": [{\"calendarID\": \"7\"}]}]}}"));
        assertEquals(1, new Select().from(SemesterCalendars.class).<SemesterCalendars>executeSingle().semesterID);
        new AppManager$18(r).onGetData(200, json("{\"success\": true, \"data\": [{\"courseID\": 3, \"scheduleMaps\": [{\"mapID\": 1}]}]}"));
        assertEquals(3, new Select().from(CourseScheduleMap.class).<CourseScheduleMap>executeSingle().courseID);
        assertEquals(Arrays.asList("success", "success", "success", "success", "success"), r.calls);
        r.calls.clear();

        new AppManager$7(r).onGetData(200, json("{\"success\": true, \"data\": {\"userID\": 101, \"name\": \"Parent\"}}"));
        assertEquals("Parent", AppUser.getDefaultUser().getName());
        // related users and message types: onUpdated only when the count changed
        new AppManager$8(r, r).onGetData(200, json("{\"success\": true, \"data\": [{\"userID\": 102}]}"));
        new AppManager$8(r, r).onGetData(200, json("{\"success\": true, \"data\": [{\"userID\": 103}]}"));
        assertEquals(103, AppUser.getRelatedUsers().get(0).userID);
        new AppManager$9(r).onGetData(200, json("{\"success\": true, \"data\": [{\"messageTypeID\": 1}]}"));
        assertEquals(1, MessageTypes.getAllMessageTypes().size());
        assertEquals(Arrays.asList("success", "updated", "success", "success", "updated"), r.calls);
    }

    @Test
    public void passThroughHandlersTreatUnusableRepliesAlike() {
        Result r = new Result();
        AppManager$21 data = new AppManager$21(r);
        data.onGetData(200, json("{\"success\": true, \"data\": [1]}"));
        data.onGetData(204, null);
        data.onGetData(200, json("{\"success\": false}"));
        data.onException(0, new IOException());
        AppManager$22 flag = new AppManager$22(r);
        flag.onGetData(200, json("{\"success\": true}"));
        flag.onGetData(204, null);
        flag.onGetData(200, json("{\"success\": false}"));
        new AppManager$31(r).onGetData(200, json("{\"success\": true, \"extra\": 1}"));
        assertEquals(Arrays.asList(JsonParser.parseString("[1]"), "null", "null", "error", "success", "failure", "failure",
                json("{\"success\": true, \"extra\": 1}")), r.calls);
    }

    @Test
    public void aUserGoneFromTheServerIsLoggedOut() throws Exception {
        Result r = new Result();
        AppManager.fetchCustomerInfo(app, r);
        r.await();
        login();
        SharedPreferences prefs = PreferenceHelper.getSharedPreferences(app);
        prefs.edit().putString("udid", "device-1").apply();
        SyncService service = Robolectric.setupService(SyncService.class);

        new AppManager$7(new SyncService$2(service)).onException(404, new IOException("HTTP 404"));
        assertTrue(AppUser.getAllUsers().isEmpty());
        assertNull(SystemHelper.getUdid(app));
        Intent intent = shadowOf(service).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        TestSupport.waitFor(activity, LoginFragment.class);
    }
}
