package hk.ralteto.schoolinkdev.fragments.chat;

import hk.ralteto.schoolinkdev.models.chat.ChatMessages;

/** Shows the message the server created on the chat screen. */
public final class ChatMessageFragment$9$1 implements Runnable {
    public final ChatMessageFragment$9 this$1;
    public final ChatMessages message;

    public ChatMessageFragment$9$1(ChatMessageFragment$9 callback, ChatMessages message) {
        this.this$1 = callback;
        this.message = message;
    }

    @Override
    public void run() {
        this$1.this$0.showMessage(message);
    }
}
