/*
 * Drives the parent's message screens under Robolectric against a local SchoolServer, whose JSON
 * state each test edits before or during the run. landing() stores the customer, the user types
 * and two users as a login would, then launches MainActivity and waits until fetchMessages has
 * filled the landing list with three rows. The tests tap rows and wait for the detail fragment,
 * answer through the child views of the question list, and step through dialogs with nextDialog,
 * which runs an action and idles until a newer AlertDialog appears. Edits made after the app has
 * started are wrapped in synchronized(server.state()), because the server reads that state while
 * serving the app's requests.
 */
package hk.ralteto.schoolinkdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import hk.ralteto.schoolinkdev.adapters.QuestionAdapter;
import hk.ralteto.schoolinkdev.fragments.MainFragment;
import hk.ralteto.schoolinkdev.fragments.messages.MessageDetailFragment;
import hk.ralteto.schoolinkdev.fragments.messages.ViewNonReplyFragment;
import hk.ralteto.schoolinkdev.fragments.messages.flexible.FlexibleMessageDetailFragment;
import hk.ralteto.schoolinkdev.fragments.messages.payment.MessagePaymentWebFragment;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.AppUserTypes;
import hk.ralteto.schoolinkdev.models.CustomerInfo;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.server.SchoolServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;
import okhttp3.Response;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The landing and the message screens: parent1 logged in, messages 1-3 of student 102. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    /**
     * Created fresh in setUp for each test; its state() is both what the app fetches and what the
     * assertions read back.
     */
    private SchoolServer server;
    /**
     * Set only by landing(), so every test that touches it calls landing() first.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // TestSupport.server() shuts down any earlier server and points the app's domains at the
        // new one, so each test starts from the default data.
        server = TestSupport.server();
    }

    private JsonObject school() {
        // The first sub-customer; its appUserTypes carry the flags that some tests change before
        // landing().
        return server.state().getAsJsonObject("customer").getAsJsonArray("subCustomers").get(0).getAsJsonObject();
    }

    private JsonObject message(int index) {
        // Indexes the messages array by position, not by messageID. Position 0 is "Sports Day"
        // with messageID 1, position 1 needs an acknowledgement, and position 2 is the plain
        // notice with messageID 3.
        return server.state().getAsJsonArray("messages").get(index).getAsJsonObject();
    }

    private JsonObject status(int index) {
        // The first status of the message; the tests set or read userReplied, paymentReplied and
        // simpleReplied on it.
        return message(index).getAsJsonArray("statuses").get(0).getAsJsonObject();
    }

    /** The users stored as after login; the landing filled by fetchMessages. */
    private MainFragment landing() throws Exception {
        // These are stored before launch so that the activity opens on MainFragment; with nothing
        // stored it shows the login screen, as StartTest checks.
        CustomerInfo.saveCustomerInfo(school(), 1);
        AppUserTypes.handleJSONArray((SchooLinkApplication) RuntimeEnvironment.getApplication(), school().getAsJsonArray("appUserTypes"));
        AppUser.createOrUpdateUser(server.user(101), true);
        AppUser.createOrUpdateUser(server.user(102), false);
        activity = TestSupport.launch();
        MainFragment main = TestSupport.waitFor(activity, MainFragment.class);
        // Called directly, then awaited: the response arrives on an OkHttp thread and reaches the
        // list only through the main looper that idleUntil pumps.
        activity.fetchMessages(true);
        // Three is the number of default messages; the test that adds a fourth one does so only
        // after this wait.
        TestSupport.idleUntil(() -> main.listView.getCount() == 3);
        return main;
    }

    private void tap(MainFragment main, int position) {
        ListView list = main.listView;
        // Builds the row view from the adapter so the click listener receives a real view, and
        // passes the position as the id as well.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private FlexibleMessageDetailFragment open(MainFragment main, int position) throws Exception {
        tap(main, position);
        FlexibleMessageDetailFragment detail = TestSupport.waitFor(activity, FlexibleMessageDetailFragment.class);
        // A message without reply fields, such as the one that only asks for an acknowledgement,
        // never gets a question adapter, so the wait stops once the message itself has loaded.
        TestSupport.idleUntil(() -> detail.message != null && (!detail.message.hasReplyFields() || detail.questionAdapter != null));
        return detail;
    }

    /** The radio buttons, check boxes or text field of the row. */
    private ViewGroup answers(FlexibleMessageDetailFragment detail, int row) {
        // getChildAt indexes the visible children of the list; this holds because all three
        // question rows are laid out, as the first test asserts.
        ViewGroup answers = detail.questionListView.getChildAt(row).findViewById(R.id.answerContainer);
        // A single-choice row wraps its buttons in a RadioGroup. Unwrapping it lets option() index
        // radio buttons and check boxes the same way.
        return answers.getChildAt(0) instanceof RadioGroup ? (ViewGroup) answers.getChildAt(0) : answers;
    }

    private CompoundButton option(FlexibleMessageDetailFragment detail, int row, int index) {
        return (CompoundButton) answers(detail, row).getChildAt(index);
    }

    /** "No", the events and a remark. */
    private void answer(FlexibleMessageDetailFragment detail, int... events) {
        // Row 0 option 1 is "No". Row 1 holds the events, for example 0 for Running, 1 for Relay
        // and 2 for Long jump. Row 2 holds the remarks field.
        option(detail, 0, 1).performClick();
        for (int event : events) {
            option(detail, 1, event).performClick();
        }
        ((EditText) answers(detail, 2).getChildAt(0)).setText("none");
    }

    private static AlertDialog nextDialog(Runnable action) throws InterruptedException {
        // The dialog shown before the action is remembered so that the wait ends only on a new
        // one, not on one left over from an earlier step. If no dialog appears within 15 seconds,
        // idleUntil fails the test.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        action.run();
        TestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void ok(AlertDialog dialog, String password) {
        // Pass null for a confirmation that has no password field.
        if (password != null) {
            ((EditText) dialog.findViewById(R.id.passwordInput)).setText(password);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static String text(AlertDialog dialog) {
        // AlertDialog has no getter for its message, so the text is read through the Robolectric
        // shadow.
        return shadowOf(dialog).getMessage().toString();
    }

    /** The message of the dialog that follows OK. */
    private static String confirm(AlertDialog dialog, String password) throws InterruptedException {
        // Presses OK on the given dialog and returns the message of the outcome dialog that
        // follows.
        return text(nextDialog(() -> ok(dialog, password)));
    }

    private static String send(FlexibleMessageDetailFragment detail, String password) throws InterruptedException {
        // Press send, confirm with the password, then return the text of the outcome dialog, such
        // as the success text or one of the error texts.
        return confirm(nextDialog(detail.sendReplyButton::performClick), password);
    }

    @Test
    public void landingOpensFlexibleMessageWithItsQuestions() throws Exception {
        // Left while its message arrives: the queued display is dropped.
        tap(landing(), 0);
        // The sleep does not pump the looper, so the message response arrives while its display is
        // still queued. Going back before the queue runs checks that the late result opens
        // nothing, and that a second open still works normally.
        Thread.sleep(1000);
        activity.onBackPressed();
        FlexibleMessageDetailFragment detail = open(TestSupport.waitFor(activity, MainFragment.class), 0);
        assertEquals("Sports Day", detail.message.title);
        // The text is trimmed because only the visible words are compared, not the whitespace
        // around the rendered content.
        assertEquals("Sports Day is on 20 June. Please reply below.", ((TextView) detail.rootView.findViewById(R.id.messageContent)).getText().toString().trim());
        assertEquals(3, detail.questionListView.getChildCount());
        assertEquals("No", option(detail, 0, 1).getText().toString());
        assertEquals("Long jump", option(detail, 1, 2).getText().toString());
        assertTrue(answers(detail, 2).getChildAt(0) instanceof EditText);
        // The far-future expiry keeps the form open; later tests move it to 2020 to make the
        // message expire.
        assertEquals("Reply before: 2099-12-31 23:59", detail.expiryDateView.getText().toString());
        assertTrue(detail.sendReplyButton.isShown() && detail.sendReplyButton.isEnabled());
    }

    /** Earlier replies fill the form; replied (not modifiable) or expired disables it. */
    @Test
    public void replyFormShowsRepliedOrExpired() throws Exception {
        // A reply that cannot be modified, together with userReplied, gives a disabled "Replied"
        // button. When the reply can be modified, the button stays enabled, as
        // replyOutcomesShowTheirDialogs shows.
        message(0).addProperty("modifyBeforeDeadline", false);
        status(0).addProperty("userReplied", true);
        // A multiple-choice reply joins its options with "--;;--", so "Running--;;--Relay" checks
        // options 0 and 1 of row 1 and leaves Long jump unchecked.
        message(0).add("replies", JsonParser.parseString("[{\"statusID\":11,\"questionID\":1,\"replyValue\":\"No\"},"
                + "{\"statusID\":11,\"questionID\":2,\"replyValue\":\"Running--;;--Relay\"}]"));
        FlexibleMessageDetailFragment detail = open(landing(), 0);
        assertTrue(option(detail, 0, 1).isChecked() && option(detail, 1, 0).isChecked() && option(detail, 1, 1).isChecked());
        assertFalse(option(detail, 1, 2).isChecked());
        assertEquals("Replied", detail.sendReplyButton.getText().toString());
        assertFalse(detail.sendReplyButton.isEnabled());

        synchronized (server.state()) {
            // A past expiry with no reply yet gives a disabled "Expired" button instead of
            // "Replied".
            message(0).addProperty("expiryDate", "2020-01-01 00:00:00");
            status(0).addProperty("userReplied", false);
        }
        activity.onBackPressed();
        // The detail is opened again from the landing so that the message is fetched again with
        // the changed state.
        detail = open(TestSupport.waitFor(activity, MainFragment.class), 0);
        assertEquals("Expired", detail.sendReplyButton.getText().toString());
        assertFalse(detail.sendReplyButton.isEnabled());
    }

    @Test
    public void unansweredQuestionIsNamedAndNothingSent() throws Exception {
        FlexibleMessageDetailFragment detail = open(landing(), 0);
        // Only two of the three questions are answered, leaving the remarks question empty.
        option(detail, 0, 1).performClick();
        option(detail, 1, 0).performClick();
        detail.sendReplyButton.performClick();
        TestSupport.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Please answer \"Remarks\"", ShadowToast.getTextOfLatestToast());
        // Validation stops the send before any confirmation dialog is built.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Confirmed with the parent's password after a restart (no session): stored by the server;
     * reloaded, the message shows as replied.
     */
    @Test
    public void sentReplyIsStoredAndShowsReplied() throws Exception {
        // The reply cannot be modified here, so after success the form ends as "Replied" rather
        // than staying open.
        message(0).addProperty("modifyBeforeDeadline", false);
        FlexibleMessageDetailFragment detail = open(landing(), 0);
        // Initialising the client again on this activity drops the session, so the send is
        // authorised only by the password typed in the dialog.
        APIHttpClient.init(activity);
        // Answers "No", Running and Long jump, plus the remark "none", which gives the summary
        // lines checked below.
        answer(detail, 0, 2);
        AlertDialog confirmDialog = nextDialog(detail.sendReplyButton::performClick);
        assertTrue(TestSupport.visibleTexts(confirmDialog.getWindow().getDecorView())
                .contains("Order a lunch box?: No\nEvents to join: Running, Long jump\nRemarks: none"));
        AlertDialog result = nextDialog(() -> ok(confirmDialog, "password1"));
        assertEquals("Thank you, your reply has been sent.", text(result));
        // Dismissing the result reloads the message, and the disabled "Replied" state appears only
        // after that reload.
        result.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idleUntil(() -> "Replied".equals(detail.sendReplyButton.getText().toString()));
    }

    /** success=false (wrong password); success (modifiable: reloaded, still open); 400 (a question the screen lacks); 403; other. */
    @Test
    public void replyOutcomesShowTheirDialogs() throws Exception {
        // The default data lets the reply be changed before the deadline, which is why the success
        // text differs from the one in sentReplyIsStoredAndShowsReplied.
        FlexibleMessageDetailFragment detail = open(landing(), 0);
        answer(detail, 0);
        // A wrong password comes back with success=false and shows the generic rejection text.
        assertEquals("Your reply could not be accepted.", send(detail, "wrong"));
        AlertDialog confirmDialog = nextDialog(detail.sendReplyButton::performClick);
        AlertDialog success = nextDialog(() -> ok(confirmDialog, "password1"));
        assertEquals("Thank you, your reply has been sent. You can change it before the deadline.", text(success));
        // A reload builds a new adapter, so a change in this reference shows that the reload has
        // finished.
        QuestionAdapter before = detail.questionAdapter;
        success.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idleUntil(() -> detail.questionAdapter != before);
        // Key 3 is the remarks question; after the reload it holds the value the server stored.
        assertEquals("none", detail.questionAdapter.replyValues.get(3));
        assertTrue(detail.sendReplyButton.isEnabled());

        synchronized (server.state()) {
            // A fourth question that the open form does not show makes the server answer 400.
            message(0).getAsJsonArray("questions").add(JsonParser.parseString("{\"questionID\":4,\"questionNumber\":4}"));
        }
        assertEquals("Please answer every question.", send(detail, "password1"));
        synchronized (server.state()) {
            // An expired message gives 403, which shows the same rejection text as a wrong
            // password.
            message(0).addProperty("expiryDate", "2020-01-01 00:00:00");
        }
        assertEquals("Your reply could not be accepted.", send(detail, "password1"));
        synchronized (server.state()) {
            // With no statuses left, the server fails in another way, and the app shows its
            // connection-error text.
            message(0).add("statuses", new JsonArray());
        }
        assertEquals("Cannot connect to the server. Please try again later.", send(detail, "password1"));
    }

    /** A payment item among multiple choices makes a payment reply, then the payment page opens. */
    @Test
    public void paymentAnswerOpensPaymentPage() throws Exception {
        // Marks Relay, an option of the events question, as a payment item.
        message(0).getAsJsonArray("questions").get(1).getAsJsonObject().addProperty("paymentItems", "Relay");
        FlexibleMessageDetailFragment detail = open(landing(), 0);
        // Choosing Running and Relay puts a payment item in the reply.
        answer(detail, 0, 1);
        ok(nextDialog(detail.sendReplyButton::performClick), "password1");
        // No result dialog is shown here; the payment page opens instead.
        TestSupport.waitFor(activity, MessagePaymentWebFragment.class);
        synchronized (server.state()) {
            assertTrue(status(0).get("paymentReplied").getAsBoolean());
        }
        // The server serves the payment page by statusID. 11 is the status of message 0, the same
        // ID the replies above use; 99 matches no status and gets 404.
        String page = APIHttpClient.getBaseUrl() + "/payment?statusID=";
        // try-with-resources closes each response together with its body.
        try (Response response = APIHttpClient.getHttpClient().newCall(new Request.Builder().url(page + 11).build()).execute()) {
            assertEquals("<html><body><h1>Sports Day</h1><ul><li>Relay</li></ul></body></html>", response.body().string());
        }
        try (Response response = APIHttpClient.getHttpClient().newCall(new Request.Builder().url(page + 99).build()).execute()) {
            assertEquals(404, response.code());
        }
    }

    /** Five retries 500 ms apart, then the retry dialog; retrying loads the questions. */
    @Test
    public void failedQuestionRequestIsRetriedThenOffersRetry() throws Exception {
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
            // A broken entry fails the question list (status 500).
            server.state().getAsJsonArray("messages").add(JsonParser.parseString("{\"messageID\":9,\"statuses\":5}"));
        }
        // Tapping message 0 requests its questions, which fail as long as the broken entry is
        // present.
        AlertDialog retry = nextDialog(() -> tap(main, 0));
        assertEquals("Loading failed. Try again?", text(retry));
        // Exactly five retries, each 500 ms apart, come before the dialog; a sixth attempt would
        // show up in this list.
        assertEquals(List.of(500L, 500L, 500L, 500L, 500L), delays);
        synchronized (server.state()) {
            // Index 3 is the broken entry appended after the three default messages; removing it
            // lets the retry succeed.
            server.state().getAsJsonArray("messages").remove(3);
        }
        retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The detail fragment was never captured here, so it is fetched from the container.
        TestSupport.idleUntil(() -> ((FlexibleMessageDetailFragment) TestSupport.current(activity)).questionAdapter != null);
    }

    /** The questions load but the earlier replies don't: the retry dialog, not a form with no way to answer. */
    @Test
    public void failedReplyRequestOffersRetry() throws Exception {
        MainFragment main = landing();
        // Installed after landing(), so only the request for earlier replies fails, and it fails
        // as a lost connection.
        TestSupport.failRequests("/rest/messageReplies");
        assertEquals("Loading failed. Try again?", text(nextDialog(() -> tap(main, 0))));
    }

    /** School and user ask for confirmation: the read button asks for the password; the server checks it. */
    @Test
    public void readButtonAcknowledgesWithPassword() throws Exception {
        // Message 1 has no reply fields; its only action is the read button.
        FlexibleMessageDetailFragment detail = open(landing(), 1);
        assertEquals("Acknowledge", detail.readButton.getText().toString());
        // A rejected password keeps the button usable, so the same button is pressed again below.
        assertEquals("Your reply could not be accepted.", confirm(nextDialog(detail.readButton::performClick), "wrong"));
        AlertDialog prompt = nextDialog(detail.readButton::performClick);
        AlertDialog result = nextDialog(() -> ok(prompt, "password1"));
        assertEquals("Thank you, your reply has been sent.", text(result));
        result.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idleUntil(() -> "Replied".equals(detail.readButton.getText().toString()));
    }

    @Test
    public void statusViewerOpensResultAndNonReply() throws Exception {
        // Listing message type "1" for the first user type shows the status buttons on message 0.
        school().getAsJsonArray("appUserTypes").get(0).getAsJsonObject().addProperty("viewStatusMessageTypeIDs", "1");
        FlexibleMessageDetailFragment detail = open(landing(), 0);
        assertTrue(detail.viewResultButton.isShown());
        detail.viewNonReplyButton.performClick();
        // The non-reply screen receives the opened message's ID through its arguments.
        assertEquals(1, TestSupport.waitFor(activity, ViewNonReplyFragment.class).getArguments().getInt("messageID"));
    }

    @Test
    public void nonFlexibleMessageOpensMessageDetail() throws Exception {
        // Row 2 is a notice without questions, so it opens the plain detail screen instead of the
        // flexible one.
        tap(landing(), 2);
        MessageDetailFragment detail = TestSupport.waitFor(activity, MessageDetailFragment.class);
        assertEquals(3, detail.getArguments().getInt("messageID"));
        assertEquals(102, detail.getArguments().getInt("userID"));
        // The title and the body are joined by a blank line.
        assertEquals("School closed on Friday\n\nThe school is closed this Friday.", ((TextView) detail.getView().findViewById(R.id.text)).getText().toString().trim());
    }

    /**
     * Password validation on: cancelling the message-password prompt returns to the landing, also
     * once a notice has handed itself on to MessageDetailFragment; the password given there then
     * goes with the read button's plain confirmation.
     */
    @Test
    public void messagePasswordPromptAndStoredPassword() throws Exception {
        // Set before landing() so that the stored customer info has password validation turned on.
        school().addProperty("enablePasswordValidation", true);
        MainFragment main = landing();
        // The notice's prompt appears after MessageDetailFragment is already shown; cancelling it
        // must still return to the landing.
        AlertDialog notice = nextDialog(() -> tap(main, 2));
        TestSupport.waitFor(activity, MessageDetailFragment.class);
        notice.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        MainFragment afterNotice = TestSupport.waitFor(activity, MainFragment.class);
        AlertDialog prompt = nextDialog(() -> tap(afterNotice, 1));
        // Cancelling the prompt of message 1 also returns to the landing without opening the
        // detail.
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        MainFragment landing = TestSupport.waitFor(activity, MainFragment.class);
        // With the right password, the detail opens, and the password is kept for the confirmation
        // that follows.
        ok(nextDialog(() -> tap(landing, 1)), "password1");
        FlexibleMessageDetailFragment detail = TestSupport.waitFor(activity, FlexibleMessageDetailFragment.class);
        // The read button gets its listener only once the message has loaded.
        TestSupport.idleUntil(() -> detail.readButton.hasOnClickListeners());
        // The plain confirmation has no password field; the server accepts it because the password
        // from the prompt is sent with it.
        assertEquals("Thank you, your reply has been sent.", confirm(nextDialog(detail.readButton::performClick), null));
        assertTrue(status(1).get("simpleReplied").getAsBoolean());
    }
}
