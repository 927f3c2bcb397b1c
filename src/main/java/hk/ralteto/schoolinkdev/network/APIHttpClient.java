/*
 * Sends the app's HTTP requests through one shared OkHttp client and turns the replies into Gson
 * objects. getInstance creates the client lazily, with an in-memory cookie jar. getJsonObject and
 * post build requests against getBaseUrl; enqueue sends them and sorts replies by status, and
 * okStringCallback reads the body. init must run before getSetting is called with a null context,
 * because it then falls back to the stored application context; parseObject also relies on the
 * instance for its Gson.
 */
package hk.ralteto.schoolinkdev.network;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Calls the school's backend, whose address is the API_DOMAIN setting of the manifest. Callbacks
 * run on OkHttp's threads: a 2xx reply goes to onGetData with the parsed JSON object (null for an
 * empty body), any other status and transport errors to onException.
 */
public class APIHttpClient {
    /**
     * Both methods run on OkHttp's background threads, so implementations that touch views have to
     * switch to the main thread themselves.
     */
    public interface FutureCallback {
        void onGetData(int httpStatusCode, Object data);

        void onException(int httpStatusCode, Exception exception);
    }

    /**
     * Dropped by init and recreated on first use; init and getInstance both guard it with the
     * class lock.
     */
    private static APIHttpClient instance;
    /**
     * Holds the application context rather than an Activity, so it outlives screens; used when
     * getSetting receives a null context.
     */
    private static Context appContext;
    private final OkHttpClient httpClient;
    private final Gson gson = new Gson();

    private APIHttpClient() {
        // The session cookie set at login identifies the user in later calls.
        final List<Cookie> cookies = new ArrayList<>();
        // The cookie list lives only inside this client, so cookies are lost when init drops the
        // instance or the process ends.
        httpClient = new OkHttpClient.Builder().cookieJar(new CookieJar() {
            // Synchronized because OkHttp may call the jar from several threads at once. A cookie
            // replaces any stored cookie with the same name, whatever its domain or path, so a new
            // session cookie overwrites the old one instead of sitting beside it.
            @Override
            public synchronized void saveFromResponse(HttpUrl url, List<Cookie> list) {
                for (Cookie cookie : list) {
                    // Walks backwards so that removing an entry does not skip the entry after it.
                    for (int i = cookies.size() - 1; i >= 0; i--) {
                        if (cookies.get(i).name().equals(cookie.name())) {
                            cookies.remove(i);
                        }
                    }
                    cookies.add(cookie);
                }
            }

            @Override
            public synchronized List<Cookie> loadForRequest(HttpUrl url) {
                // Returns only the cookies whose domain, path and secure flag fit the URL, in a
                // new list, so callers never hold the shared one.
                List<Cookie> matching = new ArrayList<>();
                for (Cookie cookie : cookies) {
                    if (cookie.matches(url)) {
                        matching.add(cookie);
                    }
                }
                return matching;
            }
        }).build();
    }

    /**
     * Called from Application.onCreate: the next call makes a new client, so a new session, per
     * application.
     */
    public static synchronized void init(Context context) {
        // Using getApplicationContext means no Activity is kept alive by this static field.
        appContext = context.getApplicationContext();
        instance = null;
    }

    public static synchronized APIHttpClient getInstance() {
        // Creation happens under the class lock, so concurrent first calls share one client.
        if (instance == null) {
            instance = new APIHttpClient();
        }
        return instance;
    }

    public static OkHttpClient getHttpClient() {
        return getInstance().httpClient;
    }

    /** A manifest meta-data setting, or null. */
    public static String getSetting(Context context, String name) {
        try {
            // A null context falls back to the one stored by init, which must have run by then.
            Context c = context != null ? context : appContext;
            Bundle metaData = c.getPackageManager().getApplicationInfo(c.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // Missing meta-data, or a setting that is not a string, reads as null.
            return metaData != null ? metaData.getString(name) : null;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getBaseUrl() {
        return "https://" + getSetting(null, "API_DOMAIN");
    }

    public static void getJsonObject(String path, FutureCallback callback) {
        // path is joined to the host as is, so it must begin with "/" and carry any query string.
        enqueue(new Request.Builder().url(getBaseUrl() + path).get().build(), callback);
    }

    public static void post(String path, Map<String, String> parameters, FutureCallback callback) {
        FormBody.Builder builder = new FormBody.Builder();
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            // Null values are dropped, so callers can pass optional parameters without checking
            // them.
            if (entry.getValue() != null) {
                builder.add(entry.getKey(), entry.getValue());
            }
        }
        post(path, builder.build(), callback);
    }

    public static void post(String path, RequestBody body, FutureCallback callback) {
        enqueue(new Request.Builder().url(getBaseUrl() + path).post(body).build(), callback);
    }

    private static void enqueue(Request request, final FutureCallback callback) {
        getHttpClient().newCall(request).enqueue(okStringCallback(new FutureCallback() {
            @Override
            public void onGetData(int httpStatusCode, Object data) {
                // For example, a 404 reaches onException as IOException "HTTP 404", while a 204
                // with an empty body reaches onGetData with null.
                if (httpStatusCode < 200 || httpStatusCode > 299) {
                    callback.onException(httpStatusCode, new IOException("HTTP " + httpStatusCode));
                    return;
                }
                JsonObject json;
                try {
                    // okStringCallback always passes a String here, so this cast holds.
                    String body = (String) data;
                    // JSON that is not an object, such as an array, makes getAsJsonObject throw
                    // IllegalStateException, and malformed text throws JsonSyntaxException; both
                    // are RuntimeExceptions and reach onException with the 2xx status.
                    json = body.trim().isEmpty() ? null : parseForJsonObject(body);
                } catch (RuntimeException e) {
                    callback.onException(httpStatusCode, e);
                    return;
                }
                // This call sits outside the try, so an exception thrown by the caller's own
                // onGetData is never reported as a parse failure.
                callback.onGetData(httpStatusCode, json);
            }

            @Override
            public void onException(int httpStatusCode, Exception exception) {
                // Transport and body-reading errors pass through unchanged.
                callback.onException(httpStatusCode, exception);
            }
        }));
    }

    /** Hands the body as a String to onGetData, whatever the status; transport errors give status 0. */
    public static Callback okStringCallback(final FutureCallback callback) {
        return new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Status 0 marks a failure with no HTTP reply at all.
                callback.onException(0, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                String body;
                try {
                    // A missing body reads as empty text, which enqueue turns into null data.
                    body = response.body() != null ? response.body().string() : "";
                } catch (IOException e) {
                    callback.onException(response.code(), e);
                    return;
                } finally {
                    // Closing in finally releases the connection even when reading fails; the body
                    // is already in memory, so calling onGetData after the close is fine.
                    response.close();
                }
                callback.onGetData(response.code(), body);
            }
        };
    }

    public static JsonObject parseForJsonObject(String json) {
        // Throws for malformed text or a root that is not an object, so callers must catch
        // RuntimeException.
        return JsonParser.parseString(json).getAsJsonObject();
    }

    public static <T> T parseObject(JsonElement json, Class<T> type) {
        // Uses the singleton's Gson, so this creates the HTTP client if none exists yet; fields
        // are matched by their Java names.
        return getInstance().gson.fromJson(json, type);
    }
}
