/*
 * Unbound service whose static handleAction reacts to a sync reply. Only FORCE_LOGOUT has an
 * effect: it deletes all stored users, removes two saved preferences and restarts MainActivity in
 * a fresh task, whose start-up check then finds no default user. UserInfoCallback only carries the
 * service instance for that call.
 */
package hk.ralteto.schoolinkdev;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import hk.ralteto.schoolinkdev.helpers.PreferenceHelper;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.AppUser;

/** Background sync; handleAction carries out what a sync reply asks for. */
public class SyncService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service can only be started.
        return null;
    }

    /**
     * "FORCE_LOGOUT": the user no longer exists on the server, so the stored users and login state
     * are cleared and the app goes back to the login screen.
     */
    public static void handleAction(SyncService service, String action) {
        if ("FORCE_LOGOUT".equals(action)) {
            AppUser.deleteAll();
            // apply writes to disk in the background, but reads see the removal immediately.
            PreferenceHelper.getSharedPreferences(service).edit().remove("udid").remove("messagePassword").apply();
            Intent intent = new Intent(service, MainActivity.class);
            // A service has no task of its own, so NEW_TASK is required to start an activity;
            // CLEAR_TASK drops any screens left from the logged-out session.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            service.startActivity(intent);
        }
    }

    /**
     * The user info callback of a sync: keeps the service, which AppManager$7 hands to handleAction
     * when the user is gone.
     */
    public static final class UserInfoCallback implements AppManager.GetUserInfoCallback {
        public final SyncService service;

        public UserInfoCallback(SyncService service) {
            this.service = service;
        }

        @Override
        public void onFailure() {
        }

        @Override
        public void onSuccess() {
        }
    }
}
