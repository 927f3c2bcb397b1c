/*
 * Overrides getPageUrl with the API base URL followed by /app/labelPrinter and sets the label
 * printer title on each resume.
 */
package hk.ralteto.schoolinkdev.fragments.printer;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BasePrinterFragment;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

/** The school's label printing page. */
public class LabelPrinterFragment extends BasePrinterFragment {
    @Override
    public String getPageUrl() {
        return APIHttpClient.getBaseUrl() + "/app/labelPrinter";
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(R.string.label_printer_title);
    }
}
