/*
 * Builds an AlertDialog around a WebView that shows HTML passed in the fragment arguments; the
 * title, button labels and cancelability come from the arguments too. Button clicks go to the
 * static listener, which every instance shares.
 */
package hk.ralteto.schoolinkdev.ui.htmldialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.fragment.app.DialogFragment;

/**
 * Shows HTML (argument keyHtmlResId holds the HTML itself) with optional positive and negative
 * buttons that report to the static listener.
 */
public class HtmlDialogFragment extends DialogFragment {
    /**
     * Static, so the most recently assigned listener receives clicks from any open dialog; null
     * means a click only closes the dialog.
     */
    public static HtmlDialogListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The fragment needs arguments, since every key is read from this bundle.
        Bundle args = getArguments();
        WebView webView = new WebView(getActivity());
        // Missing HTML loads an empty page; with a null base URL, relative links in the HTML have
        // no base to resolve against.
        webView.loadDataWithBaseURL(null, args.getString("keyHtmlResId", ""), "text/html", "UTF-8", null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setView(webView);
        if (args.getString("keyTitle") != null) {
            builder.setTitle(args.getString("keyTitle"));
        }
        if (args.getBoolean("keyShowPositiveButton")) {
            // AlertDialog closes itself after this handler runs, so the listener cannot keep the
            // dialog open.
            builder.setPositiveButton(args.getString("keyPositiveButtonText"), (dialog, which) -> {
                if (listener != null) {
                    listener.onPositiveButtonClicked(this);
                }
            });
        }
        if (args.getBoolean("keyShowNegativeButton")) {
            builder.setNegativeButton(args.getString("keyNegativeButtonText"), (dialog, which) -> {
                if (listener != null) {
                    listener.onNegativeButtonClicked(this);
                }
            });
        }
        // Cancelable unless keyCancelable is false; when it is false, Back and outside taps do not
        // close the dialog, so only a button can.
        setCancelable(args.getBoolean("keyCancelable", true));
        return builder.create();
    }
}
