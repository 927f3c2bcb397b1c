/*
 * Stores the policies each user must accept, one set of rows per userID. The server list for a
 * user replaces only that user's rows.
 */
package hk.ralteto.schoolinkdev.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.JsonArray;

import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.List;

/** A policy (HTML) that a user is asked to accept. */
@Table(name = "AppPolicy")
public class AppPolicy extends Model {
    @Column public int policyID;
    @Column public int userID;
    @Column public String content;

    public String getContent() {
        return content;
    }

    /** Replaces the policies stored for the user. */
    public static void handleMultiplePolicies(JsonArray array, int userID) {
        // Only this user's rows are deleted; the policies stored for other users stay.
        new Delete().from(AppPolicy.class).where("userID = ?", userID).execute();
        for (int i = 0; i < array.size(); i++) {
            AppPolicy policy = APIHttpClient.parseObject(array.get(i), AppPolicy.class);
            // userID always comes from the argument and overrides any userID in the JSON.
            policy.userID = userID;
            policy.save();
        }
    }

    public static List<AppPolicy> findPolicies(int userID) {
        // Ascending Id returns the policies in the order of the array they were saved from.
        return new Select().from(AppPolicy.class).where("userID = ?", userID).orderBy("Id ASC").execute();
    }
}
