/*
 * Issues the app's API requests through APIHttpClient and turns each JSON reply into stored model
 * data or a call on a caller's callback. Requests are built either by static methods, which
 * assemble query, map or form parameters, or by reusable handler classes. Each reply is read from
 * an envelope whose "success" flag and "data" member decide which callback method runs.
 * CompletionCallback reports bare success or failure, GetJsonCallback hands back an extracted JSON
 * element or null, and UpdateCallback signals that a stored list changed length. App policies are
 * shown one at a time, each accept opening the next dialog in the list.
 */
package hk.ralteto.schoolinkdev.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.activeandroid.ActiveAndroid;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jaredrummler.android.device.DeviceName;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.SchooLinkApplication;
import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.helpers.PreferenceHelper;
import hk.ralteto.schoolinkdev.helpers.SystemHelper;
import hk.ralteto.schoolinkdev.models.AppMenuItems;
import hk.ralteto.schoolinkdev.models.AppPolicy;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.AppUserTypes;
import hk.ralteto.schoolinkdev.models.CustomerInfo;
import hk.ralteto.schoolinkdev.models.Pages;
import hk.ralteto.schoolinkdev.models.StartupPage;
import hk.ralteto.schoolinkdev.models.course.CourseScheduleMap;
import hk.ralteto.schoolinkdev.models.course.SemesterCalendars;
import hk.ralteto.schoolinkdev.models.message.Messages;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.push.helpers.NotificationHelper;
import hk.ralteto.schoolinkdev.ui.htmldialog.HtmlDialogFragment;
import hk.ralteto.schoolinkdev.ui.htmldialog.HtmlDialogListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.WeakHashMap;

import okhttp3.FormBody;

import org.json.JSONException;

public class AppManager {
    /**
     * Outcome callback without a payload, used by handlers that store reply data themselves and
     * only report whether that worked.
     */
    public interface CompletionCallback {
        void onFailure();

        void onSuccess();
    }

    /**
     * Fired by the refresh handlers when a received list's length differs from the stored list's
     * count.
     */
    public interface UpdateCallback {
        void onUpdated();
    }

    /**
     * Adds no methods. On a 404, AppManager$7 casts its instance to SyncService.UserInfoCallback,
     * so implementations passed there must also be that type.
     */
    public interface GetUserInfoCallback extends CompletionCallback {
    }

    /**
     * Saves the parent customer and all sub customers in one ActiveAndroid transaction, then
     * refreshes notification settings. onFailure is called when a JSONException rolled the writes
     * back.
     */
    public static void fetchCustomerInfo(final SchooLinkApplication application, final CompletionCallback completionCallback) {

        APIHttpClient.getJsonObject("/api/getCustomerInfo", new APIHttpClient.FutureCallback() {
            @Override
            public void onGetData(int httpStatusCode, Object data) {
                JsonObject jsonData = (JsonObject) data;
                // Begins before the first save; every write from here up to
                // setTransactionSuccessful belongs to this one transaction.
                ActiveAndroid.beginTransaction();
                try {
                    JsonObject parentCustomerJson = jsonData.get("data").getAsJsonObject();
                    CustomerInfo parentCustomer = CustomerInfo.saveCustomerInfo(parentCustomerJson, 0);
                    AppUserTypes.handleJSONArray(application, parentCustomerJson.get("appUserTypes").getAsJsonArray());

                    // Runs before the loop, so the sub customers saved afterwards from
                    // "subCustomers" are not affected by this clear. Each one is saved with the
                    // parent's customerID.
                    CustomerInfo.clearSubCustomers(parentCustomer.customerID);
                    JsonArray subCustomersJson = parentCustomerJson.get("subCustomers").getAsJsonArray();
                    for (int i = 0; i < subCustomersJson.size(); i++) {
                        JsonObject subCustomer = subCustomersJson.get(i).getAsJsonObject();
                        CustomerInfo.saveCustomerInfo(subCustomer, parentCustomer.customerID);
                        AppUserTypes.handleJSONArray(application, subCustomer.get("appUserTypes").getAsJsonArray());
                    }
                    // Read after the saves and inside the same transaction, so it runs against the
                    // rows just written.
                    application.customerInfo = CustomerInfo.getDefaultCustomer(application);


                    SharedPreferences pref = PreferenceHelper.getSharedPreferences(application);
                    // The popup preference is forced off when the customer lacks
                    // androidPopupFeature. While the feature is on, it is set to true only if the
                    // key was never stored, so an existing user choice survives.
                    if (!application.getCustomerInfo().androidPopupFeature) {
                        pref.edit().putBoolean("notificationPopup", false).apply();
                    } else if (!pref.contains("notificationPopup")) {
                        pref.edit().putBoolean("notificationPopup", true).apply();
                    }

                    ActiveAndroid.setTransactionSuccessful();
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (completionCallback != null) {
                        completionCallback.onFailure();
                    }
                    // finally still runs after this return, so notification settings are refreshed
                    // on failure too.
                    return;
                } finally {
                    // ActiveAndroid commits only when setTransactionSuccessful was reached;
                    // otherwise ending the transaction discards the writes.
                    ActiveAndroid.endTransaction();
                    NotificationHelper.refreshNotificationSettings(application);
                }
                if (completionCallback != null) {
                    completionCallback.onSuccess();
                }
            }

            @Override
            public void onException(int httpStatusCode, Exception exception) {
                // A null exception reports nothing, so the caller then gets no callback at all.
                if (exception != null && completionCallback != null) {
                    completionCallback.onFailure();
                }
            }
        });
    }

    /**
     * Posts the default user's ID and the device type, and stores the returned "udid" in shared
     * preferences before calling onSuccess. With no default user it returns without any request or
     * callback.
     */
    public static void registerUserDevice(final Context context, final CompletionCallback completionCallback) {

        final AppUser appUser = AppUser.getDefaultUser();

        if (appUser != null) {
            WeakHashMap<String, String> parameters = new WeakHashMap<>();
            parameters.put("userID", Integer.toString(appUser.userID));
            parameters.put("deviceType", SystemHelper.getDeviceType(context));

            APIHttpClient.post("/api/registerUserDevice", parameters, new APIHttpClient.FutureCallback() {
                @Override
                public void onGetData(int httpStatusCode, Object data) {
                    JsonObject json = (JsonObject) data;

                    // When success is false, onFailure is called.
                    if (json.get("success").getAsBoolean()) {
                        JsonObject jsonData = json.get("data").getAsJsonObject();
                        final String udid = jsonData.get("udid").getAsString();

                        // Written before onSuccess, so the caller's success handler can already
                        // read "udid" from the preferences.
                        PreferenceHelper.getSharedPreferences(context).edit().putString("udid", udid).apply();

                        if (completionCallback != null) {
                            completionCallback.onSuccess();
                        }
                    } else if (completionCallback != null) {
                        completionCallback.onFailure();
                    }
                }

                @Override
                public void onException(int httpStatusCode, Exception exception) {
                    Log.e("SchooLinkLog", "Registered UserDevice: failed");

                    // Only a non-null exception reaches onFailure; a null one is just logged.
                    if (exception != null) {
                        exception.printStackTrace();
                        if (completionCallback != null) {
                            completionCallback.onFailure();
                        }
                    }

                }
            });
        }
    }

    /**
     * Sends one update covering every stored user. It carries their IDs joined by commas, the
     * udid, the device type and name, and the sound and vibration preferences. With no stored
     * users nothing is sent, and the reply is not reported to any caller.
     */
    public static void updateUserDevice(final Context context, final String udid, final String deviceToken) {

        SharedPreferences pref = PreferenceHelper.getSharedPreferences(context);

        List<AppUser> allUsers = AppUser.getAllUsers();


        if (allUsers.size() > 0) {

            WeakHashMap<String, String> parameters = new WeakHashMap<>();
            ArrayList<String> arrUserID = new ArrayList<>();
            for (AppUser user : allUsers) {
                arrUserID.add(Integer.toString(user.userID));
            }
            // Example: users 12 and 34 give userID "12,34".
            parameters.put("userID", TextUtils.join(",", arrUserID));

            parameters.put("udid", udid);
            parameters.put("deviceType", SystemHelper.getDeviceType(context));

            // Fallback name: the model with the first letter of each word capitalized
            String model = Build.MODEL;
            String capitalizedModel;
            if (TextUtils.isEmpty(model)) {
                capitalizedModel = model;
            } else {
                capitalizedModel = "";
                // capitalizeNext stays set across non-letters until a letter consumes it. "galaxy
                // s9 plus" becomes "Galaxy S9 Plus", and "9x" becomes "9X". A null or empty model
                // is passed through as it is.
                boolean capitalizeNext = true;
                for (char c : model.toCharArray()) {
                    if (capitalizeNext && Character.isLetter(c)) {
                        capitalizedModel = capitalizedModel + Character.toUpperCase(c);
                        capitalizeNext = false;
                    } else {
                        if (Character.isWhitespace(c)) {
                            capitalizeNext = true;
                        }
                        capitalizedModel = capitalizedModel + c;
                    }
                }
            }
            // DeviceName.getDeviceName takes the codename, the model and a fallback name; the
            // capitalized model serves as that fallback.
            String deviceName = DeviceName.getDeviceName(Build.DEVICE, model, capitalizedModel);
            parameters.put("deviceModel", deviceName);

            // Unset preferences count as enabled, and each boolean is sent as "1" or "0".
            parameters.put("enableSound", pref.getBoolean("notificationSound", true) ? "1" : "0");
            parameters.put("enableVibration", pref.getBoolean("notificationVibration", true) ? "1" : "0");

            // Without a push token the udid is sent as deviceToken, so that field is filled
            // whenever udid is.
            if (deviceToken == null) {
                parameters.put("deviceToken", udid);
            } else {
                parameters.put("deviceToken", deviceToken);
            }

            APIHttpClient.post("/api/updateUserDevice", parameters, new APIHttpClient.FutureCallback() {
                @Override
                public void onGetData(int httpStatusCode, Object data) {
                    JsonObject json = (JsonObject) data;
                    json.toString();
                }

                @Override
                public void onException(int httpStatusCode, Exception exception) {
                    if (exception != null) {
                        exception.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Requests pages, adding the default user's ID as a query parameter when there is one, and
     * stores the "data" array only on HTTP 200. Any delivered reply, even a non-200 one, ends in
     * onSuccess. onFailure is reserved for transport exceptions.
     */
    public static void fetchPages(final CompletionCallback callback) {
        AppUser defaultUser = AppUser.getDefaultUser();

        String endpoint = "/api/getPages";
        if (defaultUser != null) {
            // Example: default user 42 gives "/api/getPages?userID=42".
            endpoint += "?" + "userID" + "=" + defaultUser.userID;
        }

        APIHttpClient.getJsonObject(endpoint, new APIHttpClient.FutureCallback() {
            @Override
            public void onGetData(int httpStatusCode, Object data) {
                JsonObject json = (JsonObject) data;
                if (httpStatusCode == 200) {
                    Pages.handleMultiplePages(json.get("data").getAsJsonArray());
                }
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onException(int httpStatusCode, Exception exception) {
                // The exception is dereferenced before the callback check, so this path expects a
                // non-null exception.
                exception.printStackTrace();
                if (callback != null) {
                    callback.onFailure();
                }
            }
        });
    }

    /**
     * Posts a request for one message on behalf of a single target user, with the default user's
     * ID alongside. MessageDetailHandler then stores the reply. A default user must exist, because
     * its userID is read before the request is built.
     */
    public static void getMessageDetail(int messageID, int targetUserID, final CompletionCallback callback) {
        // A one-element list, so the ID goes through APIHelper.addListParameters in the list form
        // of the "userID" parameter.
        ArrayList<Integer> users = new ArrayList<>();
        users.add(targetUserID);

        Log.d("SchooLinkLog", "GetMessage: messageID = " + messageID + ", users = " + users.toString());

        AppUser defaultUser = AppUser.getDefaultUser();

        FormBody.Builder builder = new FormBody.Builder();
        APIHelper.addListParameters(builder, "userID", users);
        builder.add("defaultUserID", Integer.toString(defaultUser.userID));
        builder.add("messageID", Integer.toString(messageID));
        APIHttpClient.post("/api/getMessageDetail", builder.build(), new MessageDetailHandler(callback));
    }

    /**
     * Posts the student's ID, the calendar ID and one "scheduleIDs[]" field per selected schedule.
     * The reply's "data" element goes to the callback, or null when the status, the body or the
     * "success" flag rules it out. An empty list sends no schedule fields.
     */
    public static void getCourseSchedules(int studentUserId, List<Integer> selectedOptionList, int calendarId, final GetJsonCallback callback) {

        FormBody.Builder builder = new FormBody.Builder();
        builder.add("userID", Integer.toString(studentUserId));
        builder.add("calendarID", Integer.toString(calendarId));
        Log.d("calendarID",Integer.toString(calendarId));
        for (int i = 0; i < selectedOptionList.size(); i++) {
            // Each ID becomes its own field under the same key, in list order: [3, 7] adds
            // scheduleIDs[]=3 and then scheduleIDs[]=7.
            builder.add("scheduleIDs[]", Integer.toString(selectedOptionList.get(i)));
            Log.d("scheduleIDs[] ",Integer.toString(selectedOptionList.get(i)));
        }

        APIHttpClient.post("/api/getCourseSchedules", builder.build(), new APIHttpClient.FutureCallback() {
            @Override
            public void onGetData(int httpStatusCode, Object data) {
                JsonObject json = (JsonObject) data;
                // null signals a reply without usable data; only a transport exception reaches
                // onError.
                if (httpStatusCode != 200 || json == null) {
                    callback.onSuccess(null);
                    return;
                }
                if (json.get("success").getAsBoolean()) {
                    JsonElement jsonData = json.get("data");
                    callback.onSuccess(jsonData);
                } else {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onException(int httpStatusCode, Exception exception) {
                callback.onError(exception);
            }
        });
    }

    /**
     * Posts the schedule map's ID and the semester calendar's ID. The reply's "data" element comes
     * back under the same null-on-failure rule as getCourseSchedules.
     */
    public static void getCourseAttendances(CourseScheduleMap courseScheduleMap, SemesterCalendars semesterCalendar, final GetJsonCallback callback) {

        FormBody.Builder builder = new FormBody.Builder();
        builder.add("courseScheduleMapID", Integer.toString(courseScheduleMap.mapID));
        builder.add("calendarID", semesterCalendar.calendarID);

        APIHttpClient.post("/api/getCourseAttendances", builder.build(), new APIHttpClient.FutureCallback() {
            @Override
            public void onGetData(int httpStatusCode, Object data) {
                JsonObject json = (JsonObject) data;
                if (httpStatusCode != 200 || json == null) {
                    callback.onSuccess(null);
                    return;
                }
                if (json.get("success").getAsBoolean()) {
                    JsonElement jsonData = json.get("data");
                    callback.onSuccess(jsonData);
                } else {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onException(int httpStatusCode, Exception exception) {
                callback.onError(exception);
            }
        });
    }

    /**
     * Requests one student's check-in records for the whole month that the given calendar falls
     * in, and returns the "data" element or null.
     */
    public static void getCheckInRecords(int studentUserId, Calendar calendar, final GetJsonCallback callback) {

        FormBody.Builder builder = new FormBody.Builder();
        builder.add("userID", Integer.toString(studentUserId));

        // Calendar months are zero-based, hence the +1, and day and month are zero-padded to two
        // digits. For April of year Y this gives "Y-04-01" to "Y-04-30". For February,
        // getActualMaximum picks 28 or 29.
        String strStartDate = calendar.get(Calendar.YEAR) + "-" + String.format("%02d", calendar.get(Calendar.MONTH) + 1) + "-" + String.format("%02d", calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
        String strEndDate = calendar.get(Calendar.YEAR) + "-" + String.format("%02d", calendar.get(Calendar.MONTH) + 1) + "-" + String.format("%02d", calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        builder.add("startDate", strStartDate);
        builder.add("endDate", strEndDate);

        APIHttpClient.post("/api/getCheckInRecords", builder.build(), new APIHttpClient.FutureCallback() {
            @Override
            public void onGetData(int httpStatusCode, Object data) {
                JsonObject json = (JsonObject) data;
                if (httpStatusCode != 200 || json == null) {
                    callback.onSuccess(null);
                    return;
                }
                if (json.get("success").getAsBoolean()) {
                    JsonElement jsonData = json.get("data");
                    callback.onSuccess(jsonData);
                } else {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onException(int httpStatusCode, Exception exception) {
                callback.onError(exception);
            }
        });
    }

    /**
     * Payload callback: onSuccess receives the extracted JSON, or null when the reply carried none
     * usable, and onError receives transport or parsing exceptions.
     */
    public interface GetJsonCallback {
        void onSuccess(JsonElement jsonElement);

        void onError(Exception exception);
    }

    /**
     * Shows the policy at position index of policies in a non-cancelable accept/reject HTML
     * dialog, replacing any dialog already shown under the same tag. index must lie within
     * policies, and a null activity returns silently.
     */
    public static void showAppPolicyDialog(final FragmentActivity activity, final List<AppPolicy> policies, final int index) {
        if (activity == null) {
            return;
        }

        final AppPolicy policy = policies.get(index);
        String rawHtml = policy.getContent();

        final FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        Fragment prev = fragmentManager.findFragmentByTag("tagHtmlDialogFragment");
        // An existing dialog under the tag is removed, so the new policy replaces it rather than
        // stacking on top of it.
        if (prev != null) {
            ft.remove(prev);
            ft.commit();
        }

        final String acceptText = activity.getString(R.string.button_accept);
        final String rejectText = activity.getString(R.string.button_reject);

        // listener is a static field of HtmlDialogFragment, so it is set before show and is
        // replaced by each later call; the dialog currently shown reports to the newest listener.
        HtmlDialogFragment.listener = new AppPolicyDialogListener(activity, policy, index, policies);

        HtmlDialogFragment newFragment = new HtmlDialogFragment();
        Bundle bundle = new Bundle();
        // The key receives the policy's HTML string from getContent.
        bundle.putString("keyHtmlResId", rawHtml);
        bundle.putString("keyTitle", null);
        bundle.putBoolean("keyShowNegativeButton", true);
        bundle.putString("keyNegativeButtonText", rejectText);
        bundle.putBoolean("keyShowPositiveButton", true);
        bundle.putString("keyPositiveButtonText", acceptText);
        bundle.putBoolean("keyCancelable", false);
        newFragment.setArguments(bundle);
        newFragment.show(fragmentManager, "tagHtmlDialogFragment");
    }

    /**
     * Fetches app policies only when the customer has showAppPolicy set and a default user exists.
     * It stores them for that user and opens the dialog chain at the first policy that
     * findPolicies returns. Transport failures are ignored.
     */
    public static void checkAppPolicies(SchooLinkApplication application, final FragmentActivity activity) {
        final CustomerInfo info = application.getCustomerInfo();
        final AppUser user = AppUser.getDefaultUser();
        if (info == null || !info.showAppPolicy) {
            return;
        }
        if (user == null) {
            return;
        }
        APIHttpClient.getJsonObject("/api/getAppPolicies", new APIHttpClient.FutureCallback() {

            @Override
            public void onGetData(int httpStatusCode, Object data) {
                JsonObject json = (JsonObject) data;
                // The lookup runs after storing, and an empty result shows no dialog. A false flag
                // does nothing.
                if (json.get("success").getAsBoolean()) {
                    JsonArray policies = json.get("data").getAsJsonArray();
                    AppPolicy.handleMultiplePolicies(policies, user.userID);
                    List<AppPolicy> appPolicies = AppPolicy.findPolicies(user.userID);
                    if (appPolicies.size() > 0) {
                        showAppPolicyDialog(activity, appPolicies, 0);
                    }
                }
            }

            @Override
            public void onException(int httpStatusCode, Exception exception) {

            }
        });
    }

    /**
     * Stores the "data" array through StartupPage.handleMultiplePages on HTTP 200, then calls
     * onSuccess for any delivered reply. onFailure is only for transport exceptions, and the
     * callback is optional.
     */
    public static final class StartupPagesCallback implements APIHttpClient.FutureCallback {
        public final AppManager.CompletionCallback callback;

        public StartupPagesCallback(AppManager.CompletionCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onGetData(int httpStatusCode, Object data) {
            JsonObject json = (JsonObject) data;
            if (httpStatusCode == 200) {
                StartupPage.handleMultiplePages(json.get("data").getAsJsonArray());
            }
            if (this.callback != null) {
                this.callback.onSuccess();
            }
        }

        @Override
        public void onException(int httpStatusCode, Exception exception) {
            // The exception is dereferenced unconditionally, so this path expects it to be
            // non-null.
            exception.printStackTrace();
            if (this.callback != null) {
                this.callback.onFailure();
            }
        }
    }

    /**
     * Reads "appMenuItems" from the "data" object when "success" is true and stores it. Any
     * exception while reading or storing becomes onFailure, and a false flag still gives
     * onSuccess. The callback must be non-null.
     */
    public static final class AppMenuItemsCallback implements APIHttpClient.FutureCallback {
        public final AppManager.CompletionCallback callback;

        public AppMenuItemsCallback(AppManager.CompletionCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onGetData(int httpStatusCode, Object data) {
            JsonObject json = (JsonObject) data;
            try {
                if (json.get("success").getAsBoolean()) {
                    JsonObject jsonData = json.get("data").getAsJsonObject();
                    AppMenuItems.handleJsonArray(jsonData.get("appMenuItems").getAsJsonArray());
                }
                callback.onSuccess();
            } catch (Exception ex) {
                callback.onFailure();
            }
        }

        @Override
        public void onException(int httpStatusCode, Exception exception) {
            exception.printStackTrace();
            callback.onFailure();
        }
    }

    /**
     * Stores one message with its status array and optional sender through
     * Messages.handleSingleMessage, then calls onSuccess. A non-200 status, a null body and a
     * transport exception all end in onFailure.
     */
    public static final class MessageDetailHandler implements APIHttpClient.FutureCallback {
        public final AppManager.CompletionCallback callback;

        public MessageDetailHandler(AppManager.CompletionCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onGetData(int httpStatusCode, Object data) {
            JsonObject json = (JsonObject) data;
            if (httpStatusCode != 200 || json == null) {
                callback.onFailure();
                return;
            }

            // When success is false, or storing fails, onFailure fires.
            if (json.get("success").getAsBoolean()) {
                JsonObject jsonData = json.getAsJsonObject("data");
                JsonObject message = jsonData.getAsJsonObject("message");
                JsonArray messageStatus = jsonData.getAsJsonArray("messageStatus");
                JsonObject sender = null;
                // The sender is optional and stays null when the reply has no "sender" member.
                if (jsonData.has("sender")) {
                    sender = jsonData.get("sender").getAsJsonObject();
                }
                try {
                    Messages.handleSingleMessage(message, messageStatus, sender);
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onFailure();
                    // The return stops onSuccess from also firing after a failed store.
                    return;
                }
                callback.onSuccess();
            } else {
                callback.onFailure();
            }
        }

        @Override
        public void onException(int httpStatusCode, Exception exception) {
            exception.printStackTrace();
            callback.onFailure();
        }
    }

    /**
     * Extracts "messageQuestions" from the "data" object for a GetJsonCallback. Unlike
     * MessageRepliesHandler, a false flag is reported through onError rather than as a null
     * result.
     */
    public static final class MessageQuestionsHandler implements APIHttpClient.FutureCallback {
        public final AppManager.GetJsonCallback callback;

        public MessageQuestionsHandler(AppManager.GetJsonCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onGetData(int httpStatusCode, Object data) {
            JsonObject json = (JsonObject) data;

            // Any parsing error, a missing body included, becomes onError, and so does success
            // false.
            try {
                if (json.get("success").getAsBoolean()) {
                    JsonObject jsonData = json.get("data").getAsJsonObject();
                    // A missing "messageQuestions" member yields onSuccess(null), since
                    // JsonObject.get returns null for it.
                    JsonElement messageQuestions = jsonData.get("messageQuestions");
                    callback.onSuccess(messageQuestions);
                } else {
                    // The exception's message is the reply's JSON text, so the caller can see what
                    // the server returned.
                    callback.onError(new Exception(json.toString()));
                }
            } catch (Exception ex) {
                callback.onError(ex);
            }
        }

        @Override
        public void onException(int httpStatusCode, Exception exception) {
            callback.onError(exception);
        }
    }

    /**
     * Extracts "messageReplies" from the "data" object for a GetJsonCallback. A false flag or a
     * missing "messageReplies" member yields onSuccess(null), and only exceptions go to onError.
     */
    public static final class MessageRepliesHandler implements APIHttpClient.FutureCallback {
        public final AppManager.GetJsonCallback callback;

        public MessageRepliesHandler(AppManager.GetJsonCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onGetData(int httpStatusCode, Object data) {
            JsonObject json = (JsonObject) data;
            // Parsing errors, including a missing body or a missing or non-object "data", become
            // onError.
            try {
                if (json.get("success").getAsBoolean()) {
                    JsonObject jsonData = json.get("data").getAsJsonObject();
                    JsonElement messageReplies = jsonData.get("messageReplies");
                    callback.onSuccess(messageReplies);
                } else {
                    callback.onSuccess(null);
                }
            } catch (Exception ex) {
                callback.onError(ex);
            }
        }

        @Override
        public void onException(int httpStatusCode, Exception exception) {
            callback.onError(exception);
        }
    }

    /**
     * Listener for one dialog in the policy chain. It holds the activity, the policy shown, its
     * position and the full list, so that accepting can open the next entry.
     */
    public static final class AppPolicyDialogListener extends HtmlDialogListener {
        public final FragmentActivity activity;
        public final AppPolicy policy;
        public final int index;
        public final List list;

        public AppPolicyDialogListener(FragmentActivity activity, AppPolicy policy, int index, List list) {
            this.activity = activity;
            this.policy = policy;
            this.index = index;
            this.list = list;
        }

        /** Accept shows the next stored policy; after the last the dialog only closes. */
        @Override
        public void onPositiveButtonClicked(HtmlDialogFragment dialog) {
            if (index + 1 < list.size()) {
                AppManager.showAppPolicyDialog(activity, list, index + 1);
            }
        }
    }
}
