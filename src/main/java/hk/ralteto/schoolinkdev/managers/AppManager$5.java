/*
 * Reports a response to an optional CompletionCallback: "success" true calls onSuccess and false
 * calls onFailure. A transport exception logs the failure message, prints the trace when one is
 * present and calls onFailure.
 */
package hk.ralteto.schoolinkdev.managers;

import android.util.Log;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.network.APIHttpClient;

public final class AppManager$5 implements APIHttpClient.FutureCallback {
    public final AppManager.CompletionCallback callback;

    public AppManager$5(AppManager.CompletionCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onGetData(int httpStatusCode, Object data) {
        JsonObject json = (JsonObject) data;
        if (json.get("success").getAsBoolean()) {
            if (this.callback != null) {
                this.callback.onSuccess();
            }
        } else {
            if (this.callback != null) {
                this.callback.onFailure();
            }
        }
    }

    @Override
    public void onException(int httpStatusCode, Exception exception) {
        Log.e("SchooLinkLog", "Verify UserDevice: failed");
        if (exception != null) {
            exception.printStackTrace();
        }
        // This runs whether or not the exception is null, so a non-null callback hears of every
        // transport failure that reaches this method.
        if (this.callback != null) {
            this.callback.onFailure();
        }
    }
}
