/*
 * Passes a reply's data element to a GetJsonCallback on a true success flag. Unlike the sibling
 * adapters, it reports a false flag through onError rather than as a null success.
 */
package hk.ralteto.schoolinkdev.managers;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.network.APIHttpClient;

public final class BookingManager$9 implements APIHttpClient.FutureCallback {
    public final AppManager.GetJsonCallback callback;

    public BookingManager$9(AppManager.GetJsonCallback getJsonCallback) {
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
            this.callback.onSuccess(jsonObject.get("data"));
        } else {
            // onError gets null here, not an exception object, so its handler must accept a null
            // argument.
            this.callback.onError(null);
        }
    }
}
