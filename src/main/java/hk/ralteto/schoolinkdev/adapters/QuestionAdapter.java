/*
 * Builds the answer widgets for message questions and collects the answers in replyValues, keyed
 * by question number. The constructor seeds every number from the earlier replies, which it
 * matches by questionID, and each widget's listener writes straight back into that map, so callers
 * read replyValues when submitting. questionIDs turns the numbers back into IDs. Rows are built
 * fresh on every getView call, so the map is the only state that survives a redraw.
 */
package hk.ralteto.schoolinkdev.adapters;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.linearlistview.LinearListView;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.models.message.MessageQuestions;
import hk.ralteto.schoolinkdev.models.message.MessageReplies;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * One row per question: radio buttons, check boxes (answers joined with "--;;--") or a text field.
 * replyValues holds the answer of each question number ("" when unanswered), starting from the
 * earlier replies. Payment options are offered only to users who can pay. Rows are enabled as the
 * list view is.
 */
public class QuestionAdapter extends BaseAdapter {
    /**
     * Must not appear inside any option's text, because multiple-choice answers are split on it.
     */
    public static final String SEPARATOR = "--;;--";
    public final Context context;
    public final LinearListView listView;
    public final ArrayList<MessageQuestions> questions;
    public final boolean canMakePayment;
    public HashMap<Integer, String> replyValues = new HashMap<>();
    /**
     * Maps each questionNumber back to its questionID, since replyValues uses numbers as keys.
     */
    public HashMap<Integer, Integer> questionIDs = new HashMap<>();

    public QuestionAdapter(Context context, LinearListView listView, ArrayList<MessageQuestions> questions, ArrayList<MessageReplies> replies, boolean canMakePayment) {
        this.context = context;
        this.listView = listView;
        this.questions = questions;
        this.canMakePayment = canMakePayment;
        for (MessageQuestions question : questions) {
            questionIDs.put(question.questionNumber, question.questionID);
            String value = "";
            for (MessageReplies reply : replies) {
                // When several replies match one question, the last non-null one wins; a null
                // replyValue leaves the earlier value, or "".
                if (reply.questionID == question.questionID && reply.replyValue != null) {
                    value = reply.replyValue;
                }
            }
            // Every question gets an entry, so a row starts from "" rather than null unless
            // setReplyValues stores null.
            replyValues.put(question.questionNumber, value);
        }
    }

    public void setReplyValues(HashMap<Integer, String> values) {
        // Overwrites only the given numbers and keeps the other answers; widgets already on screen
        // change only when their rows are built again.
        replyValues.putAll(values);
    }

    @Override
    public int getCount() {
        return questions.size();
    }

    @Override
    public Object getItem(int position) {
        return questions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final MessageQuestions question = questions.get(position);
        final int number = question.questionNumber;
        // convertView is never reused, so every call rebuilds the widgets from replyValues.
        View row = LayoutInflater.from(context).inflate(R.layout.row_question, parent, false);
        ((TextView) row.findViewById(R.id.questionTitle)).setText(number + ". " + question.questionTitle);
        LinearLayout answers = row.findViewById(R.id.answerContainer);
        // Read for each row, so a change to the list view's enabled state shows once rows are
        // rebuilt.
        boolean enabled = listView.isEnabled();
        String current = replyValues.get(number);
        List<String> options = new ArrayList<>();
        for (String option : question.getOptions()) {
            // Payment options are hidden from users who cannot pay. An earlier answer naming one
            // then shows unchecked but stays in replyValues: with "A--;;--Pay" stored and Pay
            // hidden, checking B stores "A--;;--B".
            if (canMakePayment || !question.hasPaymentItem(option)) {
                options.add(option);
            }
        }
        if (question.getQuestionType() == MessageQuestions.QuestionType.singleChoice) {
            RadioGroup group = new RadioGroup(context);
            for (final String option : options) {
                RadioButton button = new RadioButton(context);
                button.setText(option);
                button.setEnabled(enabled);
                // The button joins the group before it is checked, so the group's one-choice rule
                // covers it.
                group.addView(button);
                button.setChecked(option.equals(current));
                // Attached after setChecked, so restoring the stored answer does not write it
                // back; only the newly checked button writes, and the false event from the one it
                // replaces is ignored.
                button.setOnCheckedChangeListener((view, checked) -> {
                    if (checked) {
                        replyValues.put(number, option);
                    }
                });
            }
            answers.addView(group);
        } else if (question.getQuestionType() == MessageQuestions.QuestionType.multipleChoice) {
            final List<CheckBox> boxes = new ArrayList<>();
            // null counts as no answer; splitting "" gives an empty array, so no box starts
            // checked.
            List<String> chosen = java.util.Arrays.asList(TextUtils.split(current == null ? "" : current, SEPARATOR));
            for (String option : options) {
                CheckBox box = new CheckBox(context);
                box.setText(option);
                box.setEnabled(enabled);
                box.setChecked(chosen.contains(option));
                // Attached after setChecked so restoring fires nothing; any change rebuilds the
                // whole answer from all boxes in display order, so with options A, B, C, checking
                // B and then A stores "A--;;--B".
                box.setOnCheckedChangeListener((view, checked) -> {
                    List<String> values = new ArrayList<>();
                    for (CheckBox b : boxes) {
                        if (b.isChecked()) {
                            values.add(b.getText().toString());
                        }
                    }
                    replyValues.put(number, TextUtils.join(SEPARATOR, values));
                });
                // boxes fills as the loop runs; the listeners read it only on a click, by which
                // time it holds every box.
                boxes.add(box);
                answers.addView(box);
            }
        } else {
            EditText input = new EditText(context);
            // The stored text is set before the watcher is added, so loading it does not fire
            // afterTextChanged.
            input.setText(current);
            input.setEnabled(enabled);
            input.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Each edit stores the full text, which is "" once the field is cleared.
                    replyValues.put(number, s.toString());
                }
            });
            answers.addView(input);
        }
        return row;
    }
}
