/*
 * Hands the whole reply object to a GetJsonCallback without reading its success flag or status
 * code, so the caller decides what a refused request means. Transport exceptions go to onError.
 */
package hk.ralteto.schoolinkdev.managers;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.network.APIHttpClient;

public final class BookingManager$7 implements APIHttpClient.FutureCallback {
    public final AppManager.GetJsonCallback callback;

    public BookingManager$7(AppManager.GetJsonCallback getJsonCallback) {
        this.callback = getJsonCallback;
    }

    @Override
    public final void onException(int httpStatusCode, Exception exception) {
        exception.printStackTrace();
        this.callback.onError(exception);
    }

    @Override
    public final void onGetData(int httpStatusCode, Object data) {
        this.callback.onSuccess((JsonObject) data);
    }
}
