/*
 * Updates the default user from the "data" object of an HTTP 200 reply and then calls onSuccess;
 * any other status reports nothing. On a 404 transport exception it sends "FORCE_LOGOUT" to
 * SyncService through the service held by the callback.
 */
package hk.ralteto.schoolinkdev.managers;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.SyncService;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

public final class AppManager$7 implements APIHttpClient.FutureCallback {
    public final AppManager.GetUserInfoCallback callback;

    public AppManager$7(AppManager.GetUserInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onGetData(int httpStatusCode, Object data) {
        JsonObject json = (JsonObject) data;
        if (httpStatusCode == 200) {
            AppUser.updateDefaultUser(json.getAsJsonObject("data"));
            callback.onSuccess();
        }
    }

    @Override
    public void onException(int httpStatusCode, Exception exception) {
        // The user no longer exists on the server
        if (httpStatusCode == 404) {
            // The cast requires the callback to be a SyncService.UserInfoCallback wherever a 404
            // can arrive; any other type throws ClassCastException.
            SyncService.handleAction(((SyncService.UserInfoCallback) callback).service, "FORCE_LOGOUT");
        }
    }
}
