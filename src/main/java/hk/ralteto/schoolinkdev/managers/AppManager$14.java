package hk.ralteto.schoolinkdev.managers;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.models.message.Messages;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import org.json.JSONException;

    /**
     * Stores one message with its status list and an optional sender.
     */
    public final class AppManager$14 implements APIHttpClient.FutureCallback {
        public final AppManager.CompletionCallback callback;

        public AppManager$14(AppManager.CompletionCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onGetData(int httpStatusCode, Object data) {
            JsonObject messageJson = (JsonObject) data;
            // A non-200 status or a null body gives onFailure before any parsing.
            if (httpStatusCode != 200 || messageJson == null) {
                callback.onFailure();
                return;
            }

            JsonObject responseJson = (JsonObject) data;
            // When success is false, or storing fails, onFailure fires.
            if (responseJson.get("success").getAsBoolean()) {
                JsonObject jsonData = responseJson.getAsJsonObject("data");
                JsonObject message = jsonData.getAsJsonObject("message");
                JsonArray messageStatus = jsonData.getAsJsonArray("messageStatus");
                JsonObject sender = null;
                // The sender is optional, and null is passed on when the key is absent.
                if (jsonData.has("sender")) {
                    sender = jsonData.get("sender").getAsJsonObject();
                }
                try {
                    Messages.handleSingleMessage(message, messageStatus, sender);
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onFailure();
                    return;
                }
                callback.onSuccess();
            } else {
                callback.onFailure();
            }
        }

        @Override
        public void onException(int httpStatusCode, Exception exception) {
            exception.printStackTrace();
            callback.onFailure();
        }
    };
