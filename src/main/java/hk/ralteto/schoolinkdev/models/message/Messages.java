/*
 * Stores received messages per user and answers queries about them. handleSingleMessage turns one
 * message and its status list into one row per user, replacing any earlier row for that pair;
 * findAll, the two find methods and the getters then read those rows. The expiry is kept as text
 * and parsed on demand, so a value that cannot be read is shown unchanged and never counts as
 * expired.
 */
package hk.ralteto.schoolinkdev.models.message;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

/**
 * A message as one user received it: one row per (messageID, userID), with that user's status.
 * Dates are "yyyy-MM-dd HH:mm:ss".
 */
@Table(name = "Messages")
public class Messages extends Model {
    @Column public int messageID;
    @Column public int userID;
    @Column public int messageTypeID;
    @Column public int statusID;
    @Column public String title;
    @Column public String content;
    @Column public String senderName;
    @Column public String createDate;
    @Column public String expiryDate;
    @Column public boolean modifyBeforeDeadline;
    @Column public boolean isFlexibleReply;
    @Column public boolean isSimpleReply;
    @Column public int replyFieldCount;
    @Column public boolean userReplied;
    @Column public boolean simpleReplied;

    /** Stores the message once for each status entry (one per user), replacing earlier rows. */
    public static void handleSingleMessage(JsonObject message, JsonArray messageStatus, JsonObject sender) throws JSONException {
        // Missing pieces are reported as JSONException rather than as a Gson or null-pointer
        // error.
        if (message == null || !message.has("messageID") || messageStatus == null) {
            throw new JSONException("message or messageStatus missing");
        }
        for (int i = 0; i < messageStatus.size(); i++) {
            JsonObject status = messageStatus.get(i).getAsJsonObject();
            if (!status.has("statusID") || !status.has("userID")) {
                throw new JSONException("statusID or userID missing");
            }
            // The message JSON is parsed again for each status, so every user gets a separate row
            // object; for example, statuses for users 101 and 102 yield two rows with the same
            // messageID.
            Messages row = APIHttpClient.parseObject(message, Messages.class);
            row.statusID = status.get("statusID").getAsInt();
            row.userID = status.get("userID").getAsInt();
            // Absent reply flags read as false.
            row.userReplied = status.has("userReplied") && status.get("userReplied").getAsBoolean();
            row.simpleReplied = status.has("simpleReplied") && status.get("simpleReplied").getAsBoolean();
            // A null sender, or one without a name, leaves senderName null.
            row.senderName = sender != null && sender.has("name") ? sender.get("name").getAsString() : null;
            // Deleting the same (messageID, userID) pair first keeps one row per pair when a
            // message arrives again.
            new Delete().from(Messages.class).where("messageID = ? AND userID = ?", row.messageID, row.userID).execute();
            row.save();
        }
    }

    /** The messages of the stored users, newest first. */
    public static List<Messages> findAll() {
        List<AppUser> users = AppUser.getAllUsers();
        // With no users the method returns at once and runs no query.
        if (users.isEmpty()) {
            return new ArrayList<>();
        }
        // Builds one placeholder per user: two users give "userID IN (?,?)" with the values {101,
        // 102}, so the IDs are bound rather than written into the SQL.
        StringBuilder in = new StringBuilder();
        Object[] ids = new Object[users.size()];
        for (int i = 0; i < ids.length; i++) {
            in.append(i == 0 ? "?" : ",?");
            ids[i] = users.get(i).userID;
        }
        // The fixed-width date text sorts the same way as time, so createDate DESC puts the newest
        // first; Id DESC breaks ties in favour of the later-saved row.
        return new Select().from(Messages.class).where("userID IN (" + in + ")", ids).orderBy("createDate DESC, Id DESC").execute();
    }

    public static Messages find(int messageID, int userID) {
        // Null when this user has no row for the message.
        return new Select().from(Messages.class).where("messageID = ? AND userID = ?", messageID, userID).executeSingle();
    }

    /** Any stored row of the message. */
    public static Messages find(int messageID) {
        return new Select().from(Messages.class).where("messageID = ?", messageID).executeSingle();
    }

    /**
     * Parses with Locale.US so the numeric pattern reads the same in any device language; a new
     * SimpleDateFormat on each call avoids sharing that non-thread-safe class. Null, empty or
     * unparsable text gives null.
     */
    private Date parsedExpiryDate() {
        try {
            return expiryDate == null || expiryDate.isEmpty() ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(expiryDate);
        } catch (ParseException e) {
            return null;
        }
    }

    /** The expiry date in the given SimpleDateFormat pattern; the stored text when it cannot be read. */
    public String getExpiryDate(String format) {
        Date date = parsedExpiryDate();
        // Reads the date in the stored pattern but writes it with the device locale, so month or
        // day names in the caller's pattern come out in the user's language.
        return date == null ? expiryDate : new SimpleDateFormat(format, Locale.getDefault()).format(date);
    }

    public boolean isActualExpired() {
        Date date = parsedExpiryDate();
        // A missing or unreadable expiry is never expired; otherwise the date is compared with the
        // current time.
        return date != null && date.before(new Date());
    }

    public boolean hasUserReplies() {
        return userReplied;
    }

    public boolean hasSimpleReplied() {
        return simpleReplied;
    }

    public boolean isEditable() {
        return modifyBeforeDeadline;
    }

    /**
     * True for one or more reply fields; zero or a negative count means there are none.
     */
    public boolean hasReplyFields() {
        return replyFieldCount > 0;
    }
}
