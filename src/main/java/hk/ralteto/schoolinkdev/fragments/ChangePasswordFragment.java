/*
 * Text screen for a password change; forceChangePassword decides whether the required-change
 * notice is shown.
 */
package hk.ralteto.schoolinkdev.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;

/** Change of password; forceChangePassword when the school asks for one at login. */
public class ChangePasswordFragment extends BaseFragment {
    /**
     * Must be set before the view is created. It is read once in onViewCreated and is not kept in
     * the arguments, so a recreated fragment starts from false.
     */
    public boolean forceChangePassword = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_text, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // When the change is not forced, the text stays blank.
        super.onViewCreated(view, savedInstanceState);
        ((TextView) view.findViewById(R.id.text)).setText(forceChangePassword ? getString(R.string.change_password_required) : "");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on resume so the title is restored after returning from another screen.
        setTitle(R.string.change_password_title);
    }
}
