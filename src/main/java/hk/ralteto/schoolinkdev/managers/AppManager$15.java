package hk.ralteto.schoolinkdev.managers;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.network.APIHttpClient;

    public final class AppManager$15 implements APIHttpClient.FutureCallback {
        public final AppManager.GetJsonCallback callback;

        public AppManager$15(AppManager.GetJsonCallback callback) {
            this.callback = callback;
        }

        /**
         * Passes the messageQuestions element to the callback. It may be null when the key is
         * missing.
         */
        @Override
        public void onGetData(int httpStatusCode, Object data) {
            JsonObject json = (JsonObject) data;

            // Any parsing error, a missing body included, becomes onError, and so does success
            // false.
            try {
                json.toString();
                if (json.get("success").getAsBoolean()) {
                    JsonObject jsonData = json.get("data").getAsJsonObject();
                    JsonElement messageQuestions = jsonData.get("messageQuestions");
                    callback.onSuccess(messageQuestions);
                } else {
                    callback.onError(new Exception(json.toString()));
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
