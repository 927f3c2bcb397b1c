/*
 * Passes the "data" element to GetJsonCallback.onSuccess only when "success" is true. When the
 * flag is false, no callback runs at all. A transport exception is printed and then sent to
 * onError.
 */
package hk.ralteto.schoolinkdev.managers;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.network.APIHttpClient;

public final class AppManager$34 implements APIHttpClient.FutureCallback {
    public final AppManager.GetJsonCallback callback;

    public AppManager$34(AppManager.GetJsonCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onGetData(int httpStatusCode, Object data) {
        JsonObject json = (JsonObject) data;
        if (json.get("success").getAsBoolean()) {
            JsonElement jsonData = json.get("data");
            callback.onSuccess(jsonData);
        }
    }

    @Override
    public void onException(int httpStatusCode, Exception exception) {
        exception.printStackTrace();
        callback.onError(exception);
    }
}
