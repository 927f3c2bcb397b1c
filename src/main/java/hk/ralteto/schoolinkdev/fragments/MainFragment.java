/*
 * Landing list of stored messages: reload reads every message from storage and shows their titles,
 * and a tap opens the detail screen with that message's ID and user ID. MainActivity calls reload
 * after fetching messages, so the list is rebuilt from storage each time instead of being updated
 * in place.
 */
package hk.ralteto.schoolinkdev.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.fragments.messages.flexible.FlexibleMessageDetailFragment;
import hk.ralteto.schoolinkdev.models.message.Messages;

import java.util.ArrayList;
import java.util.List;

/** The landing: the stored messages of the logged-in users. */
public class MainFragment extends BaseFragment {
    public ListView listView;
    public TextView emptyText;
    /**
     * Kept in the same order as the adapter's titles, so a click position indexes it directly.
     */
    public List<Messages> messages = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = view.findViewById(R.id.list);
        emptyText = view.findViewById(R.id.emptyText);
        emptyText.setText(R.string.no_messages);
        listView.setOnItemClickListener((parent, item, position, id) -> {
            // reload replaces both this list and the adapter together, so the position stays
            // aligned.
            Messages message = messages.get(position);
            Bundle args = new Bundle();
            args.putInt("messageID", message.messageID);
            args.putInt("userID", message.userID);
            FlexibleMessageDetailFragment fragment = new FlexibleMessageDetailFragment();
            fragment.setArguments(args);
            pushFragment(fragment);
        });
        // First fill; later fills come from MainActivity.messagesUpdated.
        reload();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Falls back to the app name when no customer was cached at start.
        setTitle(application.getCustomerInfo() != null ? application.getCustomerInfo().getName() : getString(R.string.app_name));
    }

    public void reload() {
        // MainActivity may call this before onViewCreated, when there is no list to fill yet.
        if (listView == null) {
            return;
        }
        messages = Messages.findAll();
        List<String> titles = new ArrayList<>();
        for (Messages message : messages) {
            titles.add(message.title);
        }
        listView.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, titles));
        // The empty text is visible only when there are no stored messages.
        emptyText.setVisibility(messages.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
