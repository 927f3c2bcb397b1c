package hk.ralteto.schoolinkdev.base;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioRole;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

/**
 * Callback for the participating-role list. Each array element is parsed and appended to roles,
 * which must already exist. Options are then rebuilt on the UI thread.
 */
public class BasePortfolioFormFragment$1 implements AppManager.GetJsonCallback {
    public final BasePortfolioFormFragment fragment;

    public BasePortfolioFormFragment$1(BasePortfolioFormFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onError(Exception exc) {
        exc.printStackTrace();
    }

    @Override
    public void onSuccess(JsonElement jsonElement) {
        // The response must be a JSON array, or getAsJsonArray throws.
        JsonArray array = jsonElement.getAsJsonArray();
        for (int i = 0; i < array.size(); i++) {
            PortfolioRole role = APIHttpClient.parseObject(array.get(i).getAsJsonObject(), PortfolioRole.class);
            this.fragment.roles.add(role);
        }
        this.fragment.hideProgress();
        this.fragment.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BasePortfolioFormFragment$1.this.fragment.populateOptions();
            }
        });
    }
}
