/*
 * Takes the bookingResources member from a reply's data object for a GetJsonCallback, and sends
 * transport exceptions to onError.
 */
package hk.ralteto.schoolinkdev.managers;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.network.APIHttpClient;

public final class BookingManager$2 implements APIHttpClient.FutureCallback {
    public final AppManager.GetJsonCallback callback;

    public BookingManager$2(AppManager.GetJsonCallback getJsonCallback) {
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
        try {
            if (jsonObject.get("success").getAsBoolean()) {
                // If data is not an object, getAsJsonObject throws and the catch passes that to
                // onError. A missing bookingResources key makes get return null, which goes to
                // onSuccess like a false flag.
                this.callback.onSuccess(jsonObject.get("data").getAsJsonObject().get("bookingResources"));
                return;
            }
            this.callback.onSuccess(null);
        } catch (Exception e) {
            this.callback.onError(e);
        }
    }
}
