/*
 * Keeps process-wide state for the sync components in static fields: a partial wake lock created
 * in onCreate, and a SyncResources instance created lazily by the concrete subclass. Both
 * accessors work only once the application object of the process is a subclass of this class.
 */
package sync.service;

import android.app.Application;
import android.content.Context;
import android.os.PowerManager;

import sync.service.log.Log;

/**
 * Application that holds the wake-lock for the broadcast receivers and the shared {@link SyncResources}.
 */
public abstract class SyncApplication extends Application {

	private static PowerManager.WakeLock sReceiverWakeLock;

	private static SyncResources sSyncResources;

	@Override
	public void onCreate() {
		super.onCreate();

		if (Product.LOGD)
			Log.debug("SYNCML/APPLICATION", "Creating wake-lock for BroadcastReceivers");

		sReceiverWakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SyncApplication.mReceiverWakeLock");
		// With reference counting off, one release frees the lock however many times acquire was
		// called.
		sReceiverWakeLock.setReferenceCounted(false);
	}
	
	public static PowerManager.WakeLock getReceiverLock() {
		// Null means onCreate has not run in this process.
		if (sReceiverWakeLock != null)
			return sReceiverWakeLock;
		else
			throw new IllegalStateException("sReceiverWakeLock is not initialized! Have you forgotten to set <application android:name='...'>?");
	}

	protected abstract SyncResources newSyncResources();
	
	public static SyncResources getSyncResources(Context context) {
		if (context == null)
			throw new NullPointerException();
		// The application context must be a SyncApplication and newSyncResources must return
		// non-null, or IllegalStateException is thrown and nothing is cached.
		if (sSyncResources == null) {
			final Class<SyncApplication> c = SyncApplication.class;
			final Context applicationContext = context.getApplicationContext();
			if (c.isInstance(applicationContext))
				sSyncResources = ((SyncApplication) applicationContext).newSyncResources();
			else
				throw new IllegalStateException();
			if (sSyncResources == null)
				throw new IllegalStateException();
		}
		return sSyncResources;
	}
}
