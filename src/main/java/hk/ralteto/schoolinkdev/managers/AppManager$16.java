package hk.ralteto.schoolinkdev.managers;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.network.APIHttpClient;

    public final class AppManager$16 implements APIHttpClient.FutureCallback {
        public final AppManager.GetJsonCallback callback;

        public AppManager$16(AppManager.GetJsonCallback callback) {
            this.callback = callback;
        }

        /**
         * Passes messageReplies to the callback. When success is false, onSuccess(null) is called
         * instead.
         */
        @Override
        public void onGetData(int httpStatusCode, Object data) {
            JsonObject json = (JsonObject) data;
            // Parsing errors, including a missing body or a missing or non-object "data", become
            // onError.
            try {
                json.toString();
                if (json.get("success").getAsBoolean()) {
                    JsonObject jsonData = json.get("data").getAsJsonObject();
                    JsonElement messageReplies = jsonData.get("messageReplies");
                    callback.onSuccess(messageReplies);
                } else {
                    callback.onSuccess(null);
                }
            } catch (Exception ex) {
                callback.onError(ex);
            }
        }

        @Override
        public void onException(int httpStatusCode, Exception exception) {
            callback.onError(exception);
        }
    };
