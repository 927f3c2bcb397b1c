/*
 * Stores the response's "data" array through MobileSideMenu.handleJsonArray when the body's
 * "success" flag is true, then reports to the wrapped CompletionCallback. A transport exception
 * prints its stack trace and calls onFailure.
 */
package hk.ralteto.schoolinkdev.managers;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.models.MobileSideMenu;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

public final class AppManager$13 implements APIHttpClient.FutureCallback {
    public final AppManager.CompletionCallback callback;

    public AppManager$13(AppManager.CompletionCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onGetData(int httpStatusCode, Object data) {
        JsonObject json = (JsonObject) data;
        // A null body, a missing "success" key or a failure while storing all end in onFailure. A
        // false flag skips storing but still calls onSuccess.
        try {
            if (json.get("success").getAsBoolean()) {
                JsonArray jsonData = json.getAsJsonArray("data");
                MobileSideMenu.handleJsonArray(jsonData);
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
