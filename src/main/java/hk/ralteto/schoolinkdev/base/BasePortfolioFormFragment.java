/*
 * Serves as the shared base for portfolio entry forms. It holds the option lists and form slots
 * that a subclass fills, records row edits in formValues, and turns those values into a multipart
 * upload body. SectionsCallback keeps only student-upload sections, calls onSectionsLoaded, and
 * then starts the approval-teacher request that ApprovalTeachersCallback answers. RolesCallback
 * fills roles and then rebuilds the options on the UI thread. buildMultipartBody reads sections
 * and categoryTypes directly, so both must be filled before it runs.
 */
package hk.ralteto.schoolinkdev.base;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quemb.qmbform.descriptor.RowDescriptor;
import com.quemb.qmbform.descriptor.SectionDescriptor;
import com.quemb.qmbform.descriptor.Value;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.managers.PortfolioManager;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioApprovalTeacher;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioCategoryType;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioRole;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioSection;
import hk.ralteto.schoolinkdev.models.portfolio.SchoolStringOption;
import hk.ralteto.schoolinkdev.models.portfolio.YearStringOption;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.joda.time.DateTime;

public abstract class BasePortfolioFormFragment extends BaseFormFragment {
    public int unusedCount = 0;
    /**
     * Goes up by one for each ticked category every time buildMultipartBody runs, and this class
     * never resets it, so two builds with two ticked categories leave it at 4.
     */
    public int tickedCategoryCount = 0;
    /**
     * onValueChanged flips the ticked flag of the entry whose name equals the changed row's tag,
     * and buildMultipartBody sends the categoryID of each ticked entry.
     */
    public ArrayList<PortfolioCategoryType> categoryTypes;
    /**
     * Holds only student-upload sections, added by SectionsCallback, which needs the list to be
     * non-null already; buildMultipartBody sends the ID of the first one.
     */
    public ArrayList<PortfolioSection> sections;
    public ArrayList<PortfolioRole> roles;
    public ArrayList<PortfolioApprovalTeacher> approvalTeachers;
    public List<YearStringOption> schoolYears;
    public List<SchoolStringOption> locations;
    /**
     * Holds the last student-upload section that SectionsCallback saw, or null if none has
     * arrived; its sectionID chooses which approval teachers are fetched.
     */
    public PortfolioSection uploadSection;
    public boolean isEnabled = true;
    public Map<String, Object> extraValues;
    /**
     * These section and row slots are for a subclass to build into; this class does not read them.
     */
    public SectionDescriptor formSection1;
    public SectionDescriptor formSection2;
    public SectionDescriptor formSection3;
    public SectionDescriptor formSection4;
    public SectionDescriptor formSection5;
    public SectionDescriptor formSection6;
    public SectionDescriptor formSection7;
    public RowDescriptor formRow1;
    public RowDescriptor formRow2;
    public RowDescriptor formRow3;
    public RowDescriptor formRow4;
    public RowDescriptor formRow5;
    public RowDescriptor formRow6;
    public RowDescriptor formRow7;
    public RowDescriptor formRow8;
    public RowDescriptor formRow9;
    public RowDescriptor formRow10;
    public RowDescriptor formRow11;
    public RowDescriptor formRow12;
    public RowDescriptor formRow13;
    /**
     * Called by SectionsCallback after the sections list is filled but before approvalTeachers is
     * replaced and requested, so that list is not ready at this point.
     */
    public abstract void onSectionsLoaded();
    @Override
    public void populateOptions() {
        // The base option setup runs first, and then locations is replaced with a new two-entry
        // list, so the repeat call made by RolesCallback does not add duplicate entries.
        super.populateOptions();
        // init location options
        locations = new ArrayList<>();
        // use string value as the index instead of default index
        locations.add(new SchoolStringOption(getString(R.string.portfolio_inside), 0));
        // The values 0 and 1 are the ones buildMultipartBody turns into InsideSchool and
        // OutsideSchool.
        locations.add(new SchoolStringOption(getString(R.string.portfolio_outside), 1));
    }
    /**
     * The keys attachments, programmeNameEng, programmeNameChi, location, startSchoolYear,
     * endSchoolYear and participatingRole are read with no null check, so each must be in params;
     * description, organisation, prize names, serviceHours and approvalTeacher are sent only when
     * present.
     */
    public MultipartBody.Builder buildMultipartBody(Map<String, Object> params) {
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);

        List<String> attachments = (List<String>) params.get("attachments");
        // Each part is named Attachment plus its 1-based list position, so skipping an uncached
        // URL leaves a gap: if entry 2 of 3 is skipped, the parts sent are Attachment1 and
        // Attachment3.
        for (int i = 0; i < attachments.size(); i ++) {
            String ext = "";
            String fileName = attachments.get(i);
            // The text after the last dot becomes the image subtype, so photo.png gives image/png;
            // a name with no dot gives -1 here, and then the whole name is used.
            int pos = fileName.lastIndexOf('.');
            ext = fileName.substring(pos + 1);
            File f;
            if (fileName.startsWith("http")) {
                // if http, take the file from the image loader's disk cache; one not cached there is
                // left out
                ImageLoader imageLoader = ImageLoader.getInstance();
                f  = imageLoader.getDiskCache().get(fileName);
                if (f == null || !f.exists()) {
                    continue;
                }
            }
            else {
                // Any entry that does not start with http is treated as a local file path, as
                // given.
                f = new File(fileName);
            }

            builder.addFormDataPart("attachments[]", "Attachment" + Integer.toString(i + 1),
                    RequestBody.create(MediaType.parse("image/" + ext), f)
                    );
        }

        // Uses the first student-upload section, so this throws if SectionsCallback kept none.
        builder.addFormDataPart("sectionID", Integer.toString(sections.get(0).sectionID));
        builder.addFormDataPart("activityName", params.get("programmeNameEng").toString());
        builder.addFormDataPart("activityNameChi", params.get("programmeNameChi").toString());
        if (params.get("description") != null)
            builder.addFormDataPart("activityDescriptionChi", params.get("description").toString());
        if (params.get("organisation") != null)
            builder.addFormDataPart("organization", params.get("organisation").toString());
        if (params.get("prizeNameEng") != null)
            builder.addFormDataPart("prizeNameEng", params.get("prizeNameEng").toString());
        if (params.get("prizeNameChi") != null)
            builder.addFormDataPart("prizeNameChi", params.get("prizeNameChi").toString());
        // A location whose value is neither 0 nor 1 adds no location part.
        if (((SchoolStringOption) params.get("location")).value == 0) {
            builder.addFormDataPart("location", "InsideSchool");
        } else if (((SchoolStringOption) params.get("location")).value == 1){
            builder.addFormDataPart("location", "OutsideSchool");
        }
        builder.addFormDataPart("startYear", Integer.toString(((YearStringOption) params.get("startSchoolYear")).value));
        builder.addFormDataPart("endYear", Integer.toString(((YearStringOption) params.get("endSchoolYear")).value));
        Date d = (Date) params.get("endDate");
        DateTime dt = new DateTime(d);
        // The end date is sent as yyyy-MM-dd text.
        String endDate = dt.toString("yyyy-MM-dd");
        System.out.println(endDate);
        // An empty text value counts as missing; otherwise the value must be a Float, and its
        // toString gives forms such as 2.5 or 3.0.
        if (params.get("serviceHours") != null && !params.get("serviceHours").toString().equals("")) {
            builder.addFormDataPart("serviceHours", ((Float) params.get("serviceHours")).toString());
        }
        builder.addFormDataPart("endDate", endDate);
        builder.addFormDataPart("roleID", Integer.toString(((PortfolioRole) params.get("participatingRole")).roleID));
        if (params.get("approvalTeacher") != null)
            builder.addFormDataPart("approvalTeacherID", Integer.toString(((PortfolioApprovalTeacher) params.get("approvalTeacher")).teacherID));

        // Sends one sLPCategories[] part per ticked category, in list order.
        for(int i = 0; i < categoryTypes.size(); i ++) {
            if (categoryTypes.get(i).ticked) {
                tickedCategoryCount ++;
                builder.addFormDataPart("sLPCategories[]", Integer.toString(categoryTypes.get(i).categoryID));
            }
        }

        return builder;
    }
    /**
     * The dialog's callback does nothing, so closing the dialog has no further effect.
     */
    public void showNullBlockError() {
        Runnable callback = new Runnable() {
            @Override
            public void run() {

            }
        };
        UIHelpers.showMessageDialog(getActivity(), R.string.error_title, R.string.portfolio_have_null_block, callback);
    }
    /**
     * Routes an edit by the row's tag. A tag equal to a category name flips that category's ticked
     * flag, so it relies on exactly one call per checkbox change. A tag containing attachment is
     * stored in a shared tag-to-path map. Every other tag, category rows included, stores the new
     * Value object under that tag.
     */
    public void onValueChanged(RowDescriptor formRow, Value<?> oldValue, Value<?> newValue) {
        String value = formRow.getTag();
        for (int i = 0; i < categoryTypes.size(); i ++) {
            if (value.equals(categoryTypes.get(i).getName())) {
                categoryTypes.get(i).setTicked(!categoryTypes.get(i).ticked);
            }
        }
        // bind every uploaded image into form values
        if (value.contains("attachment")) {
            HashMap<String, String> data;
            // Reusing the stored map keeps earlier images, so rows attachment1 and attachment2
            // both end up as keys in the one map under formValues key attachments.
            if (formValues.containsKey("attachments"))
                data = (HashMap<String, String>) getFormValue("attachments");
            else
                data = new HashMap<>();
            // A null new value means that row's image was removed, so its entry is dropped from
            // the map.
            if (newValue != null)
                data.put(value, (String) newValue.getValue());
            else
                data.remove(value);
            formValues.put("attachments", data);
        }
        else
            formValues.put(formRow.getTag(), newValue);
    }

    /**
     * Parses each array element into a PortfolioRole and appends it to roles, which must be
     * non-null. It then hides progress and rebuilds the options; onError only prints the stack
     * trace.
     */
    public static class RolesCallback implements AppManager.GetJsonCallback {
        public final BasePortfolioFormFragment fragment;

        public RolesCallback(BasePortfolioFormFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onError(Exception exc) {
            exc.printStackTrace();
        }

        @Override
        public void onSuccess(JsonElement jsonElement) {
            JsonArray array = jsonElement.getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                PortfolioRole role = APIHttpClient.parseObject(array.get(i).getAsJsonObject(), PortfolioRole.class);
                this.fragment.roles.add(role);
            }
            this.fragment.hideProgress();
            // Posted to the UI thread so that populateOptions rebuilds the options the form shows
            // on the thread that owns the views.
            this.fragment.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fragment.populateOptions();
                }
            });
        }
    }

    /**
     * Appends each parsed teacher to approvalTeachers, which SectionsCallback sets to a fresh list
     * just before it makes the request.
     */
    public static class ApprovalTeachersCallback implements AppManager.GetJsonCallback {
        public final BasePortfolioFormFragment fragment;

        public ApprovalTeachersCallback(BasePortfolioFormFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onError(Exception exc) {
            exc.printStackTrace();
        }

        @Override
        public void onSuccess(JsonElement jsonElement) {
            System.out.println(jsonElement);
            JsonArray array = jsonElement.getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                PortfolioApprovalTeacher teacher = APIHttpClient.parseObject(array.get(i).getAsJsonObject(), PortfolioApprovalTeacher.class);
                this.fragment.approvalTeachers.add(teacher);
            }
        }
    }

    /**
     * Keeps sections whose isStudentUpload equals 1. When several qualify, uploadSection ends as
     * the last one, while buildMultipartBody uses the first.
     */
    public static class SectionsCallback implements AppManager.GetJsonCallback {
        public final BasePortfolioFormFragment fragment;

        public SectionsCallback(BasePortfolioFormFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onError(Exception exc) {
            exc.printStackTrace();
        }

        @Override
        public void onSuccess(JsonElement jsonElement) {
            JsonArray array = jsonElement.getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                PortfolioSection section = APIHttpClient.parseObject(array.get(i).getAsJsonObject(), PortfolioSection.class);
                if (section.isStudentUpload == 1) {
                    this.fragment.sections.add(section);
                    this.fragment.uploadSection = section;
                }
            }
            // Runs even when no section qualified; the subclass then sees an empty sections list,
            // and uploadSection keeps its earlier value.
            this.fragment.onSectionsLoaded();
            if (this.fragment.uploadSection != null) {
                // load the approval teachers of the upload section
                this.fragment.approvalTeachers = new ArrayList<>();
                // Fetches the teachers for uploadSection's sectionID only, and only when such a
                // section exists.
                PortfolioManager.getApprovalTeachers(this.fragment.uploadSection.sectionID, new ApprovalTeachersCallback(this.fragment));
            }
        }
    }
}
