/*
 * Adapts a response to a GetJsonCallback. A 200 reply with a non-null body and "success" true
 * passes its "data" element to onSuccess. A non-200 status, a null body or a false flag passes
 * null instead.
 */
package hk.ralteto.schoolinkdev.managers;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.network.APIHttpClient;

public final class AppManager$30 implements APIHttpClient.FutureCallback {
    public final AppManager.GetJsonCallback callback;

    public AppManager$30(AppManager.GetJsonCallback callback) {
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
            JsonElement jsonData = json.get("data");
            callback.onSuccess(jsonData);
        } else {
            callback.onSuccess(null);
        }
    }

    @Override
    public void onException(int httpStatusCode, Exception exception) {
        // Only transport exceptions become onError. A null result therefore means the server
        // answered without usable data.
        callback.onError(exception);
    }
}
