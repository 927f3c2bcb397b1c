/*
 * Checks the HTTP status before the body. A 200 reply passes the whole object, or null on a false
 * success flag, to onSuccess, and any other status goes to onError.
 */
package hk.ralteto.schoolinkdev.managers;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.network.APIHttpClient;

public final class EmergencyManager$4 implements APIHttpClient.FutureCallback {
    public final AppManager.GetJsonCallback callback;

    public EmergencyManager$4(AppManager.GetJsonCallback getJsonCallback) {
        this.callback = getJsonCallback;
    }

    @Override
    public final void onException(int httpStatusCode, Exception exception) {
        exception.printStackTrace();
        this.callback.onError(exception);
    }

    @Override
    public final void onGetData(int httpStatusCode, Object data) {
        JsonObject jsonObject = (JsonObject) data;
        // Only exactly 200 counts, so a 201 or 204 goes to onError even if the body reports
        // success.
        if (httpStatusCode == 200) {
            if (jsonObject.get("success").getAsBoolean()) {
                this.callback.onSuccess(jsonObject);
            } else {
                this.callback.onSuccess(null);
            }
        } else {
            // A new exception is built so that onError receives a non-null argument on this
            // branch.
            Exception exception = new Exception("FailResponseForRequest");
            exception.printStackTrace();
            this.callback.onError(exception);
        }
    }
}
