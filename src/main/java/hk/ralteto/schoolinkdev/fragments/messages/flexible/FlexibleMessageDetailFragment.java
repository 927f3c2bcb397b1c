/*
 * Shows a message whose replies are collected either through a list of server-defined questions or
 * through a single read button, and hands any message not flagged isFlexibleReply to
 * MessageDetailFragment. displayMessage picks the path, and loadQuestions chains two GET requests,
 * questions first and then earlier replies, before it builds a QuestionAdapter on the UI thread.
 * That build restores answers kept by onSaveInstanceState or onPause. onClick checks that every
 * question has an answer, turns the answers into JSON, detects payment items and opens
 * ReplyConfirmDialogFragment, whose callback posts to the reply or payment endpoint. The fields
 * savedState and savedReplyValues are shared between lifecycle methods and the load callback, and
 * each is cleared once applied.
 */
package hk.ralteto.schoolinkdev.fragments.messages.flexible;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.linearlistview.LinearListView;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.adapters.QuestionAdapter;
import hk.ralteto.schoolinkdev.fragments.MainFragment;
import hk.ralteto.schoolinkdev.fragments.messages.BaseMessageDetailFragment;
import hk.ralteto.schoolinkdev.fragments.messages.MessageDetailFragment;
import hk.ralteto.schoolinkdev.fragments.messages.ViewNonReplyFragment;
import hk.ralteto.schoolinkdev.fragments.messages.ViewResultFragment;
import hk.ralteto.schoolinkdev.fragments.messages.payment.MessagePaymentWebFragment;
import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.helpers.PreferenceHelper;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.message.MessageQuestions;
import hk.ralteto.schoolinkdev.models.message.MessageReplies;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.network.RestClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Fields used here without being declared, such as message, currentUser, messageSettings,
 * appSettings, tracker, application and rootView, are inherited from BaseMessageDetailFragment.
 */
public class FlexibleMessageDetailFragment extends BaseMessageDetailFragment {

    public LinearListView questionListView;
    /**
     * Rebuilt from scratch on each successful load, in ascending questionNumber order as the
     * request asks. onClick iterates it for validation and passes it to the confirm dialog.
     */
    public ArrayList<MessageQuestions> questions;
    /**
     * Earlier replies for the message's statusID, sorted by questionID. It becomes an empty list
     * rather than null when the replies request returns something other than an array.
     */
    public ArrayList<MessageReplies> replies;

    public Button sendReplyButton;
    public Button viewNonReplyButton;
    public Button viewResultButton;
    public Button readButton;
    public TextView expiryDateView;
    public TextView readExpiryDateView;

    /**
     * Holds the restored bundle until the asynchronous load can use it. The load callback reads
     * "replyValues" once and then nulls this, so a later reload does not re-apply old answers.
     */
    public Bundle savedState = null;
    public QuestionAdapter questionAdapter;
    /**
     * Snapshot of the adapter's answers taken in onPause. The load callback applies it after
     * savedState, so it takes precedence when both exist, and then clears it.
     */
    public HashMap<Integer, String> savedReplyValues;
    /**
     * Assigned in onActivityCreated and read for the stored "messagePassword" in both confirm
     * callbacks and in the read-button dialog choice.
     */
    public SharedPreferences preferences;


    @Override
    @SuppressLint("InflateParams")
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflating with a null parent means the layout's root parameters are not resolved against
        // the container. The lint suppression above covers exactly this call.
        return inflater.inflate(R.layout.fragment_flexible_detail, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Kept because the adapter that needs these values only exists after loadQuestions
        // finishes.
        savedState = savedInstanceState;
        preferences = PreferenceHelper.getSharedPreferences(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (questionAdapter != null) {
            // The adapter's answer map, keyed by question number, is stored under the same
            // "replyValues" key that the load callback reads back. The null guard covers a save
            // that happens before any load has completed.
            outState.putSerializable("replyValues", questionAdapter.replyValues);
        }
        if (message != null) {
            outState.putInt("messageTypeID", message.messageTypeID);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (questionAdapter != null) {
            // Keeps a reference to the adapter's live map, not a copy, so the answers typed so far
            // survive a view teardown and are re-applied when the questions are loaded again.
            savedReplyValues = questionAdapter.replyValues;
        }
    }

    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Every view field that displayMessage and the load callback touch is bound here.
        super.onViewCreated(view, savedInstanceState);
        expiryDateView = view.findViewById(R.id.expiryDate);
        readExpiryDateView = view.findViewById(R.id.readExpiryDate);
        questionListView = view.findViewById(R.id.questionListView);
        sendReplyButton = view.findViewById(R.id.sendReplyButton);
        viewNonReplyButton = view.findViewById(R.id.viewNonReplyButton);
        viewResultButton = view.findViewById(R.id.viewResultButton);
        readButton = view.findViewById(R.id.readButton);
        // Only the send and read buttons get the shared style; the result buttons keep their
        // layout styling.
        UIHelpers.setButtonStyle(sendReplyButton, getContext());
        UIHelpers.setButtonStyle(readButton, getContext());
    }

    /**
     * Call with attempt 0. The attempt count limits automatic retries of the questions request
     * only. When there is no application or no network, the retry dialog appears without any
     * request being made.
     */
    public void loadQuestions(final int attempt) {
        if (application == null || !application.isNetworkAvailable()) {
            showRetryDialog();
        } else {
            // Every outcome below hides this progress again: the UI build, a replies error, a
            // non-array questions result, and the sixth failed questions request. A scheduled
            // retry leaves it showing and calls showProgress again.
            showProgress(false);
            int messageID = this.message.messageID;
            int userID = this.message.userID;
            // Builds a JSON filter on messageID and a sort on questionNumber, with userID appended
            // as a plain query parameter. For messageID 42 the filter reads
            // [{"property":"messageID","value":42,"operator": "="}].
            String param = "/rest/messageQuestions?filter=[{\"property\":\"messageID\",\"value\":" + messageID + ",\"operator\": \"=\"}]";
            String sort = "&sort=[{\"property\":\"questionNumber\", \"direction\": \"ASC\"}]";
            RestClient.get(param + sort + "&userID=" + userID, new AppManager.MessageQuestionsHandler(new AppManager.GetJsonCallback() {
                @Override
                public void onSuccess(final JsonElement result) {
                    // A null result also fails this instanceof test. Any non-array result goes
                    // straight to the retry dialog and skips the retry loop used for request
                    // errors.
                    if (result instanceof JsonArray) {
                        questions = new ArrayList<>();
                        JsonArray array = result.getAsJsonArray();
                        for (int i = 0; i < array.size(); i++) {
                            JsonObject object = array.get(i).getAsJsonObject();
                            MessageQuestions question = APIHttpClient.parseObject(object, MessageQuestions.class);
                            questions.add(question);
                        }
                        // The replies request only starts after the questions have parsed. It
                        // filters by the message's statusID, not its messageID, and it has no
                        // automatic retry.
                        int statusID = FlexibleMessageDetailFragment.this.message.statusID;
                        String param = "/rest/messageReplies?filter=[{\"property\":\"statusID\",\"value\":" + statusID + ",\"operator\": \"=\"}]";
                        String sort = "&sort=[{\"property\":\"questionID\", \"direction\": \"ASC\"}]";
                        RestClient.get(param + sort, new AppManager.MessageRepliesHandler(new AppManager.GetJsonCallback() {
                            @Override
                            public void onSuccess(final JsonElement result) {
                                replies = new ArrayList<>();
                                // A non-array result is not treated as an error: the UI is still
                                // built, with no earlier replies.
                                if (result != null && result instanceof JsonArray) {
                                    JsonArray array = result.getAsJsonArray();
                                    for (int i = 0; i < array.size(); i++) {
                                        JsonObject object = array.get(i).getAsJsonObject();
                                        MessageReplies reply = APIHttpClient.parseObject(object, MessageReplies.class);
                                        replies.add(reply);
                                    }
                                }

                                // The callback may run off the main thread, so every view change
                                // is posted through runOnUiThread.
                                runOnUiThread (new Runnable() {
                                    @Override
                                    public void run() {
                                        UIHelpers.showViewsByTag(rootView, "reply");
                                        // The label and formatted date are shown only when
                                        // expiryDate is non-null and non-empty; otherwise the view
                                        // is removed from layout.
                                        if (message.expiryDate != null && !message.expiryDate.isEmpty()) {
                                            expiryDateView.setText(getString(R.string.message_expiry_date) + " " + message.getExpiryDate(getString(R.string.expiry_date_format)));
                                        } else {
                                            expiryDateView.setVisibility(View.GONE);
                                        }

                                        if (currentUser.canReplyMessage(message.messageTypeID)) {
                                            // With no earlier reply, replying is allowed unless
                                            // the message has actually expired. After a reply it
                                            // also requires isEditable. For example, a user who
                                            // has replied to a non-editable message gets false, so
                                            // the button reads "replied" at 30% opacity.
                                            boolean replyEnabled = (!message.hasUserReplies()) ? !message.isActualExpired() : (message.isEditable() && !message.isActualExpired());
                                            // Starts disabled with the listener cleared, and
                                            // re-enables only when allowed. A reload whose
                                            // conditions have changed therefore cannot leave an
                                            // earlier listener attached.
                                            questionListView.setEnabled(false);
                                            sendReplyButton.setVisibility(View.VISIBLE);
                                            sendReplyButton.setEnabled(false);
                                            sendReplyButton.setOnClickListener(null);
                                            if (replyEnabled) {
                                                questionListView.setEnabled(true);
                                                sendReplyButton.setEnabled(true);
                                                sendReplyButton.setOnClickListener(FlexibleMessageDetailFragment.this);
                                            } else {
                                                if (message.hasUserReplies()) {
                                                    sendReplyButton.setText(R.string.message_item_replied);
                                                    sendReplyButton.setAlpha(0.3f);
                                                } else {
                                                    sendReplyButton.setText(R.string.message_expired);
                                                    // The not-replied-and-expired case turns the button
                                                    // grey instead of dimming it.
                                                    sendReplyButton.setBackgroundColor(0xffe1e1e1);
                                                }
                                            }
                                        } else {
                                            // Users without reply permission see the questions
                                            // read-only, and the send button's visibility is left
                                            // as the layout set it.
                                            questionListView.setEnabled(false);
                                        }
                                        // The payment flag comes from the user found by
                                        // message.userID, the same lookup onClick uses when it
                                        // checks for payment items.
                                        questionAdapter = new QuestionAdapter(getActivity(), questionListView, questions, replies, AppUser.findUser(message.userID).canMakePayment());
                                        // Saved instance state is applied first and the onPause
                                        // snapshot second, so the snapshot overwrites it when both
                                        // are present; each source is used once and then nulled.
                                        if (savedState != null && savedState.containsKey("replyValues")) {
                                            questionAdapter.setReplyValues((HashMap<Integer, String>) savedState.getSerializable("replyValues"));
                                            savedState = null;
                                        }
                                        if (savedReplyValues != null) {
                                            questionAdapter.setReplyValues(savedReplyValues);
                                            savedReplyValues = null;
                                        }
                                        // Attaching the adapter only after any restore means the
                                        // list is bound to an adapter that already holds the
                                        // restored answers.
                                        questionListView.setAdapter(questionAdapter);
                                        hideProgress();
                                    }
                                });
                            }

                            @Override
                            public void onError(Exception e) {
                                // Unlike a questions failure, a replies failure goes directly to
                                // the retry dialog.
                                e.printStackTrace();
                                hideProgress();
                                showRetryDialog();
                            }
                        }));
                    } else {
                        hideProgress();
                        showRetryDialog();
                    }
                }

                @Override
                public void onError(Exception e) {
                    e.printStackTrace();
                    // Retry a few times before asking the user
                    if (attempt < 5) {
                        // Attempts 0 to 4 each reschedule after 500 ms, so at most six questions
                        // requests are made before the dialog appears. The retry runs on the
                        // application's scheduled executor.
                        application.scheduledExecutor.schedule(new Runnable() {
                            @Override
                            public void run() {
                                loadQuestions(attempt + 1);
                            }
                        }, 500, TimeUnit.MILLISECONDS);
                    } else {
                        hideProgress();
                        showRetryDialog();
                    }
                }
            }));
        }
    }

    public void showRetryDialog() {
        // Confirming restarts from attempt 0 with a full retry budget, and cancelling pops this
        // fragment.
        UIHelpers.showConfirmDialog(getActivity(), R.string.network_retry_title, R.string.network_retry_message, new Runnable() {
            @Override
            public void run() {
                loadQuestions(0);
            }
        }, new Runnable() {
            @Override
            public void run() {
                popFragment();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The base class handles the click first, and then this method dispatches on the view id.
        super.onClick(v);
        final int id = v.getId();
        if (id == R.id.viewResultButton) {
            // The result screen receives only the messageID.
            ViewResultFragment fragment = new ViewResultFragment();
            Bundle args = new Bundle();
            args.putInt("messageID", message.messageID);
            fragment.setArguments(args);
            pushFragment(fragment);
        } else if (id == R.id.sendReplyButton) {
            // The answers are keyed by question number. The loop stops at the first question with
            // an empty answer, shows a toast quoting its title and aborts the send. Choice
            // questions get the "select options" wording and every other type gets "answer
            // question".
            HashMap<Integer, String> reply = questionAdapter.replyValues;
            for (MessageQuestions question : this.questions) {
                if (reply.get(question.questionNumber).isEmpty()) {
                    if (question.getQuestionType() == MessageQuestions.QuestionType.singleChoice
                        || question.getQuestionType() == MessageQuestions.QuestionType.multipleChoice) {
                        UIHelpers.showToast(getActivity(), getActivity().getString(R.string.message_detail_select_options) + " \"" + question.questionTitle + "\"");
                    } else {
                        UIHelpers.showToast(getActivity(), getActivity().getString(R.string.message_detail_answer_question) + " \"" + question.questionTitle + "\"");
                    }
                    return;
                }
            }

            // Creates one object per answer, translating the question number into a questionID
            // through the adapter's questionIDs. For example, entry 2 to "Yes" with
            // questionIDs.get(2) equal to 517 gives {"questionID":517,"replyValue":"Yes"}. The
            // order follows HashMap iteration.
            final JsonArray answers = new JsonArray();
            for (Map.Entry<Integer, String> entry : reply.entrySet()) {
                JsonObject object = new JsonObject();
                object.addProperty("questionID", questionAdapter.questionIDs.get(entry.getKey().intValue()).intValue());
                object.addProperty("replyValue", entry.getValue());
                answers.add(object);
            }

            // Payment detection only runs when the message's user can make payments; otherwise the
            // reply always goes to the plain reply endpoint.
            boolean paymentMessage = false;
            AppUser user = AppUser.findUser(message.userID);
            if (user.canMakePayment()) {
                for (Map.Entry<Integer, String> entry : reply.entrySet()) {
                    // Uses the question number minus one as the adapter position, which assumes
                    // the numbers run 1 to n in adapter order.
                    MessageQuestions question = (MessageQuestions) questionAdapter.getItem(entry.getKey().intValue() - 1);
                    String replyValue = entry.getValue();
                    if (replyValue != null) {
                        if (question.getQuestionType().equals(MessageQuestions.QuestionType.multipleChoice)) {
                            // Multiple-choice answers are joined with "--;;--"
                            String[] replies = replyValue.split("--;;--");
                            for (int i = 0; i < replies.length; i++) {
                                // Any one selected option that carries a payment item marks the
                                // reply as a payment. For example, "A--;;--B" splits into A and B,
                                // and a payment item on B sets the flag. This break leaves only
                                // the inner loop, so the outer loop keeps going with the flag
                                // already set.
                                if (question.hasPaymentItem(replies[i])) {
                                    paymentMessage = true;
                                    break;
                                }
                            }
                        } else {
                            if (question.hasPaymentItem(replyValue)) {
                                paymentMessage = true;
                                break;
                            }
                        }
                    }
                }
            }

            // A final copy so the anonymous callback below can read the flag.
            final boolean paymentReply = paymentMessage;
            // run() is the path without a typed password and delegates to confirm(null);
            // confirm(input) carries the password typed into the dialog.
            final UIHelpers.ConfirmPasswordInterface reply_confirm = new UIHelpers.ConfirmPasswordInterface() {
                @Override
                public void run() {
                    confirm(null);
                }

                @Override
                public void confirm(EditText input) {
                    showProgress(false);
                    // userID is the signed-in user, not message.userID. The answers travel as JSON
                    // text under "messageReplies", with userReply set to "1".
                    WeakHashMap<String, String> postParam = new WeakHashMap<>();
                    postParam.put("statusID", Integer.toString(message.statusID));
                    postParam.put("messageID", Integer.toString(message.messageID));
                    postParam.put("userID", Integer.toString(currentUser.userID));
                    postParam.put("userReply", "1");
                    postParam.put("messageReplies", answers.toString());
                    String prefPassword = preferences.getString("messagePassword", "");
                    // A typed password is encoded and the keyboard is dismissed. Without one, the
                    // stored preference value is sent as-is, but only when password validation is
                    // on and the value is non-empty. Otherwise no password field is sent.
                    if (input != null) {
                        postParam.put("password", APIHelper.encodePassword(input.getText().toString()));
                        UIHelpers.hideKeyboard(getContext(), input.getWindowToken());
                    } else if (messageSettings.enablePasswordValidation && !prefPassword.equals("")) {
                        postParam.put("password", prefPassword);
                    }
                    // Replies that include a payment item go to the payment endpoint, and all
                    // others go to the plain reply endpoint.
                    String url = (paymentReply) ? "/api/createPaymentReply" : "/api/replyMessage";
                    APIHttpClient.post(url, postParam, new APIHttpClient.FutureCallback() {
                        public void onGetData(int statusCode, final Object object) {
                            // Progress is hidden on the UI thread in every case. A non-200 status
                            // is a network error, and a 200 response is judged by its "success"
                            // boolean.
                            JsonObject response = (JsonObject) object;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    hideProgress();
                                }
                            });
                            if (statusCode != 200) {
                                // An analytics event in category Message, action ReplyResult,
                                // records value 1 for success and 0 for failure.
                                tracker.send(new HitBuilders.EventBuilder().set("&ec", "Message").set("&ea", "ReplyResult").setValue(0L).build());
                                UIHelpers.showMessageDialog(getActivity(), R.string.network_error_title, R.string.network_error_message, null);
                            } else if (response.get("success").getAsBoolean()) {
                                tracker.send(new HitBuilders.EventBuilder().set("&ec", "Message").set("&ea", "ReplyResult").setValue(1L).build());
                                // A successful payment reply opens the payment web page for this
                                // message. A successful plain reply shows a dialog that uses the
                                // second success text when modifyBeforeDeadline is set, and
                                // closing that dialog calls onReplySubmitted.
                                if (paymentReply) {
                                    MessagePaymentWebFragment fragment = MessagePaymentWebFragment.newInstance(message);
                                    pushFragment(fragment);
                                } else {
                                    UIHelpers.showMessageDialog(getActivity(), R.string.message_reply_success_title, (message.modifyBeforeDeadline) ? R.string.message_reply_success_message2 : R.string.message_reply_success_message, new Runnable() {
                                        @Override
                                        public void run() {
                                            onReplySubmitted();
                                        }
                                    });
                                }
                            } else {
                                tracker.send(new HitBuilders.EventBuilder().set("&ec", "Message").set("&ea", "ReplyResult").setValue(0L).build());
                                UIHelpers.showMessageDialog(getActivity(), R.string.message_reply_error_title, R.string.message_reply_error_message, null);
                            }
                        }

                        public void onException(int statusCode, Exception exception) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    hideProgress();
                                }
                            });
                            // Status 403 is reported as a reply error and 400 as missing answers,
                            // and anything else as a network error. A dialog only appears when an
                            // exception is present.
                            if (exception != null) {
                                if (statusCode == 403) {
                                    UIHelpers.showMessageDialog(getActivity(), R.string.message_reply_error_title, R.string.message_reply_error_message, null);
                                } else if (statusCode == 400) {
                                    UIHelpers.showMessageDialog(getActivity(), R.string.message_reply_missing_answer_title, R.string.message_reply_missing_answer_message, null);
                                } else {
                                    UIHelpers.showMessageDialog(getActivity(), R.string.network_error_title, R.string.network_error_message, null);
                                }
                                exception.printStackTrace();
                            }
                            // This event is always sent with value 0 and uses the action "Reply",
                            // not the "ReplyResult" action used in onGetData.
                            tracker.send(new HitBuilders.EventBuilder().set("&ec", "Message").set("&ea", "Reply").setValue(0L).build());
                        }
                    });
                }
            };

            // The confirm dialog receives the answer JSON, the statusID and the serialized
            // questions. The callback is assigned straight to its field because it is not part of
            // the arguments bundle.
            Bundle bundle = new Bundle();
            bundle.putString("replyArray", answers.toString());
            bundle.putInt("statusID", message.statusID);
            bundle.putSerializable("questions", questions);
            final ReplyConfirmDialogFragment fragment = new ReplyConfirmDialogFragment();
            fragment.setArguments(bundle);
            fragment.confirmCallback = reply_confirm;
            fragment.show(getFragmentManager(), "ReplyConfirmDialogFragment");
        } else if (id == R.id.viewNonReplyButton) {
            // The non-reply list receives only the messageID.
            ViewNonReplyFragment fragment = new ViewNonReplyFragment();
            Bundle args = new Bundle();
            args.putInt("messageID", message.messageID);
            fragment.setArguments(args);
            pushFragment(fragment);
        } else if (id == R.id.readButton) {
            // Follows the same password rules as the reply path but sends no answers or userReply
            // flag. It always posts to the plain reply endpoint and shows the standard success
            // text.
            final UIHelpers.ConfirmPasswordInterface read_confirm = new UIHelpers.ConfirmPasswordInterface() {
                @Override
                public void run() {
                    confirm(null);
                }

                @Override
                public void confirm(EditText input) {
                    showProgress(false);
                    WeakHashMap<String, String> postParam = new WeakHashMap<>();
                    postParam.put("statusID", Integer.toString(message.statusID));
                    postParam.put("messageID", Integer.toString(message.messageID));
                    postParam.put("userID", Integer.toString(currentUser.userID));
                    // This is null when validation is off. The else-if below tests validation
                    // first, so equals is never called on the null value.
                    String prefPassword = (messageSettings.enablePasswordValidation) ? preferences.getString("messagePassword", "") : null;
                    if (input != null) {
                        postParam.put("password", APIHelper.encodePassword(input.getText().toString()));
                        // Hides the keyboard through InputMethodManager directly instead of
                        // UIHelpers.hideKeyboard.
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                    } else if (messageSettings.enablePasswordValidation && !prefPassword.equals("")) {
                        postParam.put("password", prefPassword);
                    }
                    APIHttpClient.post("/api/replyMessage", postParam, new APIHttpClient.FutureCallback() {
                        public void onGetData(int statusCode, final Object object) {
                            JsonObject response = (JsonObject) object;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    hideProgress();
                                }
                            });
                            if(statusCode != 200) {
                                tracker.send(new HitBuilders.EventBuilder().set("&ec", "Message").set("&ea", "ReplyResult").setValue(0L).build());
                                UIHelpers.showMessageDialog(getActivity(), R.string.network_error_title, R.string.network_error_message, null);
                            } else if(response.get("success").getAsBoolean()) {
                                tracker.send(new HitBuilders.EventBuilder().set("&ec", "Message").set("&ea", "ReplyResult").setValue(1L).build());
                                UIHelpers.showMessageDialog(getActivity(), R.string.message_reply_success_title, R.string.message_reply_success_message, new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        onReplySubmitted();
                                    }
                                });
                            } else {
                                tracker.send(new HitBuilders.EventBuilder().set("&ec", "Message").set("&ea", "ReplyResult").setValue(0L).build());
                                UIHelpers.showMessageDialog(getActivity(), R.string.message_reply_error_title, R.string.message_reply_error_message, null);
                            }
                        }

                        public void onException(int statusCode, Exception exception) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    hideProgress();
                                }
                            });
                            if(exception != null) {
                                if (statusCode == 403) {
                                    UIHelpers.showMessageDialog(getActivity(), R.string.message_reply_error_title, R.string.message_reply_error_message, null);
                                } else if (statusCode == 400) {
                                    UIHelpers.showMessageDialog(getActivity(), R.string.message_reply_missing_answer_title, R.string.message_reply_missing_answer_message, null);
                                } else {
                                    UIHelpers.showMessageDialog(getActivity(), R.string.network_error_title, R.string.network_error_message, null);
                                }
                                exception.printStackTrace();
                            }
                            tracker.send(new HitBuilders.EventBuilder().set("&ec", "Message").set("&ea", "Reply").setValue(0L).build());
                        }
                    });
                }
            };
            // When both the app setting and the user require confirmation, a stored password with
            // validation on allows a plain confirm dialog whose run path sends that stored value.
            // Otherwise the user is asked for a password. Without the requirement, a plain confirm
            // dialog is used.
            if(appSettings.replyMessageConfirm && currentUser.isReplyConfirm()) {
                String prefPassword = preferences.getString("messagePassword", "");
                if (messageSettings.enablePasswordValidation && !prefPassword.equals("")) {
                    UIHelpers.showConfirmDialog(getActivity(), R.string.message_detail_confirm_title, R.string.message_detail_confirm_message, read_confirm);
                } else {
                    UIHelpers.showPasswordConfirmDialog(getActivity(), R.string.message_detail_confirm_title, R.string.message_detail_password_confirm_message, read_confirm);
                }
            } else {
                UIHelpers.showConfirmDialog(getActivity(), R.string.message_detail_confirm_title, R.string.message_detail_confirm_message, read_confirm);
            }
        }
    }

    @Override
    public void displayMessage() {
        // Any message not flagged isFlexibleReply is replaced by MessageDetailFragment with the
        // same arguments.
        if(message.isFlexibleReply) {
            showMessageBody();
            if (message.hasReplyFields()) {
                // The result buttons appear at once, while the questions are still loading.
                loadQuestions(0);
                showResultButtons();
            } else {
                showResultButtons();
                // The read button is only set up for users allowed to reply when the message is a
                // simple-reply message; otherwise it keeps its layout state.
                if (currentUser.canReplyMessage(message.messageTypeID) && message.isSimpleReply) {
                    if (message.expiryDate != null && !message.expiryDate.isEmpty()) {
                        readExpiryDateView.setVisibility(View.VISIBLE);
                        readExpiryDateView.setText(getString(R.string.message_expiry_date) + " " + message.getExpiryDate(getString(R.string.expiry_date_format)));
                    } else {
                        readExpiryDateView.setVisibility(View.GONE);
                    }
                    // There are three states. Not replied and expired gives a disabled grey
                    // "expired" button. Already replied gives the "replied" text dimmed with no
                    // listener. Every other case gives an enabled button named by messageSettings
                    // that posts through onClick.
                    if(!message.hasSimpleReplied() && message.isActualExpired()) {
                        readButton.setText(R.string.message_expired);
                        readButton.setBackgroundColor(0xffe1e1e1);
                        readButton.setVisibility(View.VISIBLE);
                        readButton.setEnabled(false);
                        readButton.setOnClickListener(null);
                    } else {
                        readButton.setEnabled(true);
                        readButton.setVisibility(View.VISIBLE);
                        // This label is overwritten just below when a reply already exists.
                        readButton.setText(messageSettings.getSimpleReplyName());
                        if(!message.hasSimpleReplied()) {
                            readButton.setOnClickListener(this);
                        } else {
                            readButton.setText(R.string.message_item_replied);
                            readButton.setAlpha(0.3f);
                            readButton.setOnClickListener(null);
                        }
                    }
                }
            }
        } else {
            MessageDetailFragment fragment = new MessageDetailFragment();
            fragment.setArguments(getArguments());
            switchFragment(fragment);
        }
    }

    @Override
    public void showPasswordInputDialog() {
        UIHelpers.MessageListTabInputPasswordInterface inputCallback = new UIHelpers.MessageListTabInputPasswordInterface() {
            @Override
            public void run() {

            }

            @Override
            public void onCancel(Dialog dialog) {
                dialog.dismiss();
                Fragment fragment = new MainFragment();
                switchFragment(fragment);
            }

            @Override
            public void onVerified(JsonElement result) {

            }
        };
        UIHelpers.showMessageListTabPasswordInputDialog(getActivity(), inputCallback);
    }

    public void showResultButtons() {
        // One permission check governs both buttons; when it fails, both keep whatever visibility
        // the layout gives them.
        if (currentUser.canViewStatus(message.messageTypeID)) {
            viewResultButton.setVisibility(View.VISIBLE);
            viewResultButton.setOnClickListener(this);
            viewNonReplyButton.setOnClickListener(this);
            viewNonReplyButton.setVisibility(View.VISIBLE);
        }
    }
}
