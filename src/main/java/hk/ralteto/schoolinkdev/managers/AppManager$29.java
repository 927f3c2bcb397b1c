/*
 * Passes the "data" element of a 200 reply with a non-null body and a true "success" flag to a
 * GetJsonCallback. Otherwise a delivered reply yields onSuccess(null), and a transport exception
 * yields onError.
 */
package hk.ralteto.schoolinkdev.managers;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.network.APIHttpClient;

public final class AppManager$29 implements APIHttpClient.FutureCallback {
    public final AppManager.GetJsonCallback callback;

    public AppManager$29(AppManager.GetJsonCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onGetData(int httpStatusCode, Object data) {
        JsonObject json = (JsonObject) data;
        if (httpStatusCode != 200 || json == null) {
            callback.onSuccess(null);
            return;
        }
        if (json.get("success").getAsBoolean()) {
            // JsonObject.get returns null when "data" is absent, so this branch can also deliver
            // null.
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
}
