/*
 * Stores the chat groups as database rows. Each server list replaces them all.
 */
package hk.ralteto.schoolinkdev.models.chat;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.google.gson.JsonArray;

import hk.ralteto.schoolinkdev.network.APIHttpClient;

@Table(name = "ChatGroups")
public class ChatGroups extends Model {
    @Column public int groupID;
    @Column public String name;

    /** Replaces all stored groups. */
    public static void handleJSONArray(JsonArray array) {
        // All rows are deleted first, so groups missing from the array are removed.
        new Delete().from(ChatGroups.class).execute();
        for (int i = 0; i < array.size(); i++) {
            APIHttpClient.parseObject(array.get(i), ChatGroups.class).save();
        }
    }
}
