/*
 * Lists check-in records: reloadRecords asks AppManager for userId's records as of now, formats
 * each one as time and location, and shows the lines in a list whose empty view appears when
 * nothing came back. Success and failure both go through showRecords, which hides progress and
 * sets a new adapter on the UI thread.
 */
package hk.ralteto.schoolinkdev.fragments.attendance;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseRecordsFragment;
import hk.ralteto.schoolinkdev.managers.AppManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** This month's check-in records of the student chosen in the picker. */
public class CheckInRecordsFragment extends BaseRecordsFragment {
    /**
     * Must be set before reloadRecords, which sends it unchanged; it defaults to 0.
     */
    public int userId;
    public ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_check_in_records, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        listView = v.findViewById(R.id.list);
        listView.setEmptyView(v.findViewById(R.id.emptyText));
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(R.string.check_in_records_title);
    }

    /** Loads and lists the records; no data (or a failed request) gives an empty list. */
    public void reloadRecords() {
        showProgress();
        // Calendar.getInstance() passes the current date and time in the device's time zone.
        AppManager.getCheckInRecords(userId, Calendar.getInstance(), new AppManager.GetJsonCallback() {
            @Override
            public void onSuccess(JsonElement jsonElement) {
                final List<String> rows = new ArrayList<>();
                // Anything but an array, including null, gives no rows.
                if (jsonElement != null && jsonElement.isJsonArray()) {
                    for (JsonElement element : jsonElement.getAsJsonArray()) {
                        JsonObject record = element.getAsJsonObject();
                        // Each record needs both fields as strings, joined by two spaces, e.g.
                        // "08:01  Main gate".
                        rows.add(record.get("checkInTime").getAsString() + "  " + record.get("location").getAsString());
                    }
                }
                showRecords(rows);
            }

            @Override
            public void onError(Exception exception) {
                // A failure clears the list instead of keeping older rows.
                showRecords(new ArrayList<>());
            }
        });
    }

    private void showRecords(final List<String> rows) {
        hideProgress();
        // A new adapter replaces the old rows; getActivity is non-null here because runOnUiThread
        // runs only while the fragment is attached.
        runOnUiThread(() -> listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, rows)));
    }
}
