/*
 * Reports a response to an optional CompletionCallback. "success" true calls onSuccess, while a
 * false flag calls nothing. A transport exception logs the failure message, and only a non-null
 * exception is printed and reported through onFailure.
 */
package hk.ralteto.schoolinkdev.managers;

import android.util.Log;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.network.APIHttpClient;

public final class AppManager$4 implements APIHttpClient.FutureCallback {
    public final AppManager.CompletionCallback callback;

    public AppManager$4(AppManager.CompletionCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onGetData(int httpStatusCode, Object data) {
        JsonObject json = (JsonObject) data;
        if (json.get("success").getAsBoolean()) {
            // The callback may be null, so each call on it is guarded.
            if (this.callback != null) {
                this.callback.onSuccess();
            }
        }
    }

    @Override
    public void onException(int httpStatusCode, Exception exception) {
        Log.e("SchooLinkLog", "UnRegistered UserDevice: failed");
        // A null exception is logged above but never reaches the callback, so the caller hears
        // nothing in that case.
        if (exception != null) {
            exception.printStackTrace();
            if (this.callback != null) {
                this.callback.onFailure();
            }
        }
    }
}
