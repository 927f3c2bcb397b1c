package hk.ralteto.schoolinkdev.managers;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.models.AppMenuItems;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

    /**
     * Stores app menu items when success is true. Any parsing error in the response is reported as
     * onFailure.
     */
    public final class AppManager$12 implements APIHttpClient.FutureCallback {
        public final AppManager.CompletionCallback callback;

        public AppManager$12(AppManager.CompletionCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onGetData(int httpStatusCode, Object data) {
            JsonObject json = (JsonObject) data;
            try {
                if (json.get("success").getAsBoolean()) {
                    JsonObject jsonData = json.get("data").getAsJsonObject();
                    AppMenuItems.handleJsonArray(jsonData.get("appMenuItems").getAsJsonArray());
                }
                // success=false also reaches onSuccess, with nothing stored.
                callback.onSuccess();
            } catch (Exception ex) {
                callback.onFailure();
            }
        }

        @Override
        public void onException(int httpStatusCode, Exception exception) {
            exception.printStackTrace();
            callback.onFailure();
        }
    };
