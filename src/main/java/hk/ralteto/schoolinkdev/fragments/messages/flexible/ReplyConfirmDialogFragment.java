/*
 * Builds the reply confirmation dialog. The questions come from the serializable questions
 * argument and the answers from the replyArray JSON text. The summary follows the questions' order
 * and adds every answer whose questionID matches. The statusID argument picks the stored message
 * and so the replying user, whose setting together with the school's decides whether a password
 * field is added.
 */
package hk.ralteto.schoolinkdev.fragments.messages.flexible;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.activeandroid.query.Select;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.adapters.QuestionAdapter;
import hk.ralteto.schoolinkdev.helpers.PreferenceHelper;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.CustomerInfo;
import hk.ralteto.schoolinkdev.models.message.MessageQuestions;
import hk.ralteto.schoolinkdev.models.message.Messages;

import java.util.ArrayList;

/**
 * Shows the answers (argument replyArray) against their questions before sending. When the school
 * and the user ask for a reply confirmation and no message password is kept, the password is asked
 * for and handed to confirmCallback.confirm; otherwise confirming runs confirmCallback.
 */
public class ReplyConfirmDialogFragment extends DialogFragment {
    /**
     * Must be set by the caller before OK is pressed; it is not kept in the arguments, so a dialog
     * recreated by the system has it unset.
     */
    public UIHelpers.ConfirmPasswordInterface confirmCallback;

    @Override
    @SuppressWarnings("unchecked")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ArrayList<MessageQuestions> questions = (ArrayList<MessageQuestions>) getArguments().getSerializable("questions");
        JsonArray answers = JsonParser.parseString(getArguments().getString("replyArray")).getAsJsonArray();
        StringBuilder text = new StringBuilder();
        for (MessageQuestions question : questions) {
            // Every answer is scanned for each question, so a question with two answers gets two
            // lines, and an answer whose questionID matches no question is left out.
            for (int i = 0; i < answers.size(); i++) {
                JsonObject answer = answers.get(i).getAsJsonObject();
                if (answer.get("questionID").getAsInt() == question.questionID) {
                    // Values joined with QuestionAdapter.SEPARATOR are shown comma-separated: two
                    // choices A and B joined by it become "A, B".
                    text.append(question.questionTitle).append(": ").append(answer.get("replyValue").getAsString().replace(QuestionAdapter.SEPARATOR, ", ")).append('\n');
                }
            }
        }
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView summary = new TextView(getActivity());
        // trim drops the newline that follows the last answer line.
        summary.setText(text.toString().trim());
        layout.addView(summary);
        CustomerInfo customer = CustomerInfo.getDefaultCustomer(getActivity());
        // The user who replies: the one the message status (argument statusID) belongs to.
        Messages message = new Select().from(Messages.class).where("statusID = ?", getArguments().getInt("statusID")).executeSingle();
        AppUser user = AppUser.findUser(message.userID);
        // True only when validation is on and a non-empty password is kept; with validation off, a
        // kept password is ignored.
        boolean storedPassword = customer.enablePasswordValidation && !PreferenceHelper.getSharedPreferences(getActivity()).getString("messagePassword", "").isEmpty();
        // Whether this is null is the only thing the OK handler checks, so the three conditions
        // here alone choose between confirm and run.
        final EditText password = customer.replyMessageConfirm && user.isReplyConfirm() && !storedPassword ? new EditText(getActivity()) : null;
        if (password != null) {
            password.setId(R.id.passwordInput);
            password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            layout.addView(password);
        }
        return new AlertDialog.Builder(getActivity()).setTitle(R.string.message_reply_confirm_title).setView(layout)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    if (password != null) {
                        confirmCallback.confirm(password);
                    } else {
                        confirmCallback.run();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null).create();
    }
}
