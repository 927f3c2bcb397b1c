/*
 * Stores message types from the "data" array through MessageTypes.handleJsonArray. It calls the
 * optional UpdateCallback only when the array's length differs from the count held before storing.
 * With 5 stored types and 5 received, no update fires even if their contents changed. Transport
 * exceptions are only printed.
 */
package hk.ralteto.schoolinkdev.managers;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.models.message.MessageTypes;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

public final class AppManager$9 implements APIHttpClient.FutureCallback {
    public final AppManager.UpdateCallback callback;

    public AppManager$9(AppManager.UpdateCallback callback) {
        this.callback = callback;
    }
    @Override
    public void onGetData(int httpStatusCode, Object data) {
        JsonObject json = (JsonObject) data;

        JsonArray jsonArray = json.get("data").getAsJsonArray();
        boolean isUpdated = jsonArray.size() != MessageTypes.getAllMessageTypes().size();

        MessageTypes.handleJsonArray(jsonArray);
        if (isUpdated) {
            if (callback != null) {
                callback.onUpdated();
            }
        }
    }

    @Override
    public void onException(int httpStatusCode, Exception exception) {
        exception.printStackTrace();
    }
}
