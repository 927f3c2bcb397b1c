/*
 * Reports to no caller: a response is only cast to JsonObject, and a transport failure prints the
 * stack trace of a non-null exception.
 */
package hk.ralteto.schoolinkdev.managers;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.network.APIHttpClient;

public final class AppManager$2 implements APIHttpClient.FutureCallback {
    @Override
    public void onGetData(int httpStatusCode, Object data) {
        JsonObject json = (JsonObject) data;
        json.toString();
    }

    @Override
    public void onException(int httpStatusCode, Exception exception) {
        if (exception != null) {
            exception.printStackTrace();
        }
    }
}
