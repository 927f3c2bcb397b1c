/*
 * Stateless static helpers for API requests: hashing a password to hex, adding repeated list
 * fields to a form body, and reading the OAuth client id and secret from APIHttpClient's settings.
 */
package hk.ralteto.schoolinkdev.helpers;

import android.content.Context;

import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import okhttp3.FormBody;

public class APIHelper {
    /** Passwords are sent as the lowercase hex SHA-256 of the typed text. */
    public static String encodePassword(String password) {
        try {
            // The text is encoded as UTF-8 before hashing, so the same characters give the same
            // digest on every device; the 32-byte digest becomes 64 hex characters.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x keeps a leading zero, so byte 0x0a becomes "0a", not "a".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    /** Adds one name[] field per value. */
    public static void addListParameters(FormBody.Builder builder, String name, List<Integer> values) {
        for (Integer value : values) {
            // Example: name ids with values 3 and 5 adds ids[]=3 and ids[]=5; an empty list adds
            // nothing.
            builder.add(name + "[]", value.toString());
        }
    }

    /** The OAuth client id (the OAUTH_CLIENT_ID setting). */
    public static String getClientId(Context context) {
        return APIHttpClient.getSetting(context, "OAUTH_CLIENT_ID");
    }

    /** The secret of that client (the OAUTH_CLIENT_SECRET setting), or null for another client. */
    public static String getClientSecret(String clientId) {
        if (clientId == null || !clientId.equals(APIHttpClient.getSetting(null, "OAUTH_CLIENT_ID"))) {
            return null;
        }
        return APIHttpClient.getSetting(null, "OAUTH_CLIENT_SECRET");
    }
}
