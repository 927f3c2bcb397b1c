/*
 * Robolectric tests drive the app's manager classes against a SchoolServer started by TestSupport,
 * and also build their reply handlers directly and feed them a status code and JSON. Network calls
 * answer on other threads, so every callback lands in the shared Result, and await polls with
 * idleUntil until one arrives. Handlers built by hand run synchronously, so those tests compare
 * the whole list of callbacks at once. Tests change what the server answers by editing its state
 * JsonObject under that object's lock. They then read back the ActiveAndroid models with Select to
 * check what the managers stored.
 */
package hk.ralteto.schoolinkdev;

import static hk.ralteto.schoolinkdev.TestSupport.idleUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.database.*;
import android.net.Uri;
import android.os.*;
import android.provider.DocumentsContract;

import com.activeandroid.query.Select;
import com.google.gson.*;

import hk.ralteto.schoolinkdev.fragments.chat.*;
import hk.ralteto.schoolinkdev.fragments.login.LoginFragment;
import hk.ralteto.schoolinkdev.helpers.*;
import hk.ralteto.schoolinkdev.managers.*;
import hk.ralteto.schoolinkdev.models.*;
import hk.ralteto.schoolinkdev.models.booking.BookingPages;
import hk.ralteto.schoolinkdev.models.chat.*;
import hk.ralteto.schoolinkdev.models.course.*;
import hk.ralteto.schoolinkdev.models.message.*;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.server.SchoolServer;

import java.io.*;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowContentResolver;

/** The managers' calls against the server stand-in, and their handler classes fed a reply. */
@RunWith(RobolectricTestRunner.class)
public class ManagersTest {
    /** Records the callbacks: "success", "failure", "updated", "error", or the JSON handed on ("null"). */
    static class Result implements AppManager.GetUserInfoCallback, AppManager.GetJsonCallback, AppManager.UpdateCallback {
        /**
         * Network callbacks add entries from other threads while the test thread reads and removes
         * them, hence a copy-on-write list. Entries keep their firing order.
         */
        final List<Object> calls = new CopyOnWriteArrayList<>();
        public void onSuccess() { calls.add("success"); }
        public void onFailure() { calls.add("failure"); }
        public void onUpdated() { calls.add("updated"); }
        /**
         * A null element is recorded as the string "null" so expected lists can be written with
         * Arrays.asList. A real element is recorded as itself and compared by JsonElement
         * equality.
         */
        public void onSuccess(JsonElement json) { calls.add(json == null ? "null" : json); }
        public void onError(Exception e) { calls.add("error"); }

        /**
         * Waits until at least one callback is recorded, then takes the oldest, so successive
         * awaits consume callbacks in firing order.
         */
        Object await() throws InterruptedException {
            idleUntil(() -> !calls.isEmpty());
            return calls.remove(0);
        }

        /**
         * Casts the next entry, so a string entry such as "failure" or "null" here throws
         * ClassCastException and fails the test.
         */
        JsonArray array() throws InterruptedException {
            return ((JsonElement) await()).getAsJsonArray();
        }
    }

    /** Answers a _data query with "/files" + the URI's path. */
    public static class DataProvider extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_data"});
            cursor.addRow(new Object[]{"/files" + uri.getPath()});
            return cursor;
        }
        /**
         * The remaining operations do nothing; the path lookups only query.
         */
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private final SchooLinkApplication app = (SchooLinkApplication) RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so every test starts with an empty callback list.
     */
    private final Result r = new Result();
    /**
     * Assigned only by tests that make real requests; other tests never touch it.
     */
    private SchoolServer server;

    /** Lenient JSON: single quotes, unquoted names. */
    static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    static <T extends com.activeandroid.Model> T first(Class<T> model) {
        // Returns the first stored row, or null when the table is empty.
        return new Select().from(model).executeSingle();
    }

    private JsonArray state(String key) {
        // Returns the live array the server answers from, so adding to it changes later replies.
        // Edits made while requests are running take the state lock.
        return server.state().getAsJsonArray(key);
    }

    /** parent1 (default user) and the related student stored, as the login screen stores them. */
    private static void storeUsers() {
        // The default user must be stored before the related one. The device update then sends the
        // IDs as [101,102].
        AppUser.updateDefaultUser(json("{userID: 101}"));
        AppUser.handleJSONArray(JsonParser.parseString("[{userID: 102}]").getAsJsonArray());
    }

    // ---- AppManager calls ----

    @Test
    public void fetchCustomerInfoStoresTheSchoolsAndRollsBackABrokenReply() throws Exception {
        server = TestSupport.server();
        AppManager.fetchCustomerInfo(app, r);
        assertEquals("success", r.await());
        assertEquals(2, CustomerInfo.getCustomerList(1).size());
        // A sub customer without customerID (JSONException): nothing of the reply stays, onFailure fires.
        synchronized (server.state()) {
            JsonObject customer = server.state().getAsJsonObject("customer");
            customer.addProperty("name", "Renamed");
            // The added sub customer has no customerID, so parsing the reply fails part-way.
            customer.getAsJsonArray("subCustomers").add(json("{name: 'No ID', appUserTypes: []}"));
        }
        AppManager.fetchCustomerInfo(app, r);
        assertEquals("failure", r.await());
        // The old name survives although the reply renamed the customer, so the half-parsed reply
        // was rolled back rather than partly saved.
        assertEquals("Harbour View School", CustomerInfo.find(1).getName());
        assertEquals(2, CustomerInfo.getCustomerList(1).size());
        // With no callback, a failed request ends quietly, not with an exception on OkHttp's thread.
        AtomicReference<Throwable> crash = new AtomicReference<>();
        // Catches an exception thrown on any thread that has no handler of its own, including
        // OkHttp's.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash.set(e));
        server.shutdown();
        // Null callback with the server down: this call must fail without throwing.
        AppManager.fetchCustomerInfo(app, null);
        // Awaiting this second failure gives a point after which the first call has most likely
        // ended. The sleep adds margin before the handler is checked.
        AppManager.fetchCustomerInfo(app, r);
        assertEquals("failure", r.await());
        Thread.sleep(200);
        // Restores the default handler so later tests are not affected.
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertNull(crash.get());
    }

    @Test
    public void deviceIsRegisteredThenUpdatedWithEveryUserAndTheSettings() throws Exception {
        server = TestSupport.server();
        storeUsers();
        AppManager.registerUserDevice(app, r);
        assertEquals("success", r.await());
        String udid = SystemHelper.getUdid(app);
        // Vibration is switched off; sound is left unset and still arrives as true.
        PreferenceHelper.getSharedPreferences(app).edit().putBoolean("notificationVibration", false).apply();
        // Null callback, so the test polls the server's device record instead of awaiting. A null
        // push token makes the udid the device token.
        AppManager.updateUserDevice(app, udid, null);
        idleUntil(() -> device(udid).has("deviceModel"));
        JsonObject device = device(udid);
        assertEquals("[101,102]", device.get("userIDs").toString());
        // Robolectric reports its own device model, which the update sends unchanged.
        assertEquals("Robolectric", device.get("deviceModel").getAsString());
        assertTrue(device.get("enableSound").getAsBoolean());
        assertFalse(device.get("enableVibration").getAsBoolean());
        assertEquals(udid, device.get("deviceToken").getAsString()); // no push token: the udid
        AppManager.updateUserDevice(app, udid, "push-token");
        // A second update with a real token replaces the udid-based token.
        idleUntil(() -> "push-token".equals(device(udid).get("deviceToken").getAsString()));
    }

    private JsonObject device(String udid) {
        synchronized (server.state()) {
            // Finds the device whose udid matches and deep-copies it under the lock, so the
            // assertions read a stable snapshot while the server keeps running.
            return SchoolServer.findBy(state("devices"), "udid", udid).deepCopy();
        }
    }

    @Test
    public void pagesAndMessageDetailAreStored() throws Exception {
        server = TestSupport.server();
        // The page is addressed to user 101, and the count of 2 after fetching includes it.
        state("pages").add(json("{pageID: 2, title: 'Class notes', userIDs: [101]}"));
        storeUsers();
        AppManager.fetchPages(r);
        assertEquals("success", r.await());
        assertEquals(2, new Select().from(Pages.class).count());
        // Message 1 fetched for student 102 is stored under that user and found again by both IDs.
        AppManager.getMessageDetail(1, 102, r);
        assertEquals("success", r.await());
        assertEquals("Ms Lee", Messages.find(1, 102).senderName);
        AppManager.getMessageDetail(1, 201, r); // not 201's message: 404
        assertEquals("failure", r.await());
    }

    @Test
    public void courseSchedulesAndAttendancesAreHandedOn() throws Exception {
        server = TestSupport.server();
        // Course ID 2 for student 102 in calendar 7 returns the English schedule first.
        AppManager.getCourseSchedules(102, Collections.singletonList(2), 7, r);
        assertEquals("English", r.array().get(0).getAsJsonObject().get("courseName").getAsString());
        // An empty course list returns both schedules rather than none.
        AppManager.getCourseSchedules(102, Collections.emptyList(), 7, r);
        assertEquals(2, r.array().size());
        AppManager.getCourseSchedules(999, Collections.emptyList(), 7, r); // success=false
        // A reply with success false is handed to the callback as null, not reported as an error.
        assertEquals("null", r.await());
        CourseScheduleMap map = new CourseScheduleMap();
        // Only the map ID and the calendar ID are set; they are enough for the attendance request.
        map.mapID = 1;
        SemesterCalendars calendar = new SemesterCalendars();
        calendar.calendarID = "7";
        AppManager.getCourseAttendances(map, calendar, r);
        JsonArray attendances = r.array();
        assertEquals(1, attendances.size());
        assertEquals("present", attendances.get(0).getAsJsonObject().get("status").getAsString());
    }

    @Test
    public void checkInRecordsCoverTheCalendarsWholeMonth() throws Exception {
        server = TestSupport.server();
        // Records on the days either side of March and on its last day, to test the edges of the
        // requested range.
        for (String day : new String[]{"2025-02-28", "2025-03-31", "2025-04-01"}) {
            state("checkInRecords").add(json("{userID: 102, checkInTime: '" + day + " 08:00:00'}"));
        }
        Calendar calendar = Calendar.getInstance();
        calendar.set(2025, Calendar.MARCH, 15);
        AppManager.getCheckInRecords(102, calendar, r);
        JsonArray records = r.array();
        // All three come back, so the request for a mid-March date reaches both neighbouring days.
        // The March 31 record sits third in the server's reply order.
        assertEquals(3, records.size());
        assertEquals("2025-03-31 08:00:00", records.get(2).getAsJsonObject().get("checkInTime").getAsString());
    }

    // ---- AppManager handler classes ----

    @Test
    public void handlersStoreIntoTheirModels() {
        // Handlers are constructed directly and given a status and body as if a reply had arrived.
        // Each one runs to completion before the next line.
        new AppManager$13(r).onGetData(200, json("{success: true, data: [{menuID: 1, title: 'Links'}]}"));
        assertEquals(1, new Select().from(MobileSideMenu.class).count());
        // The calendar nested under its semester is stored with that semester's ID.
        new AppManager$17(r).onGetData(200, json("{success: true, data: {semesters: [{semesterID: 1, calendars: [{calendarID: '7'}]}]}}"));
        assertEquals(1, first(SemesterCalendars.class).semesterID);
        // The schedule map nested under its course is stored with the course ID.
        new AppManager$18(r).onGetData(200, json("{success: true, data: [{courseID: 3, scheduleMaps: [{mapID: 1}]}]}"));
        assertEquals(3, first(CourseScheduleMap.class).courseID);
        new AppManager$7(r).onGetData(200, json("{success: true, data: {userID: 101, name: 'Parent'}}"));
        assertEquals("Parent", AppUser.getDefaultUser().getName());
        // related users and message types: onUpdated only when the count changed
        new AppManager$8(r, r).onGetData(200, json("{success: true, data: [{userID: 102}]}"));
        new AppManager$8(r, r).onGetData(200, json("{success: true, data: [{userID: 103}]}"));
        // The second reply replaced the related users rather than adding to them: the only one
        // left is 103.
        assertEquals(103, AppUser.getRelatedUsers().get(0).userID);
        new AppManager$9(r).onGetData(200, json("{success: true, data: [{messageTypeID: 1}]}"));
        assertEquals(1, MessageTypes.getAllMessageTypes().size());
        // Eight callbacks in firing order. The "updated" entries appear only after replies that
        // changed the number of stored rows.
        assertEquals(Arrays.asList("success", "success", "success", "success", "updated", "success", "success", "updated"), r.calls);
    }

    /** A transport error, a refused reply or an empty body still reaches the caller. */
    @Test
    public void handlersReportEveryFailure() {
        // A transport exception reaches these handlers' callers as onFailure.
        new AppManager.AppMenuItemsCallback(r).onException(0, new IOException());
        new AppManager$13(r).onException(0, new IOException());
        // Refused replies differ by handler: the detail handler calls onFailure, the questions
        // handler calls onError.
        new AppManager.MessageDetailHandler(r).onGetData(200, json("{success: false}"));
        new AppManager.MessageQuestionsHandler(r).onGetData(200, json("{success: false}"));
        // A 204 with no body is reported through onError, not silently dropped.
        new AppManager.MessageQuestionsHandler(r).onGetData(204, null);
        new AppManager.MessageRepliesHandler(r).onGetData(204, null);
        assertEquals(Arrays.asList("failure", "failure", "failure", "error", "error", "error"), r.calls);
    }

    @Test
    public void passThroughHandlersTreatUnusableRepliesAlike() {
        // Both handlers get the same four inputs. $21 hands on [1], then gives "null" for the
        // empty body and for success false, and "error" for the exception. $22 answers "success"
        // once and then "failure" three times.
        for (APIHttpClient.FutureCallback handler : new APIHttpClient.FutureCallback[]{new AppManager$21(r), new AppManager$22(r)}) {
            handler.onGetData(200, json("{success: true, data: [1]}"));
            handler.onGetData(204, null);
            handler.onGetData(200, json("{success: false}"));
            handler.onException(0, new IOException());
        }
        assertEquals(Arrays.asList(JsonParser.parseString("[1]"), "null", "null", "error", "success", "failure", "failure", "failure"), r.calls);
    }

    @Test
    public void aUserGoneFromTheServerIsLoggedOut() throws Exception {
        server = TestSupport.server();
        // Customer info is stored first, so the logout has real data to clear.
        AppManager.fetchCustomerInfo(app, r);
        r.await();
        storeUsers();
        // A stored udid makes it visible that the logout clears it.
        PreferenceHelper.getSharedPreferences(app).edit().putString("udid", "device-1").apply();
        SyncService service = Robolectric.setupService(SyncService.class);
        // A 404 passed to the user info handler through the service's callback counts as the user
        // no longer existing on the server.
        new AppManager$7(new SyncService.UserInfoCallback(service)).onException(404, new IOException("HTTP 404"));
        assertTrue(AppUser.getAllUsers().isEmpty());
        assertNull(SystemHelper.getUdid(app));
        // The service started an activity with CLEAR_TASK, so the back stack is dropped on logout.
        Intent intent = shadowOf(service).getNextStartedActivity();
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // Opening MainActivity with that intent ends on the login screen.
        TestSupport.waitFor(Robolectric.buildActivity(MainActivity.class, intent).setup().get(), LoginFragment.class);
    }

    // ---- ChatManager ----

    private String[] path(Uri uri, boolean required) {
        // Returns the file path and the file name, or null. With required set, the file must also
        // be readable.
        return ChatManager.getFilePathAndName(app, uri, required);
    }

    @Test
    public void documentUrisResolveByTheirProvider() {
        String[] authorities = {"com.android.externalstorage.documents", "com.android.providers.downloads.documents", "com.android.providers.media.documents"};
        // The package manager must list each authority with the documents provider filter before
        // DocumentsContract treats its URIs as documents.
        for (String authority : authorities) { // known to the system as documents providers
            ComponentName provider = new ComponentName(authority, "Provider");
            shadowOf(app.getPackageManager()).addProviderIfNotPresent(provider).authority = authority;
            shadowOf(app.getPackageManager()).addIntentFilterForProvider(provider, new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        }
        // The downloads and media authorities are answered by DataProvider, so the returned path
        // reveals the content URI built. Download ID 5 is queried as public_downloads/5 and gives
        // /files/public_downloads/5.
        ShadowContentResolver.registerProviderInternal("downloads", new DataProvider());
        ShadowContentResolver.registerProviderInternal("media", new DataProvider());
        String external = Environment.getExternalStorageDirectory().getAbsolutePath();
        // The primary volume resolves under external storage, and the name is the path's last
        // segment.
        assertArrayEquals(new String[]{external + "/Download/a.pdf", "a.pdf"}, path(DocumentsContract.buildDocumentUri(authorities[0], "primary:Download/a.pdf"), false));
        // Any other volume ID resolves under /storage followed by that ID.
        assertEquals("/storage/SDCARD/b.pdf", path(DocumentsContract.buildDocumentUri(authorities[0], "SDCARD:b.pdf"), false)[0]);
        assertEquals("/files/public_downloads/5", path(DocumentsContract.buildDocumentUri(authorities[1], "5"), false)[0]);
        // An image:42 ID is queried as external/images/media/42.
        assertEquals("/files/external/images/media/42", path(DocumentsContract.buildDocumentUri(authorities[2], "image:42"), false)[0]);
        // Only known media types resolve; text gives null.
        assertNull(path(DocumentsContract.buildDocumentUri(authorities[2], "text:1"), false));
        // A raw: download ID already holds the path, which is returned as it stands.
        assertEquals("/tmp/c.pdf", path(DocumentsContract.buildDocumentUri(authorities[1], "raw:/tmp/c.pdf"), false)[0]);
        // An msf: download ID gives null.
        assertNull(path(DocumentsContract.buildDocumentUri(authorities[1], "msf:7"), false));
    }

    @Test
    public void contentAndFileUrisAndTheReadableCheck() throws IOException {
        ShadowContentResolver.registerProviderInternal("hk.ralteto.files", new DataProvider());
        assertArrayEquals(new String[]{"/files/shared/c.png", "c.png"}, path(Uri.parse("content://hk.ralteto.files/shared/c.png"), false));
        // A file URI gives its path even when the file is missing, as long as readability is not
        // required.
        assertEquals("/tmp/missing.txt", path(Uri.parse("file:///tmp/missing.txt"), false)[0]);
        assertNull(path(Uri.parse("file:///tmp/missing.txt"), true)); // required: must be readable
        // A real temporary file passes the readable check.
        File file = File.createTempFile("chat", ".txt");
        file.deleteOnExit();
        assertEquals(file.getAbsolutePath(), path(Uri.fromFile(file), true)[0]);
        // Other schemes, and a null URI below, give null.
        assertNull(path(Uri.parse("https://example.com/a.txt"), false));
        assertNull(path(null, false));
    }

    @Test
    public void chatGroupsAndMessagesSyncSinceTheLastUpdate() throws Exception {
        server = TestSupport.server();
        storeUsers();
        // Groups are synced for the default user 101.
        ChatManager.syncChatGroups(101, r);
        assertEquals("success", r.await());
        assertEquals("Class 3A parents", first(ChatGroups.class).name);
        // A locally saved message still waiting to be delivered.
        new LocalChatMessages().save(); // pending
        ChatManager.syncChatMessages(101, r);
        assertEquals("success", r.await());
        ChatMessages stored = first(ChatMessages.class);
        assertEquals(Arrays.asList(1, 101), Arrays.asList(stored.messageID, stored.userID));
        // After the sync the pending local message has status 2, the same value a failed send
        // leaves in the handler test below.
        assertEquals(2, first(LocalChatMessages.class).deliveryStatus);
        // only what changed after the stored last update time comes again
        synchronized (server.state()) {
            // Message 1's content is edited without changing its update time, and message 3 is
            // added with a later one.
            state("chatMessages").get(0).getAsJsonObject().addProperty("content", "Edited");
            state("chatMessages").add(json("{messageID: 3, groupID: 1, content: 'Hello', updateTime: '2025-03-05 10:00:00'}"));
        }
        ChatManager.syncGroupMessages(101, 1, r);
        assertEquals("success", r.await());
        // The stored last update time moves to message 3's time.
        assertEquals("2025-03-05 10:00:00", ChatMessages.getLastUpdateTime());
        // Message 1 keeps its old text: its update time was not newer, so the edit was never
        // fetched again.
        assertEquals("Welcome to Class 3A", new Select().from(ChatMessages.class).where("messageID = ?", 1).<ChatMessages>executeSingle().content);
    }

    @Test
    public void chatHandlersStoreUsersAndTheSentMessage() throws Exception {
        server = TestSupport.server();
        new ChatManager.ChatUsersHandler(r).onGetData(200, json("{success: true, data: [{userID: 201, name: 'Wong Mei Ling'}]}"));
        assertEquals(1, new Select().from(ChatUsers.class).count());
        // success false is reported as onFailure.
        new ChatManager.SuccessFlagHandler(r).onGetData(200, json("{success: false}"));
        assertEquals(Arrays.asList("success", "failure"), r.calls);

        // The fragment must be on screen so the send callback has an adapter and view to update.
        MainActivity activity = TestSupport.launch();
        ChatMessageFragment fragment = new ChatMessageFragment();
        activity.switchFragment(fragment);
        LocalChatMessages local = new LocalChatMessages();
        // The local message is saved first, so the handlers have a stored row to mark or delete.
        local.save();
        // The default user is the sender the handler stores on the server's message.
        AppUser user = AppUser.updateDefaultUser(json("{userID: 101}"));
        // a failed send keeps the local copy, marked failed
        new ChatManager.CreateMessageHandler(local, user, new ChatMessageFragment.SendMessageCallback(fragment)).onException(0, new IOException());
        assertEquals(2, first(LocalChatMessages.class).deliveryStatus);
        // a sent one is replaced by the server's message, which the chat screen shows
        new ChatManager.CreateMessageHandler(local, user, new ChatMessageFragment.SendMessageCallback(fragment)).onGetData(200, json("{success: true, data: {messageID: 9, content: 'Hi'}}"));
        // The screen update is posted, so the test waits for the adapter to fill.
        idleUntil(() -> fragment.adapter.getCount() == 1);
        assertEquals(0, new Select().from(LocalChatMessages.class).count());
        assertEquals(101, first(ChatMessages.class).userID);
        assertEquals(Arrays.asList("Hi"), TestSupport.visibleTexts(fragment.getView()));
    }

    // ---- BookingManager, EmergencyManager, OAuthManager ----

    @Test
    public void bookingAndEmergencyHandlers() {
        // The first reply stores the page and calls onSuccess; the second, refused reply calls
        // onFailure but leaves the stored page in place.
        new BookingManager$10(r).onGetData(200, json("{success: true, data: [{pageID: 1, title: 'Rooms'}]}"));
        new BookingManager$10(r).onGetData(200, json("{success: false}"));
        assertEquals("Rooms", first(BookingPages.class).title);
        // A body without a success flag is reported as an error.
        new BookingManager$1(r).onGetData(200, json("{}"));
        // This handler hands on only data.bookingResources.
        new BookingManager$2(r).onGetData(200, json("{success: true, data: {bookingResources: [2]}}"));
        new BookingManager$9(r).onGetData(200, json("{success: false}"));
        // success true with an empty data array still counts as an error.
        new EmergencyManager$1(r).onGetData(200, json("{success: true, data: []}"));
        new EmergencyManager$3(r).onGetData(200, json("{success: false}"));
        // Status 201 is reported as an error even with success true.
        new EmergencyManager$4(r).onGetData(201, json("{success: true}"));
        assertEquals(Arrays.asList("success", "failure", "error", JsonParser.parseString("[2]"), "error", "error", "null", "error"), r.calls);
    }

    @Test
    public void accessTokenOrNullOnTheUiThread() throws Exception {
        server = TestSupport.server();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> tokens = new ArrayList<>();
        OAuthManager.OAuthListener listener = token -> {
            // The listener checks it is called on the main thread.
            assertTrue(Looper.myLooper() == Looper.getMainLooper());
            // String.valueOf turns a null token into "null" for the comparison below.
            tokens.add(String.valueOf(token));
        };
        OAuthManager.requestAccessToken(activity, listener);
        idleUntil(() -> tokens.size() == 1);
        synchronized (server.state()) {
            // The token handed over is the one the server issued and stored.
            assertEquals(state("oauthTokens").get(0).getAsJsonObject().get("access_token").getAsString(), tokens.get(0));
            // Changing the stored client secret makes the server refuse the app's next token
            // request.
            state("oauthClients").get(0).getAsJsonObject().addProperty("clientSecret", "changed");
        }
        OAuthManager.requestAccessToken(activity, listener); // the server no longer takes the secret
        idleUntil(() -> tokens.size() == 2);
        // A refused request reaches the listener as a null token, still on the main thread.
        assertEquals("null", tokens.get(1));
    }
}
