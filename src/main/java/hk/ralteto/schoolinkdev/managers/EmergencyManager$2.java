/*
 * Passes a reply's data array to a GetJsonCallback on a true success flag, and null through
 * onSuccess on a false one. Transport exceptions go to onError.
 */
package hk.ralteto.schoolinkdev.managers;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.network.APIHttpClient;

public final class EmergencyManager$2 implements APIHttpClient.FutureCallback {
    public final AppManager.GetJsonCallback callback;

    public EmergencyManager$2(AppManager.GetJsonCallback getJsonCallback) {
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
        if (jsonObject.get("success").getAsBoolean()) {
            // Unlike the object variants, data must be a JSON array here, and getAsJsonArray
            // throws for any other type.
            this.callback.onSuccess(jsonObject.get("data").getAsJsonArray());
        } else {
            this.callback.onSuccess(null);
        }
    }
}
