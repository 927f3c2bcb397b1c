/*
 * Builds and submits the student's portfolio record form. onViewCreated makes fresh option lists
 * and chains the loads: school years, then category types, then roles and sections together, each
 * filling a list shared with BasePortfolioFormFragment. onSectionsLoaded builds six sections of
 * rows on the UI thread and calls showForm. submit checks the required rows, copies every value
 * into a parameter map with the chosen attachments as a list, and uploads it as a multipart body.
 */
package hk.ralteto.schoolinkdev.fragments.portfolio;

import android.os.Bundle;
import android.view.View;

import com.google.gson.JsonElement;
import com.quemb.qmbform.descriptor.FormDescriptor;
import com.quemb.qmbform.descriptor.RowDescriptor;
import com.quemb.qmbform.descriptor.SectionDescriptor;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BasePortfolioFormFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.managers.PortfolioManager;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioApprovalTeacher;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioCategoryType;
import hk.ralteto.schoolinkdev.models.portfolio.YearStringOption;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The student's portfolio record form. School years and category types load first, then the roles
 * and the sections; the rows are built once the sections are in. Submitting uploads the record.
 */
public class PortfolioFormFragment extends BasePortfolioFormFragment {
    /**
     * The number of attachment rows built and read back, named attachment1 up to this number.
     */
    public static final int ATTACHMENT_ROWS = 3;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.submitButton).setOnClickListener(v -> submit());
        // The lists are made new on each view creation, before any request starts, so the
        // callbacks always have a list to add to and no options carry over from an earlier view.
        roles = new ArrayList<>();
        sections = new ArrayList<>();
        categoryTypes = new ArrayList<>();
        schoolYears = new ArrayList<>();
        approvalTeachers = new ArrayList<>();
        populateOptions();
        // Shown for the whole chain of loads; the error paths below hide it and leave the form
        // unbuilt.
        showProgress();
        PortfolioManager.getSchoolYears(new AppManager.GetJsonCallback() {
            @Override
            public void onSuccess(JsonElement jsonElement) {
                for (JsonElement year : jsonElement.getAsJsonArray()) {
                    schoolYears.add(APIHttpClient.parseObject(year, YearStringOption.class));
                }
                // Started only after the years have arrived, so these two loads run one after the
                // other.
                PortfolioManager.getCategoryTypes(new AppManager.GetJsonCallback() {
                    @Override
                    public void onSuccess(JsonElement jsonElement) {
                        for (JsonElement category : jsonElement.getAsJsonArray()) {
                            categoryTypes.add(APIHttpClient.parseObject(category, PortfolioCategoryType.class));
                        }
                        // the rows need the categories, so the sections are asked for only now
                        PortfolioManager.getParticipatingRoles(new RolesCallback(PortfolioFormFragment.this));
                        PortfolioManager.getSections(new SectionsCallback(PortfolioFormFragment.this));
                    }

                    @Override
                    public void onError(Exception exception) {
                        hideProgress();
                    }
                });
            }

            @Override
            public void onError(Exception exception) {
                hideProgress();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(R.string.portfolio_title);
    }

    @Override
    public void onSectionsLoaded() {
        // Building and showing the form are posted to the UI thread, so the caller may run on any
        // thread.
        runOnUiThread(() -> {
            // without a section that students upload to there is nothing to upload
            if (uploadSection == null) {
                return;
            }
            // Cleared first, so values entered in an earlier build of the form do not carry over
            // into the new rows.
            formValues.clear();
            formDescriptor = FormDescriptor.newInstance();
            formSection1 = SectionDescriptor.newInstance("programme", null);
            // The tag is the key that submit passes to getFormValue in its required check.
            formRow1 = addRow(formSection1, "programmeNameEng", RowDescriptor.FormRowDescriptorTypeText, R.string.portfolio_programme_name_eng, true);
            formRow2 = addRow(formSection1, "programmeNameChi", RowDescriptor.FormRowDescriptorTypeText, R.string.portfolio_programme_name_chi, true);
            formRow3 = addRow(formSection1, "description", RowDescriptor.FormRowDescriptorTypeText, R.string.portfolio_description, false);
            formSection2 = SectionDescriptor.newInstance("prize", null);
            formRow4 = addRow(formSection2, "organisation", RowDescriptor.FormRowDescriptorTypeText, R.string.portfolio_organisation, false);
            formRow5 = addRow(formSection2, "prizeNameEng", RowDescriptor.FormRowDescriptorTypeText, R.string.portfolio_prize_name_eng, false);
            formRow6 = addRow(formSection2, "prizeNameChi", RowDescriptor.FormRowDescriptorTypeText, R.string.portfolio_prize_name_chi, false);
            formSection3 = SectionDescriptor.newInstance("time", null);
            formRow7 = addRow(formSection3, "location", RowDescriptor.FormRowDescriptorTypeSelectorPickerDialog, R.string.portfolio_location, true);
            formRow7.setSelectorOptions(locations);
            // Start and end year share the one schoolYears list, so both pickers offer the same
            // choices.
            formRow8 = addRow(formSection3, "startSchoolYear", RowDescriptor.FormRowDescriptorTypeSelectorPickerDialog, R.string.portfolio_start_year, true);
            formRow8.setSelectorOptions(schoolYears);
            formRow9 = addRow(formSection3, "endSchoolYear", RowDescriptor.FormRowDescriptorTypeSelectorPickerDialog, R.string.portfolio_end_year, true);
            formRow9.setSelectorOptions(schoolYears);
            formRow10 = addRow(formSection3, "endDate", RowDescriptor.FormRowDescriptorTypeDate, R.string.portfolio_end_date, true);
            formSection4 = SectionDescriptor.newInstance("participation", null);
            formRow11 = addRow(formSection4, "serviceHours", RowDescriptor.FormRowDescriptorTypeDecimal, R.string.portfolio_service_hours, false);
            formRow12 = addRow(formSection4, "participatingRole", RowDescriptor.FormRowDescriptorTypeSelectorPickerDialog, R.string.portfolio_role, true);
            formRow12.setSelectorOptions(roles);
            formRow13 = addRow(formSection4, "approvalTeacher", RowDescriptor.FormRowDescriptorTypeSelectorPickerDialog, R.string.portfolio_approval_teacher, false);
            // SectionsCallback replaces approvalTeachers after this call, so the row reads the field
            // when opened
            formRow13.setSelectorOptions(new AbstractList<PortfolioApprovalTeacher>() {
                @Override
                public PortfolioApprovalTeacher get(int i) {
                    // Example: if approvalTeachers is replaced by a list of four teachers, size()
                    // returns 4 from then on.
                    return approvalTeachers.get(i);
                }

                @Override
                public int size() {
                    return approvalTeachers.size();
                }
            });
            formSection5 = SectionDescriptor.newInstance("categories", getString(R.string.portfolio_categories));
            // One check row per category, tagged and titled with its name, so two categories with
            // the same name would share a tag.
            for (PortfolioCategoryType category : categoryTypes) {
                formSection5.addRow(RowDescriptor.newInstance(category.getName(), RowDescriptor.FormRowDescriptorTypeBooleanCheck, category.getName(), null));
            }
            formSection6 = SectionDescriptor.newInstance("attachments", getString(R.string.portfolio_attachments));
            // Example: with ATTACHMENT_ROWS at 3, this adds rows attachment1 to attachment3, each
            // titled with the attachment string and its number.
            for (int i = 1; i <= ATTACHMENT_ROWS; i++) {
                formSection6.addRow(RowDescriptor.newInstance("attachment" + i, RowDescriptor.FormRowDescriptorTypeText, getString(R.string.portfolio_attachment) + " " + i, null));
            }
            formDescriptor.addSection(formSection1);
            formDescriptor.addSection(formSection2);
            formDescriptor.addSection(formSection3);
            formDescriptor.addSection(formSection4);
            formDescriptor.addSection(formSection5);
            formDescriptor.addSection(formSection6);
            showForm();
        });
    }

    /**
     * Titles the row from the string resource, sets its required flag and appends it to the
     * section; the row is returned so the caller can keep it in a formRow field. Category and
     * attachment rows are built without it and never have setRequired called.
     */
    private RowDescriptor addRow(SectionDescriptor section, String tag, String rowType, int title, boolean required) {
        RowDescriptor row = RowDescriptor.newInstance(tag, rowType, getString(title), null);
        row.setRequired(required);
        section.addRow(row);
        return row;
    }

    /** A required row left empty shows the error; otherwise the record is uploaded. */
    public void submit() {
        // formRow1 stays unset until onSectionsLoaded has built the form, so a tap before then, or
        // after a load with no upload section, does nothing.
        if (formRow1 == null) {
            return;
        }
        // Only a null value fails; the first such required row shows one error for the whole form
        // and nothing is sent.
        for (SectionDescriptor section : formDescriptor.getSections()) {
            for (RowDescriptor row : section.getRows()) {
                if (row.isRequired() && getFormValue(row.getTag()) == null) {
                    showNullBlockError();
                    return;
                }
            }
        }
        // Every key in formValues becomes a parameter; an attachments entry among them is
        // overwritten below by the list.
        Map<String, Object> params = new HashMap<>();
        for (String tag : formValues.keySet()) {
            params.put(tag, getFormValue(tag));
        }
        // the attachment rows' files, in row order
        Map<String, String> chosen = (Map<String, String>) getFormValue("attachments");
        List<String> attachments = new ArrayList<>();
        // The null check in the loop condition turns a missing attachments value into an empty
        // list. Example: files chosen only in rows 1 and 3 give a two-item list with row 1's
        // first; row 2 leaves no gap.
        for (int i = 1; i <= ATTACHMENT_ROWS && chosen != null; i++) {
            if (chosen.get("attachment" + i) != null) {
                attachments.add(chosen.get("attachment" + i));
            }
        }
        params.put("attachments", attachments);
        showProgress();
        PortfolioManager.uploadRecord(buildMultipartBody(params).build(), new AppManager.GetJsonCallback() {
            @Override
            public void onSuccess(JsonElement jsonElement) {
                hideProgress();
                // popFragment is handed to the dialog as its callback; on error the form stays
                // with its values, so it can be sent again.
                UIHelpers.showMessageDialog(getActivity(), R.string.portfolio_upload_success_title, R.string.portfolio_upload_success_message, () -> popFragment());
            }

            @Override
            public void onError(Exception exception) {
                hideProgress();
                UIHelpers.showMessageDialog(getActivity(), R.string.error_title, R.string.portfolio_upload_failed, null);
            }
        });
    }
}
