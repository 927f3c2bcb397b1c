/*
 * Base for message screens that fetch one message from the server and leave drawing to subclasses.
 * onActivityCreated reads the default customer's settings and the user, may open the password
 * prompt, then starts loadMessage. When the request succeeds, the message is read from the local
 * store on the UI thread and displayMessage runs; a subclass can call showMessageBody from there.
 * rootView is kept from onViewCreated for those view lookups. switchFragment goes through the
 * remembered promptActivity once this screen has lost its activity.
 */
package hk.ralteto.schoolinkdev.fragments.messages;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import hk.ralteto.schoolinkdev.MainActivity;
import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.helpers.PreferenceHelper;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.CustomerInfo;
import hk.ralteto.schoolinkdev.models.message.Messages;

/**
 * A message screen (arguments messageID and userID): loads the message through
 * AppManager.getMessageDetail, then calls displayMessage. The message and app settings are the
 * school's (the default customer).
 */
public abstract class BaseMessageDetailFragment extends BaseFragment implements View.OnClickListener {
    public Messages message;
    public AppUser currentUser;
    public CustomerInfo messageSettings;
    public CustomerInfo appSettings;
    public View rootView;
    /** The activity of the message password prompt, which can outlive this screen. */
    private MainActivity promptActivity;

    public abstract void displayMessage();

    public abstract void showPasswordInputDialog();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // messageSettings and appSettings end up as the same object, so a change made through one
        // name shows through the other.
        messageSettings = CustomerInfo.getDefaultCustomer(getActivity());
        appSettings = messageSettings;
        currentUser = AppUser.findUser(getArguments().getInt("userID"));
        // An empty stored string counts as no password, so the prompt shows only when validation
        // is on and nothing has been kept yet.
        if (messageSettings.enablePasswordValidation && PreferenceHelper.getSharedPreferences(getActivity()).getString("messagePassword", "").isEmpty()) {
            // Captured before the prompt opens, because the prompt's callbacks may run after
            // getActivity() has started returning null.
            promptActivity = getMainActivity();
            showPasswordInputDialog();
        }
        // The load starts whether or not the prompt was shown, so the message can arrive and be
        // displayed while the prompt is still open.
        loadMessage();
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(R.string.message_detail_title);
    }

    public void loadMessage() {
        final int messageID = getArguments().getInt("messageID");
        final int userID = getArguments().getInt("userID");
        showProgress();
        AppManager.getMessageDetail(messageID, userID, new AppManager.CompletionCallback() {
            @Override
            public void onFailure() {
                hideProgress();
                UIHelpers.showMessageDialog(getActivity(), R.string.network_error_title, R.string.network_error_message, null);
            }

            @Override
            public void onSuccess() {
                hideProgress();
                // Reading the stored message and touching views are posted to the UI thread, and
                // Messages.find runs only after the request has reported success.
                runOnUiThread(() -> {
                    message = Messages.find(messageID, userID);
                    displayMessage();
                });
            }
        });
    }

    /**
     * Needs both rootView and message set, so call it only from displayMessage or later;
     * Html.fromHtml turns the content's markup into styled text.
     */
    public void showMessageBody() {
        ((TextView) rootView.findViewById(R.id.messageTitle)).setText(message.title);
        ((TextView) rootView.findViewById(R.id.messageContent)).setText(Html.fromHtml(message.content));
    }

    /**
     * A notice hands itself on to MessageDetailFragment while the password prompt shows; the
     * prompt's Cancel then still switches the screen.
     */
    @Override
    public void switchFragment(Fragment fragment) {
        if (getActivity() == null && promptActivity != null) {
            promptActivity.switchFragment(fragment);
        } else {
            super.switchFragment(fragment);
        }
    }

    @Override
    public void onClick(View v) {
    }

    /** After a reply the message is loaded again, so it shows as replied. */
    public void onReplySubmitted() {
        loadMessage();
    }
}
