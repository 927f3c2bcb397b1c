/*
 * Passes a reply's data object to a GetJsonCallback on a true success flag, and null through
 * onSuccess on a false one. Transport exceptions go to onError.
 */
package hk.ralteto.schoolinkdev.managers;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.network.APIHttpClient;

public final class EmergencyManager$1 implements APIHttpClient.FutureCallback {
    public final AppManager.GetJsonCallback callback;

    public EmergencyManager$1(AppManager.GetJsonCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onException(int httpStatusCode, Exception exception)
    {
        exception.printStackTrace();
        this.callback.onError(exception);
    }

    @Override
    public void onGetData(int httpStatusCode, Object data)
    {
        JsonObject jsonObject = (JsonObject) data;
        try
        {
            if (jsonObject.get("success").getAsBoolean())
            {
                // getAsJsonObject throws when data is absent or not an object, and the catch sends
                // that exception to onError instead of onSuccess.
                JsonObject object = jsonObject.get("data").getAsJsonObject();
                this.callback.onSuccess(object);
            }
            else
            {
                this.callback.onSuccess(null);
            }
        }
        catch (Exception e)
        {
            this.callback.onError(e);
        }
    }
}
