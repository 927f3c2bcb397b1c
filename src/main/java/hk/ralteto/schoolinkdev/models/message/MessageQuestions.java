/*
 * Holds one question of a message as plain Serializable fields and turns its text fields into
 * usable values: the type becomes an enum, and the options become an array split on the separator.
 */
package hk.ralteto.schoolinkdev.models.message;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A question of a flexible message (read from the server, not stored). options and paymentItems
 * are joined with "--;;--"; a chosen option that is a payment item makes the reply a payment.
 */
public class MessageQuestions implements Serializable {
    public enum QuestionType {
        singleChoice, multipleChoice, text
    }

    private static final String SEPARATOR = "--;;--";

    public int questionID;
    public int messageID;
    public int questionNumber;
    public String questionTitle;
    public String questionType;
    public String options;
    public String paymentItems;

    public QuestionType getQuestionType() {
        // A null type means free text, and any other unknown name makes valueOf throw
        // IllegalArgumentException.
        return questionType == null ? QuestionType.text : QuestionType.valueOf(questionType);
    }

    public String[] getOptions() {
        // For example "Yes--;;--No" gives {"Yes", "No"}, while null or empty text gives an empty
        // array.
        return options == null || options.isEmpty() ? new String[0] : options.split(SEPARATOR);
    }

    public boolean hasPaymentItem(String option) {
        // The option must exactly match one split entry; null paymentItems means no option is a
        // payment.
        return paymentItems != null && Arrays.asList(paymentItems.split(SEPARATOR)).contains(option);
    }
}
