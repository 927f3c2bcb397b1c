package hk.ralteto.schoolinkdev.managers;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.models.chat.ChatUsers;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

/**
 * Stores the "data" array through ChatUsers when the reply succeeds. Completion is success either
 * way, and onFailure comes only from a transport exception.
 */
public final class ChatManager$1 implements APIHttpClient.FutureCallback {
    public final AppManager.CompletionCallback callback;

    public ChatManager$1(AppManager.CompletionCallback completionCallback) {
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
            ChatUsers.handleJSONArray(jsonObject.get("data").getAsJsonArray());
        }
        this.callback.onSuccess();
    }
}
