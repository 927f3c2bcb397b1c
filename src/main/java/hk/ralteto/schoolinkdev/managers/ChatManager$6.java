package hk.ralteto.schoolinkdev.managers;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.network.APIHttpClient;

/**
 * Maps the reply's "success" flag directly onto onSuccess or onFailure. A transport exception also
 * gives onFailure.
 */
public final class ChatManager$6 implements APIHttpClient.FutureCallback {
    public final AppManager.CompletionCallback callback;

    public ChatManager$6(AppManager.CompletionCallback completionCallback) {
        this.callback = completionCallback;
    }

    @Override
    public final void onException(int i, Exception exception) {
        exception.printStackTrace();
        this.callback.onFailure();
    }

    @Override
    public final void onGetData(int i, Object obj) {
        JsonObject jsonObject = (JsonObject) obj;
        if (jsonObject.get("success").getAsBoolean()) {
            this.callback.onSuccess();
        } else {
            this.callback.onFailure();
        }
    }
}
