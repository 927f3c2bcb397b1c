/*
 * Fetches an OAuth access token with the client-credentials grant and hands it to a listener on
 * the activity's UI thread. requestAccessToken builds the token URL from manifest metadata and the
 * device locale, authenticates with HTTP Basic credentials from APIHelper, and enqueues the
 * request on the shared OkHttp client. Every outcome ends in deliverToken, with null for a non-200
 * status or a transport exception.
 */
package hk.ralteto.schoolinkdev.managers;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.net.HttpURLConnection;
import java.util.Locale;

import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class OAuthManager
{
    /**
     * onToken receives null whenever no token was obtained.
     */
    public interface OAuthListener
    {
        public void onToken(String accessToken);
    }

    public static void requestAccessToken(final Activity activity, final OAuthListener listener)
    {
        String clientId = APIHelper.getClientId(activity);

        OkHttpClient client = APIHttpClient.getHttpClient();
        String clientSecret = APIHelper.getClientSecret(clientId);
        // Credentials.basic yields the Basic header value, the base64 of clientId:clientSecret.
        String credential = Credentials.basic(clientId, clientSecret);

        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("grant_type", "client_credentials");
        Request request = new Request.Builder().url(getOAuthUrl(activity) + "/oauth/token")
                .addHeader("Authorization", credential).post(formBuilder.build()).build();
        client.newCall(request).enqueue(APIHttpClient.okStringCallback(new APIHttpClient.FutureCallback()
        {
            @Override
            public void onGetData(int statusCode, Object data)
            {
                String jsonString = (String)data;
                // Only HTTP 200 is parsed. Any other status delivers null without reading the
                // body.
                if (statusCode == HttpURLConnection.HTTP_OK)
                {
                    JsonObject jsonObject = APIHttpClient.parseForJsonObject(jsonString);
                    String token = jsonObject.get("access_token").getAsString();
                    deliverToken(activity, listener, token);
                }
                else
                {
                    deliverToken(activity, listener, null);
                }
            }

            @Override
            public void onException(int statusCode, Exception e)
            {
                e.printStackTrace();
                deliverToken(activity, listener, null);
            }
        }));
    }

    /**
     * All three outcomes above pass through here, so onToken is only ever called from the UI
     * thread and never from the network callback thread.
     */
    public static void deliverToken(Activity activity, OAuthListener listener, String accessToken)
    {
        activity.runOnUiThread(new TokenDelivery(listener, accessToken));
    }

    public static String getOAuthUrl(Context context)
    {
        return buildOAuthUrl(context, true);
    }

    public static String buildOAuthUrl(Context context, boolean multilingual)
    {
        try
        {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle aBundle = ai.metaData;

            if (aBundle != null)
            {
                String OAUTH_URL = "https://" + aBundle.getString("OAUTH_DOMAIN");
                // Language zh gives /zh_tw for country TW and /zh_cn for CN, and other zh
                // countries such as HK get no suffix. Any other language gets /en.
                if (multilingual)
                {
                    String curLang = Locale.getDefault().getLanguage();
                    if (curLang.contains("zh"))
                    {
                        if (Locale.getDefault().getCountry().equals("TW"))
                            OAUTH_URL += "/zh_tw";
                        else if (Locale.getDefault().getCountry().equals("CN"))
                            OAUTH_URL += "/zh_cn";
                    }
                    else
                        OAUTH_URL += "/en";
                }
                return OAUTH_URL;
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A Runnable that carries the listener and token onto the UI thread. run only forwards the
     * token, which may be null.
     */
    public static final class TokenDelivery implements Runnable {
        public final OAuthManager.OAuthListener listener;
        public final String token;

        public TokenDelivery(OAuthManager.OAuthListener listener, String token) {
            this.listener = listener;
            this.token = token;
        }

        @Override
        public final void run() {
            this.listener.onToken(this.token);
        }
    }
}
