/*
 * Empty default handlers; because this is a class rather than an interface, a subclass overrides
 * only the button it cares about.
 */
package hk.ralteto.schoolinkdev.ui.htmldialog;

/** What HtmlDialogFragment's buttons do; by default they only close the dialog. */
public class HtmlDialogListener {
    public void onPositiveButtonClicked(HtmlDialogFragment dialog) {
    }

    public void onNegativeButtonClicked(HtmlDialogFragment dialog) {
    }
}
