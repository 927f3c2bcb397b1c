/*
 * Stores each school's settings as a CustomerInfo row, updating the stored row when the same
 * customerID arrives again. A chosen default customer is remembered by ID in the shared
 * preferences, and lookups fall back to the oldest stored row. The parentID links let
 * getCustomerList build a school's family, and UIHelpers reads the top bar colours from the
 * default customer.
 */
package hk.ralteto.schoolinkdev.models;

import android.content.Context;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.helpers.PreferenceHelper;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * A school (customer) and its app settings. A parent customer has parentID 0; its sub customers
 * carry its customerID as parentID.
 */
@Table(name = "CustomerInfo")
public class CustomerInfo extends Model implements Serializable {
    @Column public int customerID;
    @Column public int parentID;
    @Column public String name;
    @Column public String appName;
    @Column public String customerLogo;
    @Column public boolean showRalteToLogo;
    @Column public boolean showAboutButtonInApp;
    @Column public String loginPageColor;
    @Column public int loginPageType;
    @Column public boolean allowResetPassword;
    @Column public boolean allowForgetPassword;
    @Column public boolean allowGuestLogin;
    @Column public boolean skipLoginPage;
    @Column public boolean allowGoogleLogin;
    @Column public boolean changePasswordOnLogin;
    @Column public boolean allowChangePassword;
    @Column public boolean androidPopupFeature;
    @Column public boolean showAppPolicy;
    @Column public boolean sendMessageModule;
    @Column public String topBarColor;
    @Column public String topBarTextColor;
    @Column public boolean enablePasswordValidation;
    @Column public boolean replyMessageConfirm;
    @Column public String simpleReplyName;

    public String getName() {
        return name;
    }

    public String getAppName() {
        return appName;
    }

    public String getSimpleReplyName() {
        return simpleReplyName;
    }

    public boolean hasSendMessageModule() {
        return sendMessageModule;
    }

    /** Stores the customer, updating the row already held for its customerID. */
    public static CustomerInfo saveCustomerInfo(JsonObject json, int parentID) throws JSONException {
        // A missing customerID is reported as a JSONException before any parsing is done.
        if (json == null || !json.has("customerID")) {
            throw new JSONException("customerID missing");
        }
        final CustomerInfo stored = find(json.get("customerID").getAsInt());
        // For a stored customer, the InstanceCreator makes Gson fill the stored object itself.
        // Fields in the JSON overwrite it, fields absent from the JSON keep their stored values,
        // and the same row is saved.
        CustomerInfo info = stored == null ? APIHttpClient.parseObject(json, CustomerInfo.class)
                : new GsonBuilder().registerTypeAdapter(CustomerInfo.class, (InstanceCreator<CustomerInfo>) type -> stored).create().fromJson(json, CustomerInfo.class);
        // parentID always comes from the argument and overrides any value in the JSON.
        info.parentID = parentID;
        info.save();
        return info;
    }

    public static CustomerInfo find(int customerID) {
        return new Select().from(CustomerInfo.class).where("customerID = ?", customerID).executeSingle();
    }

    /**
     * Deletes the rows whose parentID matches, leaving the parent's own row. A value of 0 removes
     * every top-level customer.
     */
    public static void clearSubCustomers(int parentID) {
        new Delete().from(CustomerInfo.class).where("parentID = ?", parentID).execute();
    }

    /** The customer chosen last (stored ID), else the first one stored, else null. */
    public static CustomerInfo getDefaultCustomer(Context context) {
        // 0 means no customer was chosen. A stored ID whose row is gone also falls back to the
        // first customer.
        int customerID = PreferenceHelper.getSharedPreferences(context).getInt("defaultCustomerID", 0);
        CustomerInfo info = customerID != 0 ? find(customerID) : null;
        return info != null ? info : getFirstCustomer();
    }

    public static void setDefaultCustomerID(Context context, int customerID) {
        PreferenceHelper.getSharedPreferences(context).edit().putInt("defaultCustomerID", customerID).apply();
    }

    public static CustomerInfo getFirstCustomer() {
        // The lowest Id is the oldest row still stored.
        return new Select().from(CustomerInfo.class).orderBy("Id ASC").executeSingle();
    }

    /** The schools of the customer's family: the sub customers of its parent, or the parent alone. */
    public static List<CustomerInfo> getCustomerList(int customerID) {
        CustomerInfo info = find(customerID);
        if (info == null) {
            return new ArrayList<>();
        }
        // If the customer's parent row is missing, the customer itself serves as the root.
        CustomerInfo parent = info.parentID != 0 ? find(info.parentID) : null;
        CustomerInfo root = parent != null ? parent : info;
        // For example, school 12 with parentID 3, whose parent 3 has sub customers 12 and 13,
        // gives [12, 13]. The parent is not in the list unless it has no sub customers.
        List<CustomerInfo> list = new Select().from(CustomerInfo.class).where("parentID = ?", root.customerID).orderBy("Id ASC").execute();
        if (list.isEmpty()) {
            list.add(root);
        }
        return list;
    }

    /** Keeps only the first customer. */
    public static void clearExtraCustomers() {
        CustomerInfo first = getFirstCustomer();
        if (first != null) {
            // Every row except the lowest Id is deleted. The stored defaultCustomerID is left
            // alone, so getDefaultCustomer falls back to this row if its own row was deleted.
            new Delete().from(CustomerInfo.class).where("Id != ?", first.getId()).execute();
        }
    }
}
