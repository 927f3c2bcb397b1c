package hk.ralteto.schoolinkdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import hk.ralteto.schoolinkdev.adapters.QuestionAdapter;
import hk.ralteto.schoolinkdev.fragments.MainFragment;
import hk.ralteto.schoolinkdev.fragments.messages.MessageDetailFragment;
import hk.ralteto.schoolinkdev.fragments.messages.ViewNonReplyFragment;
import hk.ralteto.schoolinkdev.fragments.messages.ViewResultFragment;
import hk.ralteto.schoolinkdev.fragments.messages.flexible.FlexibleMessageDetailFragment;
import hk.ralteto.schoolinkdev.fragments.messages.payment.MessagePaymentWebFragment;
import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.helpers.PreferenceHelper;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.AppUserTypes;
import hk.ralteto.schoolinkdev.models.CustomerInfo;
import hk.ralteto.schoolinkdev.server.SchoolServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The landing and the message screens it opens (parent1 logged in; messages of student 102). */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    private SchoolServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        // The student's password, checked when a reply carries one (no login session here).
        server.user(102).addProperty("password", "secret");
    }

    private JsonObject school() {
        return server.state().getAsJsonObject("customer").getAsJsonArray("subCustomers").get(0).getAsJsonObject();
    }

    private JsonObject message(int index) {
        return server.state().getAsJsonArray("messages").get(index).getAsJsonObject();
    }

    private JsonObject status(int index) {
        return message(index).getAsJsonArray("statuses").get(0).getAsJsonObject();
    }

    /** parent1 and the student stored as after login; the landing filled by fetchMessages. */
    private MainFragment landing() throws Exception {
        CustomerInfo.saveCustomerInfo(school(), 1);
        AppUserTypes.handleJSONArray((SchooLinkApplication) RuntimeEnvironment.getApplication(), school().getAsJsonArray("appUserTypes"));
        AppUser.createOrUpdateUser(server.user(101), true);
        AppUser.createOrUpdateUser(server.user(102), false);
        activity = TestSupport.launch();
        MainFragment main = TestSupport.waitFor(activity, MainFragment.class);
        activity.fetchMessages(true);
        TestSupport.idleUntil(() -> main.listView.getCount() == 3);
        return main;
    }

    private void tap(MainFragment main, int position) {
        ListView list = main.listView;
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Opens the message at the position from the landing and waits for its questions. */
    private FlexibleMessageDetailFragment open(int position) throws Exception {
        tap(landing(), position);
        FlexibleMessageDetailFragment detail = TestSupport.waitFor(activity, FlexibleMessageDetailFragment.class);
        TestSupport.idleUntil(() -> detail.message != null && (!detail.message.hasReplyFields() || detail.questionAdapter != null));
        return detail;
    }

    private ViewGroup answers(FlexibleMessageDetailFragment detail, int row) {
        return detail.questionListView.getChildAt(row).findViewById(R.id.answerContainer);
    }

    /** Answers lunch option `lunch`, the given events and the remark. */
    private void answer(FlexibleMessageDetailFragment detail, int lunch, int... events) {
        ((RadioGroup) answers(detail, 0).getChildAt(0)).getChildAt(lunch).performClick();
        for (int event : events) {
            answers(detail, 1).getChildAt(event).performClick();
        }
        ((EditText) answers(detail, 2).getChildAt(0)).setText("none");
    }

    private static AlertDialog nextDialog(Runnable action) throws InterruptedException {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        action.run();
        TestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static AlertDialog confirm(AlertDialog dialog, String password) throws InterruptedException {
        if (password != null) {
            ((EditText) dialog.findViewById(R.id.passwordInput)).setText(password);
        }
        return nextDialog(() -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
    }

    /** Send, then the confirm dialog with the password; the dialog that follows. */
    private static AlertDialog send(FlexibleMessageDetailFragment detail, String password) throws InterruptedException {
        return confirm(nextDialog(detail.sendReplyButton::performClick), password);
    }

    private static String text(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    private static String lastHitAction() {
        List<java.util.Map<String, String>> hits = GoogleAnalytics.getInstance(null).recordedHits();
        return hits.get(hits.size() - 1).get("&ea");
    }

    @Test
    public void landingOpensFlexibleMessageWithItsQuestions() throws Exception {
        FlexibleMessageDetailFragment detail = open(0);
        assertEquals("Sports Day", detail.message.title);
        assertEquals(3, detail.questionListView.getChildCount());
        RadioGroup lunch = (RadioGroup) answers(detail, 0).getChildAt(0);
        assertEquals("No", ((RadioButton) lunch.getChildAt(1)).getText().toString());
        assertEquals(3, answers(detail, 1).getChildCount());
        assertTrue(answers(detail, 2).getChildAt(0) instanceof EditText);
        assertEquals("Reply before: 2099-12-31 23:59", detail.expiryDateView.getText().toString());
        assertTrue(detail.sendReplyButton.isShown() && detail.sendReplyButton.isEnabled());
    }

    /** Earlier replies fill the form; replied without modifyBeforeDeadline or expired disables it. */
    @Test
    public void replyFormShowsRepliedOrExpired() throws Exception {
        synchronized (server.state()) {
            message(0).addProperty("modifyBeforeDeadline", false);
            status(0).addProperty("userReplied", true);
            message(0).add("replies", JsonParser.parseString("[{\"replyID\":1,\"statusID\":11,\"questionID\":1,\"replyValue\":\"No\"},"
                    + "{\"replyID\":2,\"statusID\":11,\"questionID\":2,\"replyValue\":\"Running--;;--Relay\"},"
                    + "{\"replyID\":3,\"statusID\":11,\"questionID\":3,\"replyValue\":\"hi\"}]"));
        }
        FlexibleMessageDetailFragment detail = open(0);
        assertTrue(((RadioButton) ((RadioGroup) answers(detail, 0).getChildAt(0)).getChildAt(1)).isChecked());
        assertTrue(((CheckBox) answers(detail, 1).getChildAt(0)).isChecked());
        assertTrue(((CheckBox) answers(detail, 1).getChildAt(1)).isChecked());
        assertFalse(((CheckBox) answers(detail, 1).getChildAt(2)).isChecked());
        assertEquals("hi", ((EditText) answers(detail, 2).getChildAt(0)).getText().toString());
        assertEquals("Replied", detail.sendReplyButton.getText().toString());
        assertFalse(detail.sendReplyButton.isEnabled());

        synchronized (server.state()) {
            message(0).addProperty("expiryDate", "2020-01-01 00:00:00");
            status(0).addProperty("userReplied", false);
        }
        activity.onBackPressed();
        tap(TestSupport.waitFor(activity, MainFragment.class), 0);
        FlexibleMessageDetailFragment again = TestSupport.waitFor(activity, FlexibleMessageDetailFragment.class);
        TestSupport.idleUntil(() -> again.questionAdapter != null);
        assertEquals("Expired", again.sendReplyButton.getText().toString());
        assertFalse(again.sendReplyButton.isEnabled());
    }

    @Test
    public void unansweredQuestionIsNamedAndNothingSent() throws Exception {
        FlexibleMessageDetailFragment detail = open(0);
        ((RadioGroup) answers(detail, 0).getChildAt(0)).getChildAt(1).performClick();
        answers(detail, 1).getChildAt(0).performClick();
        detail.sendReplyButton.performClick();
        TestSupport.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Please answer \"Remarks\"", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** The reply is stored by the server; opened again (after the success dialog) it shows as replied. */
    @Test
    public void sentReplyIsStoredAndShowsReplied() throws Exception {
        synchronized (server.state()) {
            message(0).addProperty("modifyBeforeDeadline", false);
        }
        FlexibleMessageDetailFragment detail = open(0);
        answer(detail, 1, 0, 2);
        AlertDialog confirmDialog = nextDialog(detail.sendReplyButton::performClick);
        assertEquals("Order a lunch box?: No\nEvents to join: Running, Long jump\nRemarks: none",
                ((android.widget.TextView) ((ViewGroup) confirmDialog.findViewById(R.id.passwordInput).getParent()).getChildAt(0)).getText().toString());
        AlertDialog result = confirm(confirmDialog, "secret");
        assertEquals("Thank you, your reply has been sent.", text(result));
        synchronized (server.state()) {
            assertEquals("Running--;;--Long jump", message(0).getAsJsonArray("replies").get(1).getAsJsonObject().get("replyValue").getAsString());
        }
        result.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idleUntil(() -> "Replied".equals(detail.sendReplyButton.getText().toString()));
        assertFalse(detail.sendReplyButton.isEnabled());
    }

    /** success=false (wrong password), 400 (a question the screen lacks), success with modifyBeforeDeadline, 403, other. */
    @Test
    public void replyOutcomesShowTheirDialogs() throws Exception {
        FlexibleMessageDetailFragment detail = open(0);
        answer(detail, 1, 0);
        assertEquals("Your reply could not be accepted.", text(send(detail, "wrong")));
        assertEquals("ReplyResult", lastHitAction());

        synchronized (server.state()) {
            message(0).getAsJsonArray("questions").add(JsonParser.parseString("{\"questionID\":4,\"questionNumber\":4,\"questionTitle\":\"Size\"}"));
        }
        assertEquals("Please answer every question.", text(send(detail, "secret")));
        synchronized (server.state()) {
            message(0).getAsJsonArray("questions").remove(3);
        }
        AlertDialog success = send(detail, "secret");
        assertEquals("Thank you, your reply has been sent. You can change it before the deadline.", text(success));
        QuestionAdapter before = detail.questionAdapter;
        success.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Reloaded: replied, but still editable before the deadline.
        TestSupport.idleUntil(() -> detail.questionAdapter != before);
        assertEquals("none", detail.questionAdapter.replyValues.get(3));
        assertTrue(detail.sendReplyButton.isEnabled());

        synchronized (server.state()) {
            message(0).addProperty("expiryDate", "2020-01-01 00:00:00");
        }
        assertEquals("Your reply could not be accepted.", text(send(detail, "secret")));
        assertEquals("Reply", lastHitAction());
        synchronized (server.state()) {
            message(0).add("statuses", new JsonArray());
        }
        assertEquals("Cannot connect to the server. Please try again later.", text(send(detail, "secret")));
    }

    /** A chosen payment item (here among multiple choices) sends a payment reply and opens the payment page. */
    @Test
    public void paymentAnswerOpensPaymentPage() throws Exception {
        synchronized (server.state()) {
            message(0).getAsJsonArray("questions").get(1).getAsJsonObject().addProperty("paymentItems", "Relay");
        }
        FlexibleMessageDetailFragment detail = open(0);
        answer(detail, 1, 0, 1);
        AlertDialog confirmDialog = nextDialog(detail.sendReplyButton::performClick);
        ((EditText) confirmDialog.findViewById(R.id.passwordInput)).setText("secret");
        confirmDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(activity, MessagePaymentWebFragment.class);
        synchronized (server.state()) {
            assertTrue(status(0).get("paymentReplied").getAsBoolean());
        }
    }

    @Test
    public void failedQuestionRequestIsRetriedFiveTimesThenOffersRetry() throws Exception {
        List<Long> delays = new ArrayList<>();
        ((SchooLinkApplication) RuntimeEnvironment.getApplication()).scheduledExecutor = new ScheduledThreadPoolExecutor(1) {
            @Override
            public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
                delays.add(unit.toMillis(delay));
                return super.schedule(command, delay, unit);
            }
        };
        MainFragment main = landing();
        synchronized (server.state()) {
            // A broken entry makes the question list fail (status 500).
            server.state().getAsJsonArray("messages").add(JsonParser.parseString("{\"messageID\":9,\"statuses\":5}"));
        }
        tap(main, 0);
        FlexibleMessageDetailFragment detail = TestSupport.waitFor(activity, FlexibleMessageDetailFragment.class);
        AlertDialog retry = nextDialog(() -> { });
        assertEquals("Loading failed. Try again?", text(retry));
        assertEquals(List.of(500L, 500L, 500L, 500L, 500L), delays);
        synchronized (server.state()) {
            server.state().getAsJsonArray("messages").remove(3);
        }
        retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idleUntil(() -> detail.questionAdapter != null);
        assertEquals(5, delays.size());
    }

    /** The read button asks for the password (school and user ask for confirmation); the server checks it. */
    @Test
    public void readButtonAcknowledgesWithPassword() throws Exception {
        FlexibleMessageDetailFragment detail = open(1);
        assertEquals("Acknowledge", detail.readButton.getText().toString());
        AlertDialog prompt = nextDialog(detail.readButton::performClick);
        assertEquals("Your reply could not be accepted.", text(confirm(prompt, "wrong")));
        AlertDialog result = confirm(nextDialog(detail.readButton::performClick), "secret");
        assertEquals("Thank you, your reply has been sent.", text(result));
        result.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idleUntil(() -> "Replied".equals(detail.readButton.getText().toString()));
        assertFalse(detail.readButton.hasOnClickListeners());
    }

    /** With password validation on, the stored message password goes with a plain confirmation. */
    @Test
    public void readButtonSendsStoredMessagePassword() throws Exception {
        school().addProperty("enablePasswordValidation", true);
        PreferenceHelper.getSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("messagePassword", APIHelper.encodePassword("secret")).commit();
        FlexibleMessageDetailFragment detail = open(1);
        AlertDialog result = confirm(nextDialog(detail.readButton::performClick), null);
        assertEquals("Thank you, your reply has been sent.", text(result));
        synchronized (server.state()) {
            assertTrue(status(1).get("simpleReplied").getAsBoolean());
        }
    }

    @Test
    public void statusViewerOpensResultAndNonReply() throws Exception {
        school().getAsJsonArray("appUserTypes").get(0).getAsJsonObject().addProperty("viewStatusMessageTypeIDs", "1");
        FlexibleMessageDetailFragment detail = open(0);
        detail.viewResultButton.performClick();
        assertEquals(1, TestSupport.waitFor(activity, ViewResultFragment.class).getArguments().getInt("messageID"));
        activity.onBackPressed();
        FlexibleMessageDetailFragment back = TestSupport.waitFor(activity, FlexibleMessageDetailFragment.class);
        TestSupport.idleUntil(() -> back.viewNonReplyButton.isShown());
        back.viewNonReplyButton.performClick();
        assertEquals(1, TestSupport.waitFor(activity, ViewNonReplyFragment.class).getArguments().getInt("messageID"));
    }

    @Test
    public void nonFlexibleMessageOpensMessageDetail() throws Exception {
        tap(landing(), 2);
        MessageDetailFragment detail = TestSupport.waitFor(activity, MessageDetailFragment.class);
        assertEquals(3, detail.getArguments().getInt("messageID"));
        assertEquals(102, detail.getArguments().getInt("userID"));
    }

    @Test
    public void cancellingMessagePasswordReturnsToLanding() throws Exception {
        school().addProperty("enablePasswordValidation", true);
        MainFragment main = landing();
        AlertDialog prompt = nextDialog(() -> tap(main, 0));
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestSupport.waitFor(activity, MainFragment.class);
    }
}
