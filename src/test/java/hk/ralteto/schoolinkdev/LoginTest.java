/*
 * Drives the login screen end to end under Robolectric against a SchoolServer whose JSON state
 * each test can edit. Each test gets a fresh server in startServer, adjusts the customer with set
 * or the state directly, launches MainActivity through TestSupport and acts through the fragment's
 * public views. Helpers read alert dialogs, find the policy dialog and fake a Google sign-in
 * result. The checks cover the screens reached, the dialogs shown, the rows stored by
 * ActiveAndroid and what the server recorded.
 */
package hk.ralteto.schoolinkdev;

import static hk.ralteto.schoolinkdev.TestSupport.current;
import static hk.ralteto.schoolinkdev.TestSupport.idleUntil;
import static hk.ralteto.schoolinkdev.TestSupport.launch;
import static hk.ralteto.schoolinkdev.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Parcel;
import android.view.View;

import com.activeandroid.query.Select;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nostra13.universalimageloader.core.ImageLoader;

import hk.ralteto.schoolinkdev.fragments.AboutSchoolFragment;
import hk.ralteto.schoolinkdev.fragments.ChangePasswordFragment;
import hk.ralteto.schoolinkdev.fragments.MainFragment;
import hk.ralteto.schoolinkdev.fragments.StartupFragment;
import hk.ralteto.schoolinkdev.fragments.general.ForgetPasswordFragment;
import hk.ralteto.schoolinkdev.fragments.general.ResetPasswordFragment;
import hk.ralteto.schoolinkdev.fragments.general.TechnicalSupportFragment;
import hk.ralteto.schoolinkdev.fragments.login.LoginFragment;
import hk.ralteto.schoolinkdev.fragments.pages.StartupPageFragment;
import hk.ralteto.schoolinkdev.fragments.pages.StartupPageListFragment;
import hk.ralteto.schoolinkdev.helpers.PreferenceHelper;
import hk.ralteto.schoolinkdev.helpers.SystemHelper;
import hk.ralteto.schoolinkdev.models.AppMenuItems;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.CustomerInfo;
import hk.ralteto.schoolinkdev.models.Pages;
import hk.ralteto.schoolinkdev.models.message.MessageTypes;
import hk.ralteto.schoolinkdev.models.message.Messages;
import hk.ralteto.schoolinkdev.push.PushBootReceiver;
import hk.ralteto.schoolinkdev.server.SchoolServer;
import hk.ralteto.schoolinkdev.ui.htmldialog.HtmlDialogFragment;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The login screen's jobs, from the app's start, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Text of the failed-login dialog, shared by wrong passwords, refused Google tokens, an
     * unreachable server and a failed settings fetch.
     */
    private static final String FAILED = "Please check your username and password and try again.";
    private SchoolServer server;

    @Before
    public void startServer() throws Exception {
        // A new server for every test, so state edits never leak from one test into the next.
        server = TestSupport.server();
    }

    /** Sets fields of the server's customer (0: the parent, n: its sub customer n). */
    private void set(int customer, Object... fields) {
        // Locks the state, since the server reads it on its own threads.
        synchronized (server.state()) {
            JsonObject c = server.state().getAsJsonObject("customer");
            if (customer > 0) {
                // Sub customers count from 1 here: set(1, ...) edits the first entry of
                // subCustomers.
                c = c.getAsJsonArray("subCustomers").get(customer - 1).getAsJsonObject();
            }
            // Fields come as name and value pairs, for example set(0, "allowGoogleLogin", true);
            // an odd count throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < fields.length; i += 2) {
                // toJsonTree turns lists, booleans, numbers and parsed JSON alike into elements,
                // and add replaces any existing field with that name.
                c.add((String) fields[i], new Gson().toJsonTree(fields[i + 1]));
            }
        }
    }

    /** The login screen, once its connection-failed dialog is closed: this host has no Google Play services. */
    private static LoginFragment start() throws Exception {
        // The connection dialog is closed before returning, so later dialogMessage calls only see
        // dialogs the test itself causes.
        LoginFragment login = waitFor(launch(), LoginFragment.class);
        assertEquals("Cannot connect to the server. Please try again later.", dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return login;
    }

    /** Picks the picker's row, types the credentials and taps Login. */
    private static void login(LoginFragment login, int row, String username, String password) {
        // Row 0 is the picker's prompt; rows 1 and 2 are the sub customers used for parent1 and
        // teacher1.
        login.selectCustomer.setSelection(row);
        login.username.setText(username);
        login.password.setText(password);
        // The click sends the request, and the reply is handled on another thread, so callers wait
        // afterwards with dialogMessage, waitFor or idleUntil.
        login.loginButton.performClick();
    }

    private static String dialogMessage() throws Exception {
        // Waits until the newest dialog is showing; a dismissed dialog does not count, so after
        // one is clicked away the next call waits for a new one.
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static HtmlDialogFragment policyDialog(MainActivity activity) {
        // Null when no policy dialog is attached.
        return (HtmlDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("tagHtmlDialogFragment");
    }

    /** Taps the Google button and hands back the sign-in result (null: cancelled; ANDROID-BUILD.md). */
    private static void googleSignIn(LoginFragment login, String idToken) {
        login.googleLogInButton.performClick();
        ShadowActivity activity = shadowOf(login.getActivity());
        // The intent of the sign-in activity that the click started, needed to deliver its result.
        Intent started = activity.getNextStartedActivityForResult().intent;
        if (idToken == null) {
            // A cancelled sign-in returns a CANCELED status under "googleSignInStatus".
            activity.receiveResult(started, Activity.RESULT_CANCELED, new Intent().putExtra("googleSignInStatus", new Status(CommonStatusCodes.CANCELED)));
            return;
        }
        // Otherwise a GoogleSignInAccount is built by writing its parcel form by hand and reading
        // it back through CREATOR, with idToken as the value under test.
        Parcel p = Parcel.obtain();
        int h = SafeParcelWriter.beginObjectHeader(p);
        SafeParcelWriter.writeInt(p, 1, 3);
        SafeParcelWriter.writeString(p, 3, idToken, false);
        // A time one hour after now, in seconds: the current milliseconds divided by 1000, plus
        // 3600.
        SafeParcelWriter.writeLong(p, 8, System.currentTimeMillis() / 1000 + 3600);
        SafeParcelWriter.writeString(p, 9, "obf-g-1", false);
        SafeParcelWriter.writeTypedList(p, 10, new ArrayList<Scope>(), false);
        SafeParcelWriter.finishObjectHeader(p, h);
        // Rewinds the parcel so createFromParcel reads from the first byte.
        p.setDataPosition(0);
        // Delivered as RESULT_OK under "googleSignInAccount", the result the login fragment then
        // processes.
        activity.receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", GoogleSignInAccount.CREATOR.createFromParcel(p)));
    }

    /**
     * One school with no sub customers: the picker is absent, and the settings set below decide
     * the screen's colour, logo, buttons and notification channel.
     */
    @Test
    public void startStylesTheScreenForOneSchool() throws Exception {
        set(0, "subCustomers", new ArrayList<>(), "customerLogo", "logo.png", "loginPageColor", "#123456", "loginPageType", 3,
                "showAboutButtonInApp", false, "showRalteToLogo", false, "allowGoogleLogin", true, "allowGuestLogin", false,
                "allowForgetPassword", false, "allowResetPassword", true, "androidPopupFeature", false);
        LoginFragment login = start();
        assertEquals("Harbour View School", login.loginTitle.getText().toString());
        // With no sub customers there is no picker view.
        assertNull(login.selectCustomer);
        // "#123456" is read as an opaque colour, so the background becomes 0xFF123456.
        assertEquals(0xFF123456, ((ColorDrawable) login.scrollView.getBackground()).getColor());
        // The loader's key: the URL and the view's size.
        assertTrue(ImageLoader.getInstance().getLoadingUriForView(login.schoolLogo).startsWith("https://127.0.0.1:" + server.getPort() + "/cdn/logo.png_"));
        // With these flags the about, vendor logo, guest and technical support buttons are hidden,
        // while the Google button is shown.
        assertEquals(View.GONE, login.aboutButton.getVisibility());
        assertEquals(View.GONE, login.ralteToLogo.getVisibility());
        assertEquals(View.GONE, login.guestLoginButton.getVisibility());
        assertEquals(View.GONE, login.technicalSupportButton.getVisibility());
        assertEquals(View.VISIBLE, login.googleLogInButton.getVisibility());
        assertEquals(View.VISIBLE, login.retypeDomain.getVisibility());
        NotificationManager notifications = login.getActivity().getSystemService(NotificationManager.class);
        // With androidPopupFeature false, the "messages" channel keeps default importance rather
        // than high.
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, notifications.getNotificationChannel("messages").getImportance());
        // Only reset is allowed: the password button opens the reset screen.
        login.forgetPasswordButton.performClick();
        waitFor(login.getMainActivity(), ResetPasswordFragment.class);
    }

    /** The whole chain after a password login, and the school's app policy dialogs, one after another. */
    @Test
    public void passwordLoginStoresUsersAndDeviceLandsAndShowsThePolicies() throws Exception {
        // A second policy for user 101 alone is added before launch; it must appear after the
        // privacy policy the state already holds.
        server.state().getAsJsonArray("appPolicies").add(JsonParser.parseString("{\"policyID\": 2, \"content\": \"<p>Terms of use</p>\", \"userIDs\": [101]}"));
        LoginFragment login = start();
        MainActivity activity = login.getMainActivity();
        login(login, 1, "parent1", "password1");
        waitFor(activity, MainFragment.class);
        // Messages arrive after the landing, so the test waits until some are stored.
        idleUntil(() -> !Messages.findAll().isEmpty());

        // 101 is the default user, and 102 is parent1's related user.
        assertEquals(101, AppUser.getDefaultUser().userID);
        assertEquals(102, AppUser.getRelatedUsers().get(0).userID);
        JsonObject device = server.state().getAsJsonArray("devices").get(0).getAsJsonObject();
        // The device record is updated asynchronously, so the test waits for deviceToken before
        // comparing.
        idleUntil(() -> device.has("deviceToken"));
        assertEquals(SystemHelper.getUdid(activity), device.get("deviceToken").getAsString());
        // The device is registered for both the default user and the related user, in that order.
        assertEquals("[101,102]", device.get("userIDs").toString());
        // Both counts come from the server state: four menu items and two message types.
        assertEquals(4, AppMenuItems.findAll().size());
        assertEquals(2, MessageTypes.getAllMessageTypes().size());
        // Login ends by sending an explicit broadcast to PushBootReceiver.
        assertTrue(shadowOf(activity.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> i.getComponent() != null && PushBootReceiver.class.getName().equals(i.getComponent().getClassName())));

        // The privacy policy comes first; it cannot be cancelled and offers Reject.
        idleUntil(() -> policyDialog(activity) != null && policyDialog(activity).getDialog() != null);
        assertTrue(policyDialog(activity).getArguments().getString("keyHtmlResId").contains("Privacy Policy"));
        assertFalse(policyDialog(activity).isCancelable());
        AlertDialog alert = (AlertDialog) policyDialog(activity).getDialog();
        assertEquals("Reject", alert.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // Accepting it shows the next policy only once the first dialog has closed.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> !alert.isShowing() && policyDialog(activity) != null && policyDialog(activity).getDialog() != null);
        // The second dialog carries the added policy's HTML unchanged.
        assertEquals("<p>Terms of use</p>", policyDialog(activity).getArguments().getString("keyHtmlResId"));
        ((AlertDialog) policyDialog(activity).getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After the last acceptance, no policy fragment remains.
        idleUntil(() -> policyDialog(activity) == null);
    }

    /** The school picked in the picker decides the forced change, not the one the screen opened with. */
    @Test
    public void knownDeviceAndForcedPasswordChange() throws Exception {
        set(1, "changePasswordOnLogin", true);
        // A device with UDID udid-101 is already registered for user 101.
        synchronized (server.state()) {
            server.state().getAsJsonArray("devices").add(JsonParser.parseString("{\"udid\": \"udid-101\", \"userIDs\": [101]}"));
        }
        LoginFragment login = start();
        login(login, 1, "parent1", "password1");
        ChangePasswordFragment change = waitFor(login.getMainActivity(), ChangePasswordFragment.class);
        // Sub customer 1, picked as row 1, forces the password change.
        assertTrue(change.forceChangePassword);
        // The app takes over the known UDID instead of creating a new one, so the server still
        // holds a single device.
        assertEquals("udid-101", SystemHelper.getUdid(change.getActivity()));
        assertEquals(1, server.state().getAsJsonArray("devices").size());
    }

    @Test
    public void selectSchoolPromptAndWrongPassword() throws Exception {
        LoginFragment login = start();
        // Row 0 is the prompt, so a dialog asks for a school and Login stays enabled because
        // nothing was sent.
        login(login, 0, "parent1", "password1");
        assertEquals("Please select your school first.", dialogMessage());
        assertTrue(login.loginButton.isEnabled());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // A wrong password shows the failed-login dialog, enables Login again once the reply is
        // handled, and stores no user.
        login(login, 1, "parent1", "wrong");
        assertEquals(FAILED, dialogMessage());
        idleUntil(() -> login.loginButton.isEnabled());
        assertNull(AppUser.getDefaultUser());
    }

    /**
     * User type 2 of customer 3 hides the user tab, and teacher1 has no related users, so the
     * account has nothing left to show.
     */
    @Test
    public void userWithHiddenTabAndNoRelatedUsersIsRejected() throws Exception {
        set(2, "appUserTypes", JsonParser.parseString("[{\"userTypeID\": 2, \"customerID\": 3, \"hideUserTab\": true}]"));
        LoginFragment login = start();
        login(login, 2, "teacher1", "password3");
        assertEquals("This account has no users to show in the app.", dialogMessage());
        idleUntil(() -> login.loginButton.isEnabled());
        // Rejected users are not stored.
        assertNull(AppUser.findUser(201));
        // The same account through Google: Google can be tried again.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        googleSignIn(login, "google-id-token-teacher1");
        assertEquals("This account has no users to show in the app.", dialogMessage());
        // isGoogleLogin is cleared, so a later password login is not treated as a Google one.
        idleUntil(() -> login.googleLogInButton.isEnabled() && !login.isGoogleLogin);
    }

    @Test
    public void guestButtonLogsInAsANewGuest() throws Exception {
        LoginFragment login = start();
        // Guest login needs no credentials and lands on MainFragment with a guest as the default
        // user.
        login.guestLoginButton.performClick();
        waitFor(login.getMainActivity(), MainFragment.class);
        assertTrue(AppUser.getDefaultUser().isGuest);
    }

    /** The school's settings can't be fetched after the guest login: the failed-login dialog, Login enabled. */
    @Test
    public void guestLoginWithoutTheSchoolsSettings() throws Exception {
        LoginFragment login = start();
        // The failure is set up after the screen has loaded, so only the fetch made after the
        // guest login is hit.
        TestSupport.failRequests("/api/getCustomerInfo");
        login.guestLoginButton.performClick();
        assertEquals(FAILED, dialogMessage());
        idleUntil(() -> login.loginButton.isEnabled());
    }

    /** The message types can't be fetched after a password login: the landing still opens. */
    @Test
    public void loginLandsWithoutTheMessageTypes() throws Exception {
        LoginFragment login = start();
        // Only the message types fail; the landing does not depend on them.
        TestSupport.failRequests("/api/getMessageTypes");
        login(login, 1, "parent1", "password1");
        waitFor(login.getMainActivity(), MainFragment.class);
        assertEquals(101, AppUser.getDefaultUser().userID);
    }

    @Test
    public void skipLoginPageLogsInAsGuestAndFetchesPages() throws Exception {
        set(0, "skipLoginPage", true, "sendMessageModule", false);
        // With skipLoginPage the app logs in as a guest at launch and goes straight to
        // MainFragment.
        waitFor(launch(), MainFragment.class);
        assertTrue(AppUser.getDefaultUser().isGuest);
        // Exactly one startup page is stored.
        assertEquals(1, new Select().from(Pages.class).count());
    }

    @Test
    public void googleLoginPostsTheIdToken() throws Exception {
        set(0, "allowGoogleLogin", true);
        LoginFragment login = start();
        // The reply arrives on OkHttp's thread; an exception there would end the app on a device.
        AtomicReference<Throwable> crash = new AtomicReference<>();
        // Catches exceptions on any thread, so one thrown while the reply is handled fails the
        // test instead of going unseen.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash.set(e));
        googleSignIn(login, "google-id-token-teacher1");
        waitFor(login.getMainActivity(), MainFragment.class);
        // The default handler is restored before the assertions run.
        Thread.setDefaultUncaughtExceptionHandler(null);
        // The token belongs to teacher1, user 201.
        assertEquals(201, AppUser.getDefaultUser().userID);
        assertNull(crash.get());
    }

    /**
     * changePasswordOnLogin on sub customer 1 makes the final password login end on
     * ChangePasswordFragment, which shows it ran its own chain after the Google failures.
     */
    @Test
    public void googleLoginFailures() throws Exception {
        set(0, "allowGoogleLogin", true);
        set(1, "changePasswordOnLogin", true);
        LoginFragment login = start();
        // Sign-in cancelled: nothing is sent.
        googleSignIn(login, null);
        // A cancelled sign-in leaves Google login off and its button enabled.
        assertFalse(login.isGoogleLogin);
        assertTrue(login.googleLogInButton.isEnabled());
        // Signed in, but the request fails: failed-login dialog, both buttons enabled again.
        server.shutdown();
        // With the server stopped, the token request fails before any HTTP reply.
        googleSignIn(login, "google-id-token-teacher1");
        assertEquals(FAILED, dialogMessage());
        idleUntil(() -> login.googleLogInButton.isEnabled() && login.loginButton.isEnabled());
        // Nothing is stored after the failure.
        assertNull(AppUser.getDefaultUser());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A token the server refuses: Google can be tried again, and a password login is not a Google one.
        server = TestSupport.server();
        // A fresh server, then a token it does not know.
        googleSignIn(login, "unknown-token");
        assertEquals(FAILED, dialogMessage());
        idleUntil(() -> login.googleLogInButton.isEnabled() && !login.isGoogleLogin);
        login(login, 1, "parent1", "password1");
        // The password login that follows reaches the forced change.
        waitFor(login.getMainActivity(), ChangePasswordFragment.class);
    }

    @Test
    public void startupPageButtonsOpenTheirPages() throws Exception {
        // Page 5 is top level (parentPageID 0), opens outside the app and sorts third.
        synchronized (server.state()) {
            // A leaf opened in the browser among the top pages.
            server.state().getAsJsonArray("startupPages").add(JsonParser.parseString("{\"pageID\": 5, \"parentPageID\": 0, "
                    + "\"pageTitle\": \"Contact\", \"pageLink\": \"https://www.example.com/contact\", \"openInApp\": false, \"sortOrder\": 3}"));
        }
        MainActivity activity = launch();
        // The screen expected for each button: a page list, a single page, and none for the
        // browser link.
        Class<?>[] opened = {StartupPageListFragment.class, StartupPageFragment.class, null};
        for (int i = 0; i < 3; i++) {
            // Each pass starts again from the login screen, after popping back.
            LoginFragment login = waitFor(activity, LoginFragment.class);
            // Three buttons: the two pages already in the state plus page 5.
            idleUntil(() -> login.startupPageButtons.getChildCount() == 3);
            assertEquals(0xFF0B4F8A, ((ColorDrawable) login.startupPageButtons.getChildAt(0).getBackground()).getColor());
            login.startupPageButtons.getChildAt(i).performClick();
            if (opened[i] != null) {
                assertEquals(opened[i], current(activity).getClass());
                // Pops back to the login screen for the next button.
                activity.getSupportFragmentManager().popBackStackImmediate();
            }
        }
        // The third button started an activity instead of a fragment, and its data is the page
        // link.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://www.example.com/contact", browser.getDataString());
    }

    @Test
    public void linksOpenTheirScreens() throws Exception {
        set(0, "loginPageType", 3);
        MainActivity activity = launch();
        // The vendor logo opens its web address in another activity.
        waitFor(activity, LoginFragment.class).ralteToLogo.performClick();
        assertEquals("http://www.app-vendor.example", shadowOf(activity).getNextStartedActivity().getDataString());

        // Each button opens its screen as the current fragment, and popping returns to login.
        int[] links = {R.id.forgetPasswordButton, R.id.technicalSupportButton, R.id.aboutButton};
        Class<?>[] screens = {ForgetPasswordFragment.class, TechnicalSupportFragment.class, AboutSchoolFragment.class};
        for (int i = 0; i < links.length; i++) {
            waitFor(activity, LoginFragment.class).getView().findViewById(links[i]).performClick();
            assertEquals(screens[i], current(activity).getClass());
            activity.getSupportFragmentManager().popBackStackImmediate();
        }

        // Server stopped, so StartupFragment stays on its retry dialog.
        server.shutdown();
        // retypeDomain goes back to StartupFragment.
        waitFor(activity, LoginFragment.class).retypeDomain.performClick();
        assertTrue(current(activity) instanceof StartupFragment);
        // The stored customer info stays, as a single row.
        assertEquals(1, new Select().from(CustomerInfo.class).count());
        // defaultCustomerID reads 0, so it was written rather than missing; a missing value would
        // read -1.
        assertEquals(0, PreferenceHelper.getSharedPreferences(activity).getInt("defaultCustomerID", -1));
    }
}
