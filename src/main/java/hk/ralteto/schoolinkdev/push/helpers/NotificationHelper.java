/*
 * Rebuilds the single "messages" notification channel from the user's sound, vibration and popup
 * preferences every time refreshNotificationSettings is called.
 */
package hk.ralteto.schoolinkdev.push.helpers;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.SharedPreferences;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.SchooLinkApplication;
import hk.ralteto.schoolinkdev.helpers.PreferenceHelper;

public class NotificationHelper {
    public static final String CHANNEL_ID = "messages";

    /**
     * Applies the stored sound, vibration and popup preferences to the message channel. A channel's
     * settings are fixed once made, so it is made again.
     */
    public static void refreshNotificationSettings(SchooLinkApplication application) {
        SharedPreferences pref = PreferenceHelper.getSharedPreferences(application);
        NotificationManager manager = application.getSystemService(NotificationManager.class);
        // Popup on gives IMPORTANCE_HIGH, which lets notifications appear as heads-up banners; the
        // default, off, gives IMPORTANCE_DEFAULT.
        int importance = pref.getBoolean("notificationPopup", false) ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, application.getString(R.string.notification_channel_name), importance);
        // Sound stays on unless the preference is stored as false; setSound(null, null) makes the
        // channel silent.
        if (!pref.getBoolean("notificationSound", true)) {
            channel.setSound(null, null);
        }
        // Vibration also defaults to on.
        channel.enableVibration(pref.getBoolean("notificationVibration", true));
        // The channel is recreated straight after the delete under the same CHANNEL_ID, so
        // notifications posted to that ID keep working.
        manager.deleteNotificationChannel(CHANNEL_ID);
        manager.createNotificationChannel(channel);
    }
}
