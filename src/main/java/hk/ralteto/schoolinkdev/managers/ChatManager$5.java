package hk.ralteto.schoolinkdev.managers;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.fragments.chat.ChatMessageFragment$9;
import hk.ralteto.schoolinkdev.fragments.chat.ChatMessageFragment$9$1;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.chat.ChatMessages;
import hk.ralteto.schoolinkdev.models.chat.LocalChatMessages;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

/**
 * Finishes sending one locally queued message. On failure the local copy is kept and marked; on
 * success it is replaced by the server's version of the message.
 */
public final class ChatManager$5 implements APIHttpClient.FutureCallback {
    public final ChatManager.CreateMessageCallback callback;
    public final LocalChatMessages messages;
    public final AppUser user;

    public ChatManager$5(LocalChatMessages localChatMessages, AppUser appUser, ChatManager.CreateMessageCallback createMessageCallback) {
        this.messages = localChatMessages;
        this.user = appUser;
        this.callback = createMessageCallback;
    }

    @Override
    public final void onException(int i, Exception exception) {
        LocalChatMessages localChatMessages = this.messages;
        // Delivery status 2 is saved on the local copy, so the failed state is persisted before
        // onFailure is reported.
        localChatMessages.deliveryStatus = 2;
        localChatMessages.save();
        exception.printStackTrace();
        this.callback.onFailure();
    }

    @Override
    public final void onGetData(int i, Object obj) {
        JsonObject jsonObject = (JsonObject) obj;
        if (jsonObject.get("success").getAsBoolean()) {
            // The local copy is deleted before the server message is stored, so the two copies do
            // not both remain.
            this.messages.delete();
            ChatMessages message = ChatMessages.createOrUpdateMessage(this.user, jsonObject.get("data").getAsJsonObject());
            // Hand the created message to the chat screen on its UI thread
            ChatMessageFragment$9 fragmentCallback = (ChatMessageFragment$9) this.callback;
            // The cast ties this callback to ChatMessageFragment$9. Any other
            // CreateMessageCallback throws ClassCastException here.
            fragmentCallback.this$0.runOnUiThread(new ChatMessageFragment$9$1(fragmentCallback, message));
        } else {
            // A refused send is kept and marked failed, as on a transport error.
            onException(i, new Exception(jsonObject.toString()));
            return;
        }
        this.callback.onSuccess();
    }
}
