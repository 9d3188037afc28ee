/*
 * Forwards each received broadcast to the sync service named by the shared SyncResources, holding
 * the application's receiver wake lock across the hand-off.
 */
package sync.service;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import sync.service.log.Log;

public class SyncReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {

		Log.info("SYNC", "[L] Acquire (SyncReceiver)");
		final PowerManager.WakeLock lock = SyncApplication.getReceiverLock();
		lock.acquire();

		final SyncResources syncResources = SyncApplication.getSyncResources(context);
		final Intent service = new Intent(intent.getAction());
		service.setComponent(new ComponentName(context, syncResources.getSyncService()));
		service.setData(intent.getData());
		service.putExtras(intent);

		// startService returns null when the service cannot be found; only then is the lock
		// released here, otherwise it stays held after onReceive returns.
		final ComponentName result = context.startService(service);
		if (result == null) {
			lock.release();
		}
	}
}
