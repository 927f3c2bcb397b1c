/*
 * Builds the web address of a file on the CDN from the stored CDN_DOMAIN setting and the file's
 * key.
 */
package hk.ralteto.schoolinkdev.helpers;

import android.content.Context;

import hk.ralteto.schoolinkdev.network.APIHttpClient;

/** URLs of files on the CDN, whose address is the CDN_DOMAIN setting. */
public class CloudFrontHelper {
    public static String getUrl(Context context, String key) {
        return "https://" + APIHttpClient.getSetting(context, "CDN_DOMAIN") + "/" + key;
    }
}
