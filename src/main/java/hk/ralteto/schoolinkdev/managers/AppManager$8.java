/*
 * Stores the related users from the reply's "data" array through AppUser.handleJSONArray and then
 * calls onSuccess. When the array's length differs from the related-user count taken before
 * storing, it first fires updateCallback.onUpdated. A transport exception prints its trace and
 * calls onFailure.
 */
package hk.ralteto.schoolinkdev.managers;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

public final class AppManager$8 implements APIHttpClient.FutureCallback {
    public final AppManager.CompletionCallback callback;
    public final AppManager.UpdateCallback updateCallback;

    public AppManager$8(AppManager.CompletionCallback callback, AppManager.UpdateCallback updateCallback) {
        this.callback = callback;
        this.updateCallback = updateCallback;
    }

    @Override
    public void onGetData(int httpStatusCode, Object data) {
        JsonObject json = (JsonObject) data;

        JsonArray jsonArray = json.getAsJsonArray("data");

        // The count is taken before storing, and only lengths are compared: 3 stored users and 3
        // received gives false even if the users differ.
        boolean isUpdated = jsonArray.size() != AppUser.getRelatedUsers().size();

        AppUser.handleJSONArray(jsonArray);

        // Both callbacks must be non-null: callback is always called, and updateCallback is called
        // whenever the sizes differ.
        if (isUpdated) {
            updateCallback.onUpdated();
        }
        callback.onSuccess();
    }

    @Override
    public void onException(int httpStatusCode, Exception exception) {
        exception.printStackTrace();
        callback.onFailure();
    }
}
