package hk.ralteto.schoolinkdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
import android.widget.Button;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.ImageLoader;

import hk.ralteto.schoolinkdev.fragments.ChangePasswordFragment;
import hk.ralteto.schoolinkdev.fragments.MainFragment;
import hk.ralteto.schoolinkdev.fragments.StartupFragment;
import hk.ralteto.schoolinkdev.fragments.AboutSchoolFragment;
import hk.ralteto.schoolinkdev.fragments.general.ForgetPasswordFragment;
import hk.ralteto.schoolinkdev.fragments.general.ResetPasswordFragment;
import hk.ralteto.schoolinkdev.fragments.general.TechnicalSupportFragment;
import hk.ralteto.schoolinkdev.fragments.login.LoginFragment;
import hk.ralteto.schoolinkdev.fragments.pages.StartupPageFragment;
import hk.ralteto.schoolinkdev.fragments.pages.StartupPageListFragment;
import hk.ralteto.schoolinkdev.helpers.PreferenceHelper;
import hk.ralteto.schoolinkdev.helpers.SystemHelper;
import hk.ralteto.schoolinkdev.models.AppMenuItems;
import hk.ralteto.schoolinkdev.models.AppPolicy;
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
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The login screen's jobs, from the app's start, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private SchoolServer server;

    @Before
    public void startServer() throws Exception {
        server = TestSupport.server();
    }

    private void edit(Consumer<JsonObject> change) {
        synchronized (server.state()) {
            change.accept(server.state());
        }
    }

    private JsonObject customer(int index) {
        JsonObject parent = server.state().getAsJsonObject("customer");
        return index == 0 ? parent : parent.getAsJsonArray("subCustomers").get(index - 1).getAsJsonObject();
    }

    private LoginFragment start() throws Exception {
        return TestSupport.waitFor(TestSupport.launch(), LoginFragment.class);
    }

    /** Types the credentials, picks the picker's row (when it shows) and taps Login. */
    private static void login(LoginFragment login, int row, String username, String password) {
        if (login.selectCustomer != null) {
            login.selectCustomer.setSelection(row);
        }
        login.username.setText(username);
        login.password.setText(password);
        login.loginButton.performClick();
    }

    private static String latestDialogMessage() throws Exception {
        TestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static HtmlDialogFragment policyDialog(MainActivity activity) {
        return (HtmlDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("tagHtmlDialogFragment");
    }

    /** The result Google Play services hands back for a signed-in account (ANDROID-BUILD.md). */
    private static Intent signInResult(String idToken) {
        Parcel p = Parcel.obtain();
        int h = SafeParcelWriter.beginObjectHeader(p);
        SafeParcelWriter.writeInt(p, 1, 3);
        SafeParcelWriter.writeString(p, 2, "g-1", false);
        SafeParcelWriter.writeString(p, 3, idToken, false);
        SafeParcelWriter.writeString(p, 4, "teacher1@example.com", false);
        SafeParcelWriter.writeLong(p, 8, System.currentTimeMillis() / 1000 + 3600);
        SafeParcelWriter.writeString(p, 9, "obf-g-1", false);
        SafeParcelWriter.writeTypedList(p, 10, new ArrayList<Scope>(), false);
        SafeParcelWriter.finishObjectHeader(p, h);
        p.setDataPosition(0);
        return new Intent().putExtra("googleSignInAccount", GoogleSignInAccount.CREATOR.createFromParcel(p));
    }

    @Test
    public void startStylesTheScreenForOneSchool() throws Exception {
        edit(s -> {
            JsonObject c = customer(0);
            c.add("subCustomers", new JsonArray());
            c.addProperty("customerLogo", "logo.png");
            c.addProperty("loginPageColor", "#123456");
            c.addProperty("loginPageType", 3);
            c.addProperty("showAboutButtonInApp", false);
            c.addProperty("showRalteToLogo", false);
            c.addProperty("allowGoogleLogin", true);
            c.addProperty("allowGuestLogin", false);
            c.addProperty("androidPopupFeature", false);
        });
        LoginFragment login = start();
        assertEquals("Harbour View School", login.loginTitle.getText().toString());
        assertNull(login.selectCustomer);
        assertEquals(0xFF123456, ((ColorDrawable) login.scrollView.getBackground()).getColor());
        // The image loader's key for the view: the URL and the view's size.
        assertTrue(ImageLoader.getInstance().getLoadingUriForView(login.schoolLogo).startsWith("https://127.0.0.1:" + server.getPort() + "/cdn/logo.png_"));
        assertEquals(View.GONE, login.aboutButton.getVisibility());
        assertEquals(View.GONE, login.ralteToLogo.getVisibility());
        assertEquals(View.GONE, login.guestLoginButton.getVisibility());
        assertEquals(View.VISIBLE, login.googleLogInButton.getVisibility());
        assertEquals(View.VISIBLE, login.forgetPasswordButton.getVisibility());
        assertEquals(View.VISIBLE, login.retypeDomain.getVisibility());
        assertFalse(PreferenceHelper.getSharedPreferences(login.getActivity()).getBoolean("notificationPopup", true));
        NotificationManager notifications = login.getActivity().getSystemService(NotificationManager.class);
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, notifications.getNotificationChannel("messages").getImportance());
    }

    @Test
    public void passwordLoginStoresTheUsersAndDeviceThenLands() throws Exception {
        edit(s -> customer(1).addProperty("showAppPolicy", false));
        LoginFragment login = start();
        MainActivity activity = login.getMainActivity();
        login(login, 1, "parent1", "password1");
        TestSupport.waitFor(activity, MainFragment.class);
        TestSupport.idleUntil(() -> !Messages.findAll().isEmpty());

        assertEquals(101, AppUser.getDefaultUser().userID);
        assertEquals(102, AppUser.getRelatedUsers().get(0).userID);
        assertEquals(2, CustomerInfo.getDefaultCustomer(activity).customerID);
        String udid = SystemHelper.getUdid(activity);
        JsonObject device = server.state().getAsJsonArray("devices").get(0).getAsJsonObject();
        assertEquals(udid, device.get("udid").getAsString());
        TestSupport.idleUntil(() -> device.has("deviceToken"));
        assertEquals("[101,102]", device.get("userIDs").toString());
        assertEquals(udid, device.get("deviceToken").getAsString());
        assertEquals(4, AppMenuItems.findAll().size());
        assertEquals(2, MessageTypes.getAllMessageTypes().size());
        assertTrue(shadowOf(activity.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> i.getComponent() != null && PushBootReceiver.class.getName().equals(i.getComponent().getClassName())));
        assertNull(policyDialog(activity));
    }

    @Test
    public void knownDeviceAndForcedPasswordChange() throws Exception {
        edit(s -> {
            customer(0).addProperty("changePasswordOnLogin", true);
            JsonObject device = new JsonObject();
            device.addProperty("udid", "udid-101");
            JsonArray ids = new JsonArray();
            ids.add(101);
            device.add("userIDs", ids);
            s.getAsJsonArray("devices").add(device);
        });
        LoginFragment login = start();
        login(login, 1, "parent1", "password1");
        ChangePasswordFragment change = TestSupport.waitFor(login.getMainActivity(), ChangePasswordFragment.class);
        assertTrue(change.forceChangePassword);
        assertEquals("udid-101", SystemHelper.getUdid(change.getActivity()));
        assertEquals(1, server.state().getAsJsonArray("devices").size());
    }

    @Test
    public void selectSchoolPromptAndWrongPassword() throws Exception {
        LoginFragment login = start();
        login(login, 0, "parent1", "password1");
        assertEquals("Please select your school first.", latestDialogMessage());
        assertTrue(login.loginButton.isEnabled());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        login(login, 1, "parent1", "wrong");
        assertEquals("Please check your username and password and try again.", latestDialogMessage());
        TestSupport.idleUntil(() -> login.loginButton.isEnabled());
        assertNull(AppUser.getDefaultUser());
    }

    @Test
    public void userWithHiddenTabAndNoRelatedUsersIsRejected() throws Exception {
        edit(s -> customer(2).getAsJsonArray("appUserTypes").get(0).getAsJsonObject().addProperty("hideUserTab", true));
        LoginFragment login = start();
        login(login, 2, "teacher1", "password3");
        assertEquals("This account has no users to show in the app.", latestDialogMessage());
        TestSupport.idleUntil(() -> login.loginButton.isEnabled());
        assertNull(AppUser.findUser(201));
        assertTrue(TestSupport.current(login.getMainActivity()) instanceof LoginFragment);
    }

    @Test
    public void appPolicyShowsAfterLogin() throws Exception {
        LoginFragment login = start();
        MainActivity activity = login.getMainActivity();
        login(login, 1, "parent1", "password1");
        TestSupport.waitFor(activity, MainFragment.class);
        TestSupport.idleUntil(() -> policyDialog(activity) != null && policyDialog(activity).getDialog() != null);

        HtmlDialogFragment dialog = policyDialog(activity);
        assertEquals(1, AppPolicy.findPolicies(101).size());
        assertTrue(dialog.getArguments().getString("keyHtmlResId").contains("Privacy Policy"));
        assertFalse(dialog.isCancelable());
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        assertEquals("Reject", alert.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idleUntil(() -> !alert.isShowing());
    }

    @Test
    public void guestButtonLogsInAsANewGuest() throws Exception {
        LoginFragment login = start();
        login.guestLoginButton.performClick();
        TestSupport.waitFor(login.getMainActivity(), MainFragment.class);
        assertTrue(AppUser.getDefaultUser().isGuest);
        assertEquals(4, server.state().getAsJsonArray("users").size());
    }

    @Test
    public void skipLoginPageLogsInAsGuestAndFetchesPages() throws Exception {
        edit(s -> {
            customer(0).addProperty("skipLoginPage", true);
            customer(0).addProperty("sendMessageModule", false);
        });
        MainActivity activity = TestSupport.launch();
        TestSupport.waitFor(activity, MainFragment.class);
        assertTrue(AppUser.getDefaultUser().isGuest);
        assertEquals(1, new com.activeandroid.query.Select().from(Pages.class).count());
    }

    @Test
    public void googleLoginPostsTheIdToken() throws Exception {
        edit(s -> customer(0).addProperty("allowGoogleLogin", true));
        LoginFragment login = start();
        MainActivity activity = login.getMainActivity();
        // The reply arrives on OkHttp's thread; an exception there would end the app on a device.
        AtomicReference<Throwable> crash = new AtomicReference<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash.set(e));
        login.googleLogInButton.performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, signInResult("google-id-token-teacher1"));
        TestSupport.waitFor(activity, MainFragment.class);
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertEquals(201, AppUser.getDefaultUser().userID);
        assertNull(crash.get());
    }

    @Test
    public void googleLoginFailures() throws Exception {
        edit(s -> customer(0).addProperty("allowGoogleLogin", true));
        LoginFragment login = start();
        MainActivity activity = login.getMainActivity();
        // Sign-in cancelled: nothing is sent.
        login.googleLogInButton.performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED,
                new Intent().putExtra("googleSignInStatus", new Status(CommonStatusCodes.CANCELED)));
        assertFalse(login.isGoogleLogin);
        assertTrue(login.googleLogInButton.isEnabled());
        // Signed in, but the request fails: failed-login dialog, both buttons enabled again.
        login.googleLogInButton.performClick();
        started = shadowOf(activity).getNextStartedActivityForResult();
        server.shutdown();
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, signInResult("google-id-token-teacher1"));
        assertEquals("Please check your username and password and try again.", latestDialogMessage());
        TestSupport.idleUntil(() -> login.googleLogInButton.isEnabled() && login.loginButton.isEnabled());
        assertNull(AppUser.getDefaultUser());
    }

    @Test
    public void startupPageButtonsOpenTheirPages() throws Exception {
        edit(s -> {
            JsonObject page = s.getAsJsonArray("startupPages").get(3).getAsJsonObject().deepCopy();
            page.addProperty("pageID", 5);
            page.addProperty("parentPageID", 0);
            page.addProperty("sortOrder", 3);
            s.getAsJsonArray("startupPages").add(page);
        });
        LoginFragment login = start();
        MainActivity activity = login.getMainActivity();
        TestSupport.idleUntil(() -> login.startupPageButtons.getChildCount() == 3);
        Button about = (Button) login.startupPageButtons.getChildAt(0);
        assertEquals("About Us", about.getText().toString());
        assertEquals(0xFF0B4F8A, ((ColorDrawable) about.getBackground()).getColor());

        about.performClick();
        StartupPageListFragment list = TestSupport.waitFor(activity, StartupPageListFragment.class);
        assertEquals(2, list.pages.size());
        activity.getSupportFragmentManager().popBackStackImmediate();

        LoginFragment back = TestSupport.waitFor(activity, LoginFragment.class);
        TestSupport.idleUntil(() -> back.startupPageButtons.getChildCount() == 3);
        back.startupPageButtons.getChildAt(1).performClick();
        assertEquals(2, TestSupport.waitFor(activity, StartupPageFragment.class).page.pageID);
        activity.getSupportFragmentManager().popBackStackImmediate();

        LoginFragment again = TestSupport.waitFor(activity, LoginFragment.class);
        TestSupport.idleUntil(() -> again.startupPageButtons.getChildCount() == 3);
        again.startupPageButtons.getChildAt(2).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.example.com/contact", browser.getDataString());
    }

    @Test
    public void linksOpenTheirScreens() throws Exception {
        edit(s -> customer(0).addProperty("loginPageType", 3));
        LoginFragment login = start();
        MainActivity activity = login.getMainActivity();
        login.ralteToLogo.performClick();
        assertEquals("http://www.app-vendor.example", shadowOf(activity).getNextStartedActivity().getDataString());

        Object[][] links = {{R.id.forgetPasswordButton, ForgetPasswordFragment.class},
                {R.id.technicalSupportButton, TechnicalSupportFragment.class}, {R.id.aboutButton, AboutSchoolFragment.class}};
        for (Object[] link : links) {
            LoginFragment shown = TestSupport.waitFor(activity, LoginFragment.class);
            shown.getView().findViewById((Integer) link[0]).performClick();
            TestSupport.waitFor(activity, (Class<? extends androidx.fragment.app.Fragment>) link[1]);
            activity.getSupportFragmentManager().popBackStackImmediate();
        }

        // Server stopped, so StartupFragment stays on its retry dialog.
        server.shutdown();
        TestSupport.waitFor(activity, LoginFragment.class).retypeDomain.performClick();
        TestSupport.idleUntil(() -> TestSupport.current(activity) instanceof StartupFragment);
        assertEquals(1, new com.activeandroid.query.Select().from(CustomerInfo.class).count());
        assertEquals(0, PreferenceHelper.getSharedPreferences(activity).getInt("defaultCustomerID", -1));
    }

    @Test
    public void resetPasswordWhenOnlyResetIsAllowed() throws Exception {
        edit(s -> {
            customer(0).addProperty("allowForgetPassword", false);
            customer(0).addProperty("allowResetPassword", true);
        });
        LoginFragment login = start();
        assertEquals(View.GONE, login.technicalSupportButton.getVisibility());
        login.forgetPasswordButton.performClick();
        TestSupport.waitFor(login.getMainActivity(), ResetPasswordFragment.class);
    }
}
