/*
 * Forwards to APIHttpClient.getJsonObject, so these requests share its base URL, session cookies
 * and 2xx handling.
 */
package hk.ralteto.schoolinkdev.network;

/**
 * The backend's /rest/ resources: GET with the filter and sort query parameters in the path.
 */
public class RestClient {
    public static void get(String path, APIHttpClient.FutureCallback callback) {
        APIHttpClient.getJsonObject(path, callback);
    }
}
