/*
 * Sends the portfolio requests as form or multipart POSTs through APIHttpClient.post and turns
 * each reply into a callback. All endpoints share one private post method. It calls onSuccess with
 * the "data" element only when the parsed JSON object is present and its "success" flag is true.
 * Otherwise, or when the request throws, it calls onError.
 */
package hk.ralteto.schoolinkdev.managers;

import com.google.gson.JsonObject;

import java.io.IOException;

import hk.ralteto.schoolinkdev.network.APIHttpClient;

import okhttp3.FormBody;
import okhttp3.RequestBody;

/**
 * Portfolio requests for the logged-in user (the session). A successful reply hands its "data" to
 * onSuccess; a failed one reaches onError, as the form's callbacks expect an array on success.
 */
public class PortfolioManager {

    public static void getParticipatingRoles(AppManager.GetJsonCallback callback) {
        // The form is empty, so nothing but the endpoint path picks what comes back.
        post("/api/getPortfolioRoles", new FormBody.Builder().build(), callback);
    }

    public static void getSections(AppManager.GetJsonCallback callback) {
        post("/api/getPortfolioSections", new FormBody.Builder().build(), callback);
    }

    public static void getApprovalTeachers(int sectionID, AppManager.GetJsonCallback callback) {
        // sectionID is sent as its decimal text, so 7 becomes "7".
        post("/api/getPortfolioApprovalTeachers", new FormBody.Builder().add("sectionID", Integer.toString(sectionID)).build(), callback);
    }

    public static void getSchoolYears(AppManager.GetJsonCallback callback) {
        post("/api/getPortfolioSchoolYears", new FormBody.Builder().build(), callback);
    }

    public static void getCategoryTypes(AppManager.GetJsonCallback callback) {
        post("/api/getPortfolioCategoryTypes", new FormBody.Builder().build(), callback);
    }

    /** body: BasePortfolioFormFragment.buildMultipartBody(...).build() */
    public static void uploadRecord(RequestBody body, AppManager.GetJsonCallback callback) {
        post("/api/uploadPortfolioRecord", body, callback);
    }

    private static void post(String path, RequestBody body, final AppManager.GetJsonCallback callback) {
        APIHttpClient.post(path, body, new APIHttpClient.FutureCallback() {
            @Override
            public void onGetData(int httpStatusCode, Object data) {
                // The parsed reply is taken to be a JsonObject; a null reply falls through to
                // onError.
                JsonObject json = (JsonObject) data;
                if (json != null && json.get("success").getAsBoolean()) {
                    callback.onSuccess(json.get("data"));
                } else {
                    // The error names the endpoint, for example "request failed:
                    // /api/getPortfolioSections"; the HTTP status is dropped.
                    callback.onError(new IOException("request failed: " + path));
                }
            }

            @Override
            public void onException(int httpStatusCode, Exception exception) {
                // Exceptions are passed on unchanged, and the status code is not forwarded.
                callback.onError(exception);
            }
        });
    }
}
