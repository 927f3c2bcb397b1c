/*
 * Shows a message's title, a blank line and then its HTML content as styled text in the shared
 * text layout. The message comes from the local store by the messageID and userID arguments;
 * nothing is fetched here, so it must already be stored.
 */
package hk.ralteto.schoolinkdev.fragments.messages;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.models.message.Messages;

/** A message without flexible reply: its body. Arguments messageID and userID. */
public class MessageDetailFragment extends BaseFragment {
    /**
     * Queries the store on every call, and onViewCreated calls it twice, once for the title and
     * once for the content.
     */
    public Messages message() {
        return Messages.find(getArguments().getInt("messageID"), getArguments().getInt("userID"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_text, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView) view.findViewById(R.id.text)).setText(TextUtils.concat(message().title + "\n\n", Html.fromHtml(message().content)));
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(R.string.message_detail_title);
    }
}
