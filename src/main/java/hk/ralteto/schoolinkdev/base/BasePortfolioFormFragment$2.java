package hk.ralteto.schoolinkdev.base;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioApprovalTeacher;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

/**
 * Callback for the approval teachers of the upload section. Each parsed teacher is appended to
 * approvalTeachers, which the section callback replaces with a new list just before the request.
 * Nothing here rebuilds the form.
 */
public class BasePortfolioFormFragment$2 implements AppManager.GetJsonCallback {
    public final BasePortfolioFormFragment fragment;

    public BasePortfolioFormFragment$2(BasePortfolioFormFragment fragment) {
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
