/*
 * Checks a response and, for HTTP 200 with a non-null body whose "success" is true, passes the
 * "data" array to Courses.handleJson and then calls onSuccess. A non-200 status, a null body, a
 * false flag or a transport exception calls onFailure instead.
 */
package hk.ralteto.schoolinkdev.managers;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.models.course.Courses;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

public final class AppManager$18 implements APIHttpClient.FutureCallback {
    public final AppManager.CompletionCallback callback;

    public AppManager$18(AppManager.CompletionCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onGetData(int httpStatusCode, Object data) {
        JsonObject json = (JsonObject) data;
        // The status and null checks come first, so the key lookups below are only reached with a
        // body present.
        if (httpStatusCode != 200 || json == null) {
            callback.onFailure();
            return;
        }
        if (json.get("success").getAsBoolean()) {
            JsonArray jsonArray = json.get("data").getAsJsonArray();
            Courses.handleJson(jsonArray);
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
