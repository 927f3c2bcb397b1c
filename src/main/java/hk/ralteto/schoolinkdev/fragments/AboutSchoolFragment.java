/*
 * Text screen that shows the app's name and the school's name on two lines, with its title set on
 * each resume.
 */
package hk.ralteto.schoolinkdev.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;

/** The school the app belongs to. */
public class AboutSchoolFragment extends BaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_text, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The text below needs application.getCustomerInfo() to be non-null when the view is
        // created.
        super.onViewCreated(view, savedInstanceState);
        ((TextView) view.findViewById(R.id.text)).setText(application.getCustomerInfo().getAppName() + "\n" + application.getCustomerInfo().getName());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on each resume, so the title comes back after Back from a pushed screen.
        setTitle(R.string.about_title);
    }
}
