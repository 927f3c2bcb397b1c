package hk.ralteto.schoolinkdev.managers;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.models.StartupPage;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

    /**
     * Handles the startup page response. Pages are stored only on 200, but onSuccess fires for any
     * response that reaches onGetData.
     */
    public final class AppManager$11 implements APIHttpClient.FutureCallback {
        public final AppManager.CompletionCallback callback;

        public AppManager$11(AppManager.CompletionCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onGetData(int httpStatusCode, Object data) {
            JsonObject json = (JsonObject) data;
            if (httpStatusCode == 200) {
                StartupPage.handleMultiplePages(json.get("data").getAsJsonArray());
            }
            if (this.callback != null) {
                this.callback.onSuccess();
            }
        }

        @Override
        public void onException(int httpStatusCode, Exception exception) {
            // The callback may be null, so each call to it is checked.
            exception.printStackTrace();
            if (this.callback != null) {
                this.callback.onFailure();
            }
        }
    };
