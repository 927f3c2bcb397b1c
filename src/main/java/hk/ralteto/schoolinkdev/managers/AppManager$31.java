/*
 * Passes the whole response object, not its "data" member, to GetJsonCallback.onSuccess when
 * "success" is true, and null when it is false. Transport exceptions go to onError.
 */
package hk.ralteto.schoolinkdev.managers;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.network.APIHttpClient;

public final class AppManager$31 implements APIHttpClient.FutureCallback {
    public final AppManager.GetJsonCallback callback;

    public AppManager$31(AppManager.GetJsonCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onGetData(int httpStatusCode, Object data) {
        JsonObject json = (JsonObject) data;
        // No status check is made, so a body with "success" true is passed on whatever its HTTP
        // status. A null body throws here before either callback runs.
        if (json.get("success").getAsBoolean()) {
            callback.onSuccess(json);
        } else {
            callback.onSuccess(null);
        }
    }

    @Override
    public void onException(int httpStatusCode, Exception exception) {
        callback.onError(exception);
    }
}
