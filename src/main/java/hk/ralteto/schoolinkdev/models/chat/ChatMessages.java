/*
 * Stores chat messages per app user, keyed by messageID and userID, and adds or updates them
 * without ever deleting the older ones. getLastUpdateTime gives the newest stored time across all
 * users.
 */
package hk.ralteto.schoolinkdev.models.chat;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

/**
 * A chat message from the server, stored for the app user it was fetched for (userID); senderID
 * is its author. updateTime is "yyyy-MM-dd HH:mm:ss".
 */
@Table(name = "ChatMessages")
public class ChatMessages extends Model {
    @Column public int messageID;
    @Column public int groupID;
    @Column public int userID;
    @Column public int senderID;
    @Column public String content;
    @Column public String updateTime;

    /** The latest stored updateTime, or "" when nothing is stored. */
    public static String getLastUpdateTime() {
        // Text ordering works for this fixed-width format: "2021-03-04 10:00:00" sorts after
        // "2021-03-04 09:59:59". All users' rows are searched together.
        ChatMessages last = new Select().from(ChatMessages.class).where("updateTime IS NOT NULL").orderBy("updateTime DESC").executeSingle();
        return last != null ? last.updateTime : "";
    }

    /**
     * Messages absent from the array stay stored; nothing is pruned here.
     */
    public static void handleJSONArray(AppUser user, JsonArray array) {
        for (int i = 0; i < array.size(); i++) {
            createOrUpdateMessage(user, array.get(i).getAsJsonObject());
        }
    }

    /** Stores the message for the user, replacing the row held for the same message and user. */
    public static ChatMessages createOrUpdateMessage(AppUser user, JsonObject json) {
        ChatMessages message = APIHttpClient.parseObject(json, ChatMessages.class);
        // A null user stores the message under userID 0.
        message.userID = user != null ? user.userID : 0;
        // Only the row for this message and this user is replaced, so the same message can be
        // stored once for each user.
        new Delete().from(ChatMessages.class).where("messageID = ? AND userID = ?", message.messageID, message.userID).execute();
        message.save();
        return message;
    }
}
