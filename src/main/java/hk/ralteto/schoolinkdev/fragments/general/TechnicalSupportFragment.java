/*
 * Static help screen that puts the technical-support text into the one text view of the shared
 * fragment_text layout and shows the matching title in the bar.
 */
package hk.ralteto.schoolinkdev.fragments.general;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;

/** Where to get help with the app. */
public class TechnicalSupportFragment extends BaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_text, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView) view.findViewById(R.id.text)).setText(R.string.technical_support_text);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is set on every resume, not once, so it comes back when this screen shows
        // again after another screen covered it.
        setTitle(R.string.technical_support_title);
    }
}
