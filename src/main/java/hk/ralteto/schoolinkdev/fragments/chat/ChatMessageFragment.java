/*
 * Chat screen whose list adapter holds message text while messages holds the ChatMessages in the
 * same order. showMessage appends to both and must run on the UI thread after onViewCreated, since
 * it touches the adapter. ShowMessageTask is a Runnable that holds a callback and a message and,
 * when run, passes the message to the callback's fragment, so posting it to the UI thread adds the
 * message there.
 */
package hk.ralteto.schoolinkdev.fragments.chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.managers.ChatManager;
import hk.ralteto.schoolinkdev.models.chat.ChatMessages;

import java.util.ArrayList;

/** The messages of a chat; ChatManager hands each message the server created to showMessage. */
public class ChatMessageFragment extends BaseFragment {
    /**
     * Only ever appended to, in step with the adapter's rows.
     */
    public final ArrayList<ChatMessages> messages = new ArrayList<>();
    public ArrayAdapter<String> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A growable ArrayList is passed so that adapter.add works; a fixed-size list would reject
        // add.
        adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, new ArrayList<>());
        ((ListView) view.findViewById(R.id.list)).setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(R.string.chat_title);
    }

    public void showMessage(ChatMessages message) {
        messages.add(message);
        // ArrayAdapter notifies the list on add by default, so the new line shows at once.
        adapter.add(message.content);
    }

    /**
     * The send callback of ChatMessageFragment: ChatManager.CreateMessageHandler posts the created
     * message to the fragment's UI thread through ShowMessageTask.
     */
    public static final class SendMessageCallback implements ChatManager.CreateMessageCallback {
        /**
         * Holds the fragment so that ShowMessageTask can reach it.
         */
        public final ChatMessageFragment fragment;

        public SendMessageCallback(ChatMessageFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onFailure() {
        }

        @Override
        public void onSuccess() {
        }
    }

    /** Shows the message the server created on the chat screen. */
    public static final class ShowMessageTask implements Runnable {
        public final SendMessageCallback callback;
        public final ChatMessages message;

        public ShowMessageTask(SendMessageCallback callback, ChatMessages message) {
            this.callback = callback;
            this.message = message;
        }

        @Override
        public void run() {
            // Needs the fragment's view to exist, since adapter is set in onViewCreated.
            callback.fragment.showMessage(message);
        }
    }
}
