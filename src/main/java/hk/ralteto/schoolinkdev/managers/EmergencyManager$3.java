/*
 * Returns the whole reply object, success flag included, to a GetJsonCallback when that flag is
 * true, and null through onSuccess when it is false. Transport exceptions go to onError.
 */
package hk.ralteto.schoolinkdev.managers;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.network.APIHttpClient;

public final class EmergencyManager$3 implements APIHttpClient.FutureCallback {
    public final AppManager.GetJsonCallback callback;

    public EmergencyManager$3(AppManager.GetJsonCallback getJsonCallback) {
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
            // The caller gets the full envelope, not its data member, and must read data itself.
            this.callback.onSuccess(jsonObject);
        } else {
            this.callback.onSuccess(null);
        }
    }
}
