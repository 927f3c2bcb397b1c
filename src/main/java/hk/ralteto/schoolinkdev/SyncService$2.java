package hk.ralteto.schoolinkdev;

import hk.ralteto.schoolinkdev.managers.AppManager;

/**
 * The user info callback of a sync: keeps the service, which AppManager$7 hands to handleAction
 * when the user is gone.
 */
public final class SyncService$2 implements AppManager.GetUserInfoCallback {
    public final SyncService service;

    public SyncService$2(SyncService service) {
        this.service = service;
    }

    @Override
    public void onFailure() {
    }

    @Override
    public void onSuccess() {
    }
}
