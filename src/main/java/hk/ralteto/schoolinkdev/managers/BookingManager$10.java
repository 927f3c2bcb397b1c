/*
 * Refreshes the stored booking pages from a reply. On a true success flag, the data array goes to
 * BookingPages.handleMultiplePages before the CompletionCallback hears onSuccess. A false flag or
 * a transport exception gives onFailure.
 */
package hk.ralteto.schoolinkdev.managers;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.models.booking.BookingPages;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

public final class BookingManager$10 implements APIHttpClient.FutureCallback {
    public final AppManager.CompletionCallback callback;

    public BookingManager$10(AppManager.CompletionCallback completionCallback) {
        this.callback = completionCallback;
    }

    @Override
    public final void onException(int httpStatusCode, Exception exception) {
        exception.printStackTrace();
        this.callback.onFailure();
    }

    @Override
    public final void onGetData(int httpStatusCode, Object data) {
        JsonObject jsonObject = (JsonObject) data;
        if (jsonObject.get("success").getAsBoolean()) {
            // The pages are stored before onSuccess, so the caller can read them as soon as it is
            // told.
            BookingPages.handleMultiplePages(jsonObject.get("data").getAsJsonArray());
            this.callback.onSuccess();
            return;
        }
        this.callback.onFailure();
    }
}
