/*
 * A plain Serializable holder that ties a reply value to a status and a question by their IDs.
 */
package hk.ralteto.schoolinkdev.models.message;

import java.io.Serializable;

/** A stored answer to one question of a message, for one status (read from the server). */
public class MessageReplies implements Serializable {
    public int replyID;
    public int statusID;
    public int questionID;
    public String replyValue;
}
