/*
 * Opens the server's payment page for one message in the fragment_web WebView. newInstance stores
 * only the message's statusID, and onViewCreated appends it as a query parameter to the API base
 * URL.
 */
package hk.ralteto.schoolinkdev.fragments.messages.payment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.models.message.Messages;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

/** The payment page of a payment reply, in a WebView. */
public class MessagePaymentWebFragment extends BaseFragment {
    /**
     * Create the screen through this factory: onViewCreated reads the statusID argument set here.
     */
    public static MessagePaymentWebFragment newInstance(Messages message) {
        Bundle args = new Bundle();
        // Example: statusID 42 loads the base URL followed by /payment?statusID=42.
        args.putInt("statusID", message.statusID);
        MessagePaymentWebFragment fragment = new MessagePaymentWebFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_web, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((WebView) view.findViewById(R.id.webView)).loadUrl(APIHttpClient.getBaseUrl() + "/payment?statusID=" + getArguments().getInt("statusID"));
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(R.string.payment_title);
    }
}
