package hk.ralteto.schoolinkdev.base;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.managers.PortfolioManager;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioSection;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.ArrayList;

/**
 * Callback for the section list. Only sections with isStudentUpload equal to 1 are kept. If
 * several qualify, sections keeps them all and uploadSection ends as the last one. sectionID in
 * the upload comes from the first one.
 */
public class BasePortfolioFormFragment$3 implements AppManager.GetJsonCallback {
    public final BasePortfolioFormFragment fragment;

    public BasePortfolioFormFragment$3(BasePortfolioFormFragment fragment) {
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
        // This runs before the teacher request starts, so at this point approvalTeachers still
        // holds its earlier value.
        this.fragment.onSectionsLoaded();
        BasePortfolioFormFragment basePortfolioFormFragment = this.fragment;
        PortfolioSection portfolioSection = basePortfolioFormFragment.uploadSection;
        // With no student-upload section, no teacher request is made and approvalTeachers is left
        // as it was.
        if (portfolioSection != null) {
            int sectionID = portfolioSection.sectionID;
            // load the approval teachers of the upload section
            basePortfolioFormFragment.approvalTeachers = new ArrayList<>();
            PortfolioManager.getApprovalTeachers(sectionID, new BasePortfolioFormFragment$2(basePortfolioFormFragment));
        }
    }
}
