package hk.ralteto.schoolinkdev.fragments.chat;

import hk.ralteto.schoolinkdev.managers.ChatManager;

/**
 * The send callback of ChatMessageFragment: ChatManager$5 posts the created message to this$0's UI
 * thread through ChatMessageFragment$9$1.
 */
public final class ChatMessageFragment$9 implements ChatManager.CreateMessageCallback {
    public final ChatMessageFragment this$0;

    public ChatMessageFragment$9(ChatMessageFragment fragment) {
        this.this$0 = fragment;
    }

    @Override
    public void onFailure() {
    }

    @Override
    public void onSuccess() {
    }
}
