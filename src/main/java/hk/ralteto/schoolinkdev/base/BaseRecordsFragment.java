/*
 * Serves as the base for record pages, where a spinner of users chooses whose records are
 * reloaded. onViewCreated finds the spinner, and then onActivityCreated fills userIds and
 * userNames in the same order, so one spinner position indexes both lists. It then attaches the
 * adapter and the selection listener.
 */
package hk.ralteto.schoolinkdev.base;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.annotation.Nullable;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.fragments.attendance.CheckInRecordsFragment;
import hk.ralteto.schoolinkdev.models.AppUser;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseRecordsFragment extends BaseFragment {
    public Spinner studentSpinner;
    public List<Integer> userIds = new ArrayList<>();
    public List<String> userNames = new ArrayList<>();
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppUser user = AppUser.getDefaultUser();
        List<AppUser> users = AppUser.getRelatedUsers();
        // Filled afresh each time the view is made, also on return from the back stack.
        userIds.clear();
        userNames.clear();
        // The default user is added after the related users unless their tab is hidden, so that
        // user is the last spinner entry.
        if (!user.hideUserTab()) {
            users.add(user);
        }
        for (AppUser u : users) {
            userIds.add(u.userID);
            userNames.add(u.getName());
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_item, userNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        studentSpinner.setAdapter(adapter);
        studentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // The listener assumes this fragment is a CheckInRecordsFragment; it sets that
                // fragment's userId from the chosen position and then reloads the records.
                CheckInRecordsFragment fragment = (CheckInRecordsFragment) BaseRecordsFragment.this;
                // An invalid position keeps the previous userId, but the records are still
                // reloaded.
                if (position != AdapterView.INVALID_POSITION) {
                    fragment.userId = fragment.userIds.get(position);
                }
                fragment.reloadRecords();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Position 0 is the first related user, or the default user when there are no related
        // users and the tab is not hidden.
        studentSpinner.setSelection(0);
    }

    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // The spinner is found here because onActivityCreated, which runs after this method, uses
        // it straight away.
        studentSpinner = v.findViewById(R.id.selectStudent);
    }
}
