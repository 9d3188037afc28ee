/*
 * Runs the sync service only when the required sync permissions are granted. onCreate checks the
 * permissions once and caches the result. Without them it notifies the user, logs a warning and
 * stops itself, so onBind returns null and onStart does nothing. With them the base service is
 * created, and on Android 8.0+ the service moves to the foreground. It also supplies its own
 * manager factory and a sync adapter that shows no notification.
 */
package sync.service;

import android.app.Notification;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import app.permission.PermissionConfigMobitel;
import app.permission.PermissionModel;
import app.util.NotificationUtils;

import se.melterel.keso.sync.transport.HttpTransport;

public class EverdroidSyncService extends AbstractSharedSyncService<BasicOMADSListener, EverdroidSyncOperation, EverdroidSyncManager, HttpTransport, HttpTransportFactory> {

    private static final String TAG = "EverdroidSyncService";
    /**
     * Set only in onCreate, and read by onBind and onStart, which rely on onCreate having run
     * first.
     */
    private boolean mHasSyncPermissions = false;

    @Override
    protected Manager.ManagerFactory<EverdroidSyncManager> newManagerFactory() {
        return new EverdroidSyncManagerFactory(this);
    }

    @Override
    protected BasicSyncAdapter<BasicOMADSListener, EverdroidSyncOperation, EverdroidSyncManager> newSyncAdapter() {
        BasicSyncAdapter<BasicOMADSListener, EverdroidSyncOperation, EverdroidSyncManager> adapter = super.newSyncAdapter();
        // The adapter built by the base class is kept, but it is told not to report sync as a
        // notification.
        adapter.setShowAsNotification(false);
        return adapter;
    }

    @Override
    public void onCreate() {
        mHasSyncPermissions = hasSyncPermissions();

        if (mHasSyncPermissions) {
            super.onCreate();
            // On Android 8.0 and later the service calls startForeground with a fixed id of 1 and
            // a sync notification, so it runs as a foreground service there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = NotificationUtils.createSyncForegroundNotification(this);
                Log.d(TAG, "onCreate: ");
                startForeground(1,notification);
            }
        } else {
            NotificationUtils.tryNotifyPermissionsDenied(this);
            core.util.Log.warn(TAG, "onCreate() : missing required sync permissions");
            // super.onCreate is skipped on this path, so the base service is never set up.
            stopSelf();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mHasSyncPermissions ? super.onBind(intent) : null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Unbinding also stops the service, before the base class handles the unbind.
        stopSelf();
        return super.onUnbind(intent);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        if (mHasSyncPermissions) {
            super.onStart(intent, startId);
        }
    }

    private boolean hasSyncPermissions() {
        PermissionModel permissionModel = new PermissionModel(new PermissionConfigMobitel());
        return permissionModel.hasRequiredSyncPermissions(this);
    }
}
