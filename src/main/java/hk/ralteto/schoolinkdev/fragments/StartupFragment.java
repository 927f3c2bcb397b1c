/*
 * First-run screen: it shows a loading text, turns off the menu and asks AppManager for the
 * customer info. On failure it offers a retry dialog that calls fetchCustomerInfo again, as many
 * times as the user retries; on success it replaces itself with the login screen for the stored
 * default customer.
 */
package hk.ralteto.schoolinkdev.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.fragments.login.LoginFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.CustomerInfo;

/** First start: fetches the school's customer info, then opens the login screen. */
public class StartupFragment extends BaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_text, container, false);
        ((TextView) view.findViewById(R.id.text)).setText(R.string.loading);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // No menu here; the switch to login turns it back on.
        disableSlidingMenu();
        fetchCustomerInfo();
    }

    public void fetchCustomerInfo() {
        showProgress();
        AppManager.fetchCustomerInfo(application, new AppManager.CompletionCallback() {
            @Override
            public void onFailure() {
                hideProgress();
                UIHelpers.showConfirmDialog(getActivity(), R.string.network_retry_title, R.string.network_retry_message, () -> fetchCustomerInfo());
            }

            @Override
            public void onSuccess() {
                hideProgress();
                // switchFragment clears the back stack, so Back from login does not return here;
                // it posts the switch itself, so the outer runOnUiThread only adds one more attach
                // check.
                runOnUiThread(() -> switchFragment(LoginFragment.newInstance(CustomerInfo.getDefaultCustomer(application))));
            }
        });
    }
}
