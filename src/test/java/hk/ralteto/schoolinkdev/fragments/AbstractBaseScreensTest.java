/*
 * Logs in as parent1 through the login screen, opens a module from the action-bar menu, and checks
 * the check-in records, portfolio form and label printer screens against the local SchoolServer.
 * open() does the login and the menu choice; the tests start the server before calling it because
 * it launches the activity. The printer tests drive the page through its web view's bridge with
 * dispatch, and collect every completion value in answers. The Bluetooth tests feed devices to the
 * page through ACTION_FOUND broadcasts via found().
 */
package hk.ralteto.schoolinkdev.fragments;

import static android.os.Looper.getMainLooper;
import static hk.ralteto.schoolinkdev.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.MainActivity;
import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.TestSupport;
import hk.ralteto.schoolinkdev.fragments.attendance.CheckInRecordsFragment;
import hk.ralteto.schoolinkdev.fragments.login.LoginFragment;
import hk.ralteto.schoolinkdev.fragments.portfolio.PortfolioFormFragment;
import hk.ralteto.schoolinkdev.fragments.printer.LabelPrinterFragment;
import hk.ralteto.schoolinkdev.models.AppMenuItems;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.printer.PrintUtil;
import hk.ralteto.schoolinkdev.server.SchoolServer;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import wendu.dsbridge.CompletionHandler;

/** The screens on the abstract bases, each opened from the action-bar menu after logging in as parent1. */
@RunWith(RobolectricTestRunner.class)
public class AbstractBaseScreensTest {
    private SchoolServer server;
    private MainActivity activity;

    /** Logs in as parent1 (school 2) and picks the menu item of the module. */
    private <T extends androidx.fragment.app.Fragment> T open(String module, Class<T> type) throws Exception {
        // Picker position 1 selects school 2.
        activity = TestSupport.launch();
        LoginFragment login = TestSupport.waitFor(activity, LoginFragment.class);
        login.username.setText("parent1");
        login.password.setText("password1");
        login.selectCustomer.setSelection(1);
        login.loginButton.performClick();
        // Waits for the four menu items of school 2 and for the landing. The position in findAll
        // is used as the menu position when clicking.
        idleUntil(() -> AppMenuItems.findAll().size() == 4 && TestSupport.current(activity) instanceof MainFragment);
        List<AppMenuItems> items = AppMenuItems.findAll();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).module.equals(module)) {
                shadowOf(activity).clickMenuItem(i);
            }
        }
        return TestSupport.waitFor(activity, type);
    }

    private List<String> rows(ListView list) {
        // Each row is compared through its item's toString, not through the rendered view.
        String[] texts = new String[list.getAdapter().getCount()];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = list.getAdapter().getItem(i).toString();
        }
        return Arrays.asList(texts);
    }

    /** The picker starts on the related student; choosing the parent lists the parent's records of this month. */
    @Test
    public void checkInRecordsListTheChosenStudentsMonth() throws Exception {
        server = TestSupport.server();
        // Today's date places the record in the current month, which is the month the screen
        // lists.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        synchronized (server.state()) {
            JsonObject record = new JsonObject();
            record.addProperty("recordID", 9);
            record.addProperty("userID", 101);
            record.addProperty("checkInTime", today + " 08:00:00");
            record.addProperty("location", "Main gate");
            server.state().getAsJsonArray("checkInRecords").add(record);
        }
        CheckInRecordsFragment records = open("checkInRecords", CheckInRecordsFragment.class);
        // Robolectric's spinner reports a selection twice: both loads end before the next choice.
        idleUntil(() -> records.listView.getAdapter() != null && APIHttpClient.getHttpClient().dispatcher().runningCallsCount() == 0);
        // The related student comes first and the parent second, so index 1 below chooses the
        // parent.
        assertEquals(Arrays.asList("Chan Siu Ming", "Chan Tai Man"), records.userNames);
        // The student starts selected and has no records this month.
        assertEquals(0, records.listView.getAdapter().getCount());
        records.studentSpinner.setSelection(1);
        idleUntil(() -> records.listView.getAdapter().getCount() > 0);
        // A row shows the check-in time and the location, separated by two spaces.
        assertEquals(Arrays.asList(today + " 08:00:00  Main gate"), rows(records.listView));
        // Back from another screen, each student is listed once.
        activity.pushFragment(new androidx.fragment.app.Fragment());
        activity.getSupportFragmentManager().popBackStackImmediate();
        assertEquals(Arrays.asList("Chan Siu Ming", "Chan Tai Man"), records.userNames);
    }

    /** A user whose tab is hidden lists only the related students. */
    @Test
    public void hiddenUserTabLeavesTheDefaultUserOutOfThePicker() throws Exception {
        server = TestSupport.server();
        synchronized (server.state()) {
            server.state().getAsJsonObject("customer").getAsJsonArray("subCustomers").get(0).getAsJsonObject()
                    .getAsJsonArray("appUserTypes").get(0).getAsJsonObject().addProperty("hideUserTab", true);
        }
        CheckInRecordsFragment records = open("checkInRecords", CheckInRecordsFragment.class);
        // Only the student remains; the parent is left out.
        assertEquals(Arrays.asList("Chan Siu Ming"), records.userNames);
    }

    /** Submit with required rows empty shows the error; filled through the rows, the record and its photo reach the server. */
    @Test
    public void portfolioFormUploadsTheRecord() throws Exception {
        server = TestSupport.server();
        PortfolioFormFragment form = open("portfolioForm", PortfolioFormFragment.class);
        // Submitting before the rows and both pick lists have loaded would test a half-built form.
        idleUntil(() -> form.formRow1 != null && form.approvalTeachers.size() == 1 && form.roles.size() == 2);
        // The first submit has every required row empty.
        form.getView().findViewById(R.id.submitButton).performClick();
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(form.getString(R.string.portfolio_have_null_block), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // A three-byte temporary file, which becomes the size of 3 in the uploaded attachment.
        File photo = File.createTempFile("photo", ".jpg");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        ViewGroup rows = form.formContainer;
        type(rows, "programmeNameEng", "Beach clean-up");
        type(rows, "programmeNameChi", "Beach");
        type(rows, "endDate", "2025-06-30");
        type(rows, "serviceHours", "2.5");
        type(rows, "attachment1", photo.getPath());
        type(rows, "attachment2", "https://127.0.0.1/not-cached.jpg"); // left out
        // Picker rows open a list dialog; pick() chooses the item by its position in that dialog.
        pick(rows, "location", 1);
        pick(rows, "startSchoolYear", 0);
        pick(rows, "endSchoolYear", 1);
        pick(rows, "participatingRole", 1);
        pick(rows, "approvalTeacher", 0);
        ((CheckBox) rows.findViewWithTag("Aesthetic development")).setChecked(true);
        form.getView().findViewById(R.id.submitButton).performClick();
        // Waits until the server holds one record; the upload finishes on network threads.
        idleUntil(() -> recordCount() == 1);
        JsonObject record;
        synchronized (server.state()) {
            record = server.state().getAsJsonObject("portfolio").getAsJsonArray("records").get(0).getAsJsonObject();
        }
        assertEquals("Beach clean-up", record.get("activityName").getAsString());
        // Location index 1 is sent as "OutsideSchool". The year picks 0 and 1 become 2023 and
        // 2024, role index 1 becomes roleID 2, and teacher index 0 becomes 501. userID 101 is the
        // logged-in parent.
        assertEquals("OutsideSchool", record.get("location").getAsString());
        assertEquals(2.5, record.get("serviceHours").getAsDouble(), 0);
        assertEquals("[2]", record.get("sLPCategories").toString());
        assertEquals("2025-06-30", record.get("endDate").getAsString());
        assertEquals(2023, record.get("startYear").getAsInt());
        assertEquals(2024, record.get("endYear").getAsInt());
        assertEquals(2, record.get("roleID").getAsInt());
        assertEquals(501, record.get("approvalTeacherID").getAsInt());
        assertEquals(101, record.get("userID").getAsInt());
        // Only the cached local file is uploaded, as Attachment1 with its size of 3 bytes.
        assertEquals("[{\"name\":\"Attachment1\",\"contentType\":\"image/jpg\",\"size\":3}]", record.get("attachments").toString());
    }

    private int recordCount() {
        // Takes the same lock as the other reads, because the upload changes this state from the
        // server's threads.
        synchronized (server.state()) {
            return server.state().getAsJsonObject("portfolio").getAsJsonArray("records").size();
        }
    }

    private static void type(ViewGroup rows, String tag, String text) {
        ((EditText) rows.findViewWithTag(tag)).setText(text);
    }

    private static void pick(ViewGroup rows, String tag, int which) {
        // Clicks the row, which opens a list dialog, then clicks the item at the given position in
        // it.
        rows.findViewWithTag(tag).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
    }

    /**
     * A CopyOnWriteArrayList lets the test thread read while the handler adds to it.
     */
    private final List<Object> answers = new CopyOnWriteArrayList<>();
    /**
     * Each completion value the bridge returns is appended in order.
     */
    private final CompletionHandler<Object> handler = answers::add;

    private LabelPrinterFragment openPrinterPage() throws Exception {
        TestSupport.server();
        // The shared printer instance is closed first, so a connection left open by an earlier
        // test cannot change the first checkConnection answer.
        PrintUtil.getInstance(null).close();
        return open("labelPrinter", LabelPrinterFragment.class);
    }

    /** The page's calls: checkConnection, openPrinter, then printLabel hands page and printer info to the printer. */
    @Test
    public void labelPrinterPagePrintsThroughTheBridge() throws Exception {
        LabelPrinterFragment page = openPrinterPage();
        page.webView.dispatch("checkConnection", null, handler);
        page.webView.dispatch("openPrinter", "00:11:22:33:44:55", handler);
        page.webView.dispatch("checkConnection", null, handler);
        JSONObject job = new JSONObject("{\"page\":{\"width\":50},\"printerInfo\":{\"printQuantity\":1}}");
        page.webView.dispatch("printLabel", job, handler);
        idleUntil(() -> answers.size() == 4);
        // checkConnection reports DISCONNECTED, then CONNECTED once openPrinter has completed with
        // null; printLabel completes with "true".
        assertEquals(Arrays.asList(PrintUtil.DISCONNECTED, null, PrintUtil.CONNECTED, "true"), answers);
        // The page and printerInfo objects reach the printer as JSON strings.
        assertEquals(Arrays.asList("{\"width\":50}"), PrintUtil.getInstance(null).printedPages);
        assertEquals(Arrays.asList("{\"printQuantity\":1}"), PrintUtil.getInstance(null).printerInfos);
    }

    private BluetoothDevice found(String address, String name, int type, int deviceClass) {
        // Builds the device from the adapter and sets its name, type and class through the shadow.
        // It then broadcasts ACTION_FOUND and idles so that the page's receiver handles the
        // broadcast before this returns.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setType(type);
        shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class, ClassParameter.from(int.class, deviceClass)));
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(getMainLooper()).idle();
        return device;
    }

    /**
     * The receiver keeps named non-LE printers once each and answers the waiting scan: "false" with
     * no B50/B32 listed, "true" after opening one.
     */
    @Test
    public void discoveryKeepsMatchingPrintersAndAnswersTheScan() throws Exception {
        LabelPrinterFragment page = openPrinterPage();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // Discovery starts immediately because the permissions are granted and Bluetooth is on.
        page.webView.dispatch("scanPrinterNames", null, handler);
        assertTrue(adapter.isDiscovering());
        found("00:00:00:00:00:01", "Headset", BluetoothDevice.DEVICE_TYPE_CLASSIC, 1664);
        found("00:00:00:00:00:02", "B50-LE", BluetoothDevice.DEVICE_TYPE_LE, 1664);
        found("00:00:00:00:00:03", null, BluetoothDevice.DEVICE_TYPE_CLASSIC, 1664);
        found("00:00:00:00:00:04", "B21-1", BluetoothDevice.DEVICE_TYPE_CLASSIC, 1664);
        // Only B21-1 is kept. The headset name is not a printer name, the LE device and the
        // unnamed device are dropped.
        assertEquals(1, page.bluetoothDevices.size());
        assertTrue(answers.isEmpty());
        // A second sighting of the same address adds nothing but ends the waiting scan. It answers
        // "false" because no B50 or B32 has been found, and discovery stops.
        found("00:00:00:00:00:04", "B21-1", BluetoothDevice.DEVICE_TYPE_CLASSIC, 1664);
        assertEquals(1, page.bluetoothDevices.size());
        assertEquals(Arrays.asList("false"), answers);
        assertFalse(adapter.isDiscovering());

        // autoConnectPrinter starts a new wait, so the answer list goes on growing.
        page.webView.dispatch("autoConnectPrinter", null, handler);
        // A B50 name is kept even with device class 0; it is opened and the waiting call answers
        // "true".
        found("00:00:00:00:00:05", "B50-2", BluetoothDevice.DEVICE_TYPE_CLASSIC, 0);
        assertEquals(2, page.bluetoothDevices.size());
        assertEquals(Arrays.asList("false", "true"), answers);
        // The printer is opened at the address of the found device, and the connection status
        // becomes CONNECTED.
        assertEquals("00:00:00:00:00:05", PrintUtil.getInstance(null).address);
        assertEquals(PrintUtil.CONNECTED, PrintUtil.connectionStatus);
    }

    /** Without the location permissions they are asked for, with Bluetooth off it is asked to be turned on; discovery starts after each. */
    @Test
    public void scanWaitsForPermissionsAndBluetooth() throws Exception {
        LabelPrinterFragment page = openPrinterPage();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        // The location permissions are not granted yet, so the page asks for them before scanning.
        page.webView.dispatch("autoConnectPrinter", null, handler);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION), Arrays.asList(request.requestedPermissions));
        // Robolectric records the permission prompt as a started activity; taking it off here
        // means the next call returns the Bluetooth request instead.
        shadowOf(activity).getNextStartedActivityForResult(); // the permission prompt
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // Simulates the user granting both permissions, which leads to the request to turn
        // Bluetooth on because it is off.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        shadowOf(getMainLooper()).idle();
        Intent enable = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        // Discovery waits for Bluetooth to be turned on.
        assertFalse(adapter.isDiscovering());
        shadowOf(adapter).setEnabled(true);
        // A RESULT_OK result for the enable request starts discovery.
        shadowOf(activity).receiveResult(enable, Activity.RESULT_OK, null);
        shadowOf(getMainLooper()).idle();
        assertTrue(adapter.isDiscovering());
    }
}
