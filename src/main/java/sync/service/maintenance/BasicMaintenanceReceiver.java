package sync.service.maintenance;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import sync.service.SyncApplication;
import sync.service.SyncResources;
import sync.service.log.Log;
import sync.service.utils.PermissionManager;

/**
 * Receiver for maintenance broadcasts. When a maintenance service is
 * configured the intent is forwarded to it, otherwise only
 * Intent.ACTION_BOOT_COMPLETED is handled directly by rescheduling all
 * repeating synchronizations.
 */
public class BasicMaintenanceReceiver extends BroadcastReceiver {

	private static final String TAG = "SYNCML/MAINTENANCE";

	private static final String[] REQUIRED_PERMISSIONS = new String[] {
		Manifest.permission.READ_CONTACTS,
		Manifest.permission.WRITE_CONTACTS,
		Manifest.permission.READ_PHONE_STATE
	};
	
	/**
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context,
	 * android.content.Intent)
	 */
	@Override
	public void onReceive(final Context context, final Intent intent) {
		// Without all three permissions the broadcast is dropped, and no lock is taken.
		if (!PermissionManager.isGranted(context, REQUIRED_PERMISSIONS)) {
			return;
		}
		final SyncResources syncResources = SyncApplication.getSyncResources(context);
		Log.info("SYNC", "[L] Acquire (BasicMaintenanceReceiver)");
		// Acquired before work starts. On the static path it is released in the finally block; on
		// the service path it is released in the service's onStart, or here if the service cannot be started.
		SyncApplication.getReceiverLock().acquire();
		if (syncResources.getMaintenanceService() == null) {
			try {
				onStaticInitialization(context, intent);
			} finally {
				Log.info("SYNC", "[L] Release (BasicMaintenanceReceiver)");
				SyncApplication.getReceiverLock().release();
			}
		} else {
			// The copy keeps action, data and extras. Only the target class is redirected to the
			// configured service.
			final Intent target = new Intent(intent);
			target.setClass(context, syncResources.getMaintenanceService());
			boolean started = false;
			try {
				started = context.startService(target) != null;
				if(!started){
					Log.warn(TAG, "Unable to start service, intent=" + target);
				}
			} finally {
				if (!started) {
					Log.info("SYNC", "[L] Release (BasicMaintenanceReceiver)");
					SyncApplication.getReceiverLock().release();
				}
			}
		}
	}

	public void onStaticInitialization(final Context context, final Intent intent) {
		// A null intent yields a null action and falls through to the warning.
		final String action = intent == null ? null : intent.getAction(); 
		// Only boot is handled here; package broadcasts need the maintenance service.
		if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
			Log.debug(TAG, "Attempting to reschedule all repeating synchronizations, action=" + action);
			final RepeatingSynchronizationManager repeatManager = new RepeatingSynchronizationManager(context);
			repeatManager.rescheduleAll();
		} else {
			Log.warn(TAG, "Received unsupported action, " + action + ", when using static initialization this class should only receive android.intent.action.BOOT_COMPLETED");
		}
	}	
}
