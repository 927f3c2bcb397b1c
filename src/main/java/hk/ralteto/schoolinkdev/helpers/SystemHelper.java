/*
 * Reports the device type, always "android", and the udid read from the shared app preferences.
 */
package hk.ralteto.schoolinkdev.helpers;

import android.content.Context;

public class SystemHelper {
    public static String getDeviceType(Context context) {
        return "android";
    }

    /** The udid the server issued for this device, or null before registration. */
    public static String getUdid(Context context) {
        return PreferenceHelper.getSharedPreferences(context).getString("udid", null);
    }
}
