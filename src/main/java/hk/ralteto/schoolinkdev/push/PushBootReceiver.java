/*
 * Handles its broadcast in two steps: it first rebuilds the message notification channel from the
 * stored preferences, then reports this device's UDID and push token to the server through
 * AppManager.
 */
package hk.ralteto.schoolinkdev.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import hk.ralteto.schoolinkdev.SchooLinkApplication;
import hk.ralteto.schoolinkdev.helpers.PreferenceHelper;
import hk.ralteto.schoolinkdev.helpers.SystemHelper;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.push.helpers.NotificationHelper;

/** After login or boot: applies the notification settings and sends the push token again. */
public class PushBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The cast requires the app's Application class to be SchooLinkApplication.
        NotificationHelper.refreshNotificationSettings((SchooLinkApplication) context.getApplicationContext());
        String udid = SystemHelper.getUdid(context);
        // Without a UDID no device update is sent; the stored "gcm-token" may be null and is
        // passed on as is.
        if (udid != null) {
            AppManager.updateUserDevice(context, udid, PreferenceHelper.getSharedPreferences(context).getString("gcm-token", null));
        }
    }
}
