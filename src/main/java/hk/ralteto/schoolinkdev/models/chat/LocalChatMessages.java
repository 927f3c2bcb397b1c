/*
 * Stores outgoing chat messages in an ActiveAndroid table as a group, a text and a numeric
 * delivery status, and resetAllPending moves every pending row to failed.
 */
package hk.ralteto.schoolinkdev.models.chat;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

/** A chat message written on this device and not yet confirmed by the server. */
@Table(name = "LocalChatMessages")
public class LocalChatMessages extends Model {
    @Column public int groupID;
    @Column public String content;
    /** 0 pending, 1 sent, 2 failed. */
    @Column public int deliveryStatus;

    /** Marks every message still pending as failed. */
    public static void resetAllPending() {
        // Each matching row is changed and saved on its own, so a row at 0 ends at 2 and rows
        // already at 1 or 2 are left alone.
        for (LocalChatMessages message : new Select().from(LocalChatMessages.class).where("deliveryStatus = ?", 0).<LocalChatMessages>execute()) {
            message.deliveryStatus = 2;
            message.save();
        }
    }
}
