/*
 * Reduces a response to success or failure and stores nothing. onSuccess is called only for HTTP
 * 200 with a non-null body and "success" true. Any other status, a null body, a false flag or a
 * transport exception calls onFailure.
 */
package hk.ralteto.schoolinkdev.managers;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.network.APIHttpClient;

public final class AppManager$28 implements APIHttpClient.FutureCallback {
    public final AppManager.CompletionCallback callback;

    public AppManager$28(AppManager.CompletionCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onGetData(int httpStatusCode, Object data) {
        JsonObject json = (JsonObject) data;
        // Runs before the flag lookup, so a null body cannot reach json.get.
        if (httpStatusCode != 200 || json == null) {
            callback.onFailure();
            return;
        }
        if (json.get("success").getAsBoolean()) {
            callback.onSuccess();
        } else {
            callback.onFailure();
        }
    }

    @Override
    public void onException(int httpStatusCode, Exception exception) {
        callback.onFailure();
    }
}
