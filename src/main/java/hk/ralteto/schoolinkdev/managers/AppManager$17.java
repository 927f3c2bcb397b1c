/*
 * Checks a response and, for HTTP 200 with a non-null body whose "success" is true, passes the
 * "data" object to CourseSemesters.handleJson before calling onSuccess. A non-200 status, a null
 * body, a false flag or a transport exception calls onFailure.
 */
package hk.ralteto.schoolinkdev.managers;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.models.course.CourseSemesters;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

public final class AppManager$17 implements APIHttpClient.FutureCallback {
    public final AppManager.CompletionCallback callback;

    public AppManager$17(AppManager.CompletionCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onGetData(int httpStatusCode, Object data) {
        JsonObject json = (JsonObject) data;
        // These checks run first, so the "success" lookup below never runs on a null body.
        if (httpStatusCode != 200 || json == null) {
            callback.onFailure();
            return;
        }
        if (json.get("success").getAsBoolean()) {
            JsonObject jsonData = json.get("data").getAsJsonObject();
            CourseSemesters.handleJson(jsonData);
            callback.onSuccess();
        } else {
            callback.onFailure();
        }
    }

    @Override
    public void onException(int httpStatusCode, Exception exception) {
        callback.onFailure();
    }
}
