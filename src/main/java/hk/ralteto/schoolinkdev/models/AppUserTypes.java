/*
 * Stores the permissions of each user type within each customer, keyed by userTypeID and
 * customerID. Server arrays replace the rows of the customers they name. listContains checks a
 * comma-joined ID string, and AppUser uses it for its per-message-type permissions.
 */
package hk.ralteto.schoolinkdev.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.JsonArray;

import hk.ralteto.schoolinkdev.SchooLinkApplication;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.Arrays;

/**
 * What the users of one type in one customer may do. Message type lists are comma-joined IDs.
 */
@Table(name = "AppUserTypes")
public class AppUserTypes extends Model {
    @Column public int userTypeID;
    @Column public int customerID;
    @Column public boolean hideUserTab;
    @Column public boolean allowChangePassword;
    @Column public boolean canMakePayment;
    @Column public boolean replyConfirm;
    @Column public String replyMessageTypeIDs;
    @Column public String viewStatusMessageTypeIDs;

    /** Replaces the stored types of every customer named in the array. */
    public static void handleJSONArray(SchooLinkApplication application, JsonArray array) {
        // Two passes are needed. Every named customer is cleared first, so rows saved from the
        // same array are not wiped by a later delete. In a single pass, with entries for customer
        // 1 types 2 and 3, the second delete would remove the first entry's new row. Customers not
        // in the array keep their rows.
        for (int i = 0; i < array.size(); i++) {
            int customerID = array.get(i).getAsJsonObject().get("customerID").getAsInt();
            new Delete().from(AppUserTypes.class).where("customerID = ?", customerID).execute();
        }
        for (int i = 0; i < array.size(); i++) {
            APIHttpClient.parseObject(array.get(i), AppUserTypes.class).save();
        }
    }

    public static AppUserTypes find(int userTypeID, int customerID) {
        return new Select().from(AppUserTypes.class).where("userTypeID = ? AND customerID = ?", userTypeID, customerID).executeSingle();
    }

    /** Whether the comma-joined list holds the ID. */
    static boolean listContains(String ids, int id) {
        // Spaces are removed, the list is split on commas, and each part is compared as exact
        // text. So "1, 12" holds 12 but not 2, "01" does not match 1, and an empty string matches
        // nothing.
        return ids != null && Arrays.asList(ids.replace(" ", "").split(",")).contains(Integer.toString(id));
    }
}
