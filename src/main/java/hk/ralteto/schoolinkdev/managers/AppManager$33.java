package hk.ralteto.schoolinkdev.managers;

import androidx.fragment.app.FragmentActivity;

import hk.ralteto.schoolinkdev.models.AppPolicy;
import hk.ralteto.schoolinkdev.ui.htmldialog.HtmlDialogFragment;
import hk.ralteto.schoolinkdev.ui.htmldialog.HtmlDialogListener;

import java.util.List;

    /**
     * Keeps the activity, the policy shown, its index and the full policy list for the dialog
     * listener.
     */
    public final class AppManager$33 extends HtmlDialogListener {
        public final FragmentActivity activity;
        public final AppPolicy policy;
        public final int index;
        public final List list;

        public AppManager$33(FragmentActivity activity, AppPolicy policy, int index, List list) {
            this.activity = activity;
            this.policy = policy;
            this.index = index;
            this.list = list;
        }

        /** Accept shows the next stored policy; after the last the dialog only closes. */
        @Override
        public void onPositiveButtonClicked(HtmlDialogFragment dialog) {
            if (index + 1 < list.size()) {
                AppManager.showAppPolicyDialog(activity, list, index + 1);
            }
        }
    };
