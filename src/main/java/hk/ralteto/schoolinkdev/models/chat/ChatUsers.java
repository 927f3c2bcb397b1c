/*
 * Stores the users one can chat with as database rows. Each server list replaces them all.
 */
package hk.ralteto.schoolinkdev.models.chat;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.google.gson.JsonArray;

import hk.ralteto.schoolinkdev.network.APIHttpClient;

/** A user one can chat with. */
@Table(name = "ChatUsers")
public class ChatUsers extends Model {
    @Column public int userID;
    @Column public String name;

    /** Replaces all stored chat users. */
    public static void handleJSONArray(JsonArray array) {
        // All rows are deleted first, so users missing from the array are removed.
        new Delete().from(ChatUsers.class).execute();
        for (int i = 0; i < array.size(); i++) {
            APIHttpClient.parseObject(array.get(i), ChatUsers.class).save();
        }
    }
}
