/*
 * Maps a reply onto a GetJsonCallback. A true success flag yields the data element, a false flag
 * yields null via onSuccess, and transport exceptions go to onError.
 */
package hk.ralteto.schoolinkdev.managers;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.network.APIHttpClient;

public final class BookingManager$6 implements APIHttpClient.FutureCallback {
    public final AppManager.GetJsonCallback callback;

    public BookingManager$6(AppManager.GetJsonCallback getJsonCallback) {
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
            // Any JSON type passes through unchanged, and an absent data key gives null, the same
            // as a false flag.
            this.callback.onSuccess(jsonObject.get("data"));
        } else {
            this.callback.onSuccess(null);
        }
    }
}
