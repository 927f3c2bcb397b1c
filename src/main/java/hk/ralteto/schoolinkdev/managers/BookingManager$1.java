/*
 * Turns an APIHttpClient reply into a GetJsonCallback result, and sends transport exceptions to
 * onError.
 */
package hk.ralteto.schoolinkdev.managers;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.network.APIHttpClient;

public final class BookingManager$1 implements APIHttpClient.FutureCallback {
    public final AppManager.GetJsonCallback callback;

    public BookingManager$1(AppManager.GetJsonCallback getJsonCallback) {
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
        // The try makes a missing or non-boolean success key reach onError rather than escaping
        // into the HTTP client.
        try {
            if (jsonObject.get("success").getAsBoolean()) {
                this.callback.onSuccess(jsonObject.get("data"));
            } else {
                // A false flag still calls onSuccess, with null, so callers must test for it.
                this.callback.onSuccess(null);
            }
        } catch (Exception e) {
            this.callback.onError(e);
        }
    }
}
