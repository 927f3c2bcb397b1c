/*
 * Keeps the server's list of message types in an ActiveAndroid table: handleJsonArray swaps the
 * whole table for the reply, and getAllMessageTypes reads it back.
 */
package hk.ralteto.schoolinkdev.models.message;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.JsonArray;

import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.List;

@Table(name = "MessageTypes")
public class MessageTypes extends Model {
    @Column public int messageTypeID;
    @Column public String name;

    /** Replaces all stored types. */
    public static void handleJsonArray(JsonArray array) {
        // Clearing the table first means types the server dropped disappear locally too.
        new Delete().from(MessageTypes.class).execute();
        for (int i = 0; i < array.size(); i++) {
            APIHttpClient.parseObject(array.get(i), MessageTypes.class).save();
        }
    }

    public static List<MessageTypes> getAllMessageTypes() {
        // The list is ordered by the local row Id, which grows as rows are saved, so it keeps the
        // order of the last reply.
        return new Select().from(MessageTypes.class).orderBy("Id ASC").execute();
    }
}
