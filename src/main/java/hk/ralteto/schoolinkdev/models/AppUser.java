/*
 * Stores the device's users as database rows and answers permission checks for them. Exactly one
 * row is meant to be the default, logged-in user. createOrUpdateUser keeps one row per userID and
 * demotes the other defaults when a new default arrives. The permission methods look up the user's
 * AppUserTypes row for its type and customer on every call, and each answers false when that row
 * is missing.
 */
package hk.ralteto.schoolinkdev.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.List;

/**
 * A user stored on this device: the logged-in (default) user and the users related to it. What a
 * user may do comes from its AppUserTypes row.
 */
@Table(name = "AppUser")
public class AppUser extends Model {
    @Column public int userID;
    @Column public int customerID;
    @Column public int userTypeID;
    @Column public String name;
    @Column public boolean isGuest;
    @Column public boolean isDefault;

    /** Stores the user, replacing the row held for its userID. A new default user demotes the others. */
    public static AppUser createOrUpdateUser(JsonObject json, boolean isDefault) {
        AppUser user = APIHttpClient.parseObject(json, AppUser.class);
        AppUser stored = findUser(user.userID);
        // A user already stored as default stays default when it arrives again among the related
        // users. For example, if user 5 is the default and appears in the related array, it is
        // stored with isDefault still true.
        user.isDefault = isDefault || (stored != null && stored.isDefault);
        if (isDefault) {
            // All current defaults are demoted before the save, so at most one default row stays.
            // The loop may demote the row for this same userID, but that row is deleted next
            // anyway.
            for (AppUser other : new Select().from(AppUser.class).where("isDefault = ?", true).<AppUser>execute()) {
                other.isDefault = false;
                other.save();
            }
        }
        // Deleting and saving again, instead of updating, leaves one row per userID. The new row
        // gets a new Id, which moves it to the end of the Id order.
        new Delete().from(AppUser.class).where("userID = ?", user.userID).execute();
        user.save();
        return user;
    }

    public static AppUser updateDefaultUser(JsonObject json) {
        return createOrUpdateUser(json, true);
    }

    /** Replaces the related (non-default) users. */
    public static void handleJSONArray(JsonArray array) {
        // The related rows are removed first, so users missing from the new array disappear while
        // the default user's row stays.
        new Delete().from(AppUser.class).where("isDefault = ?", false).execute();
        for (int i = 0; i < array.size(); i++) {
            createOrUpdateUser(array.get(i).getAsJsonObject(), false);
        }
    }

    public static AppUser getDefaultUser() {
        return new Select().from(AppUser.class).where("isDefault = ?", true).executeSingle();
    }

    /** The default user first, then the related users. */
    public static List<AppUser> getAllUsers() {
        // Sorting isDefault descending puts the true row before the false rows; ties fall back to
        // the order they were saved in.
        return new Select().from(AppUser.class).orderBy("isDefault DESC, Id ASC").execute();
    }

    /** A new, modifiable list on each call. */
    public static List<AppUser> getRelatedUsers() {
        return new Select().from(AppUser.class).where("isDefault = ?", false).orderBy("Id ASC").execute();
    }

    public static AppUser findUser(int userID) {
        return new Select().from(AppUser.class).where("userID = ?", userID).executeSingle();
    }

    public static void deleteAll() {
        new Delete().from(AppUser.class).execute();
    }

    public String getName() {
        return name;
    }

    /**
     * The row is fetched again on every call. null means no type row exists for this userTypeID
     * and customerID.
     */
    private AppUserTypes userType() {
        return AppUserTypes.find(userTypeID, customerID);
    }

    public boolean hideUserTab() {
        AppUserTypes type = userType();
        return type != null && type.hideUserTab;
    }

    public boolean canChangePassword() {
        AppUserTypes type = userType();
        return type != null && type.allowChangePassword;
    }

    public boolean canMakePayment() {
        AppUserTypes type = userType();
        return type != null && type.canMakePayment;
    }

    public boolean isReplyConfirm() {
        AppUserTypes type = userType();
        return type != null && type.replyConfirm;
    }

    public boolean canReplyMessage(int messageTypeID) {
        AppUserTypes type = userType();
        // For example, replyMessageTypeIDs "1, 3" allows type 3, while a null list allows nothing.
        return type != null && AppUserTypes.listContains(type.replyMessageTypeIDs, messageTypeID);
    }

    public boolean canViewStatus(int messageTypeID) {
        AppUserTypes type = userType();
        return type != null && AppUserTypes.listContains(type.viewStatusMessageTypeIDs, messageTypeID);
    }
}
