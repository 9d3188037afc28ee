package sync.service.maintenance;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;

import java.util.concurrent.atomic.AtomicInteger;

import sync.service.SyncApplication;
import sync.service.log.Log;

/**
 * Provide an abstract class with all the necessary plumbing code for creating a
 * concrete implementation of a maintenance service. This involves extending
 * {@link android.app.Service}, implementing {@link android.os.Handler} and
 * adding a method structure that subclasses implement. Incoming intents are
 * translated into messages processed sequentially on a background handler
 * thread, and the service stops itself once the work for an intent is done.
 */
public abstract class AbstractMaintenanceService extends Service {

	protected static final String TAG = "SYNCML/MAINTENANCE";

	/**
	 * Consecutive ids from 1 to 8. Only their distinctness matters, because handleMessage
	 * dispatches on the value.
	 */
	protected static final int MSG_BOOT = 1;

	protected static final int MSG_PACKAGE_ALL = MSG_BOOT + 1;

	protected static final int MSG_PACKAGE_REPLACED = MSG_PACKAGE_ALL + 1;

	protected static final int MSG_PACKAGE_ADDED = MSG_PACKAGE_REPLACED + 1;

	protected static final int MSG_PACKAGE_REMOVED = MSG_PACKAGE_ADDED + 1;

	/**
	 * Sent once per finished asynchronous bind, with obj holding the shared AtomicInteger counter.
	 */
	protected static final int MSG_PACKAGE_LATCH = MSG_PACKAGE_REMOVED + 1;

	protected static final int MSG_PACKAGE_FINISH = MSG_PACKAGE_LATCH + 1;

	protected static final int MSG_EXIT = MSG_PACKAGE_FINISH + 1;

	private static final String PACKAGE_SCHEMA = "package:";

	private HandlerThread mHandlerThread;

	private Handler mHandler;

	/**
	 * Handler thread that executes all updates. Asynchronous replies are
	 * counted down through MSG_PACKAGE_LATCH, followed by MSG_PACKAGE_FINISH
	 * and MSG_EXIT.
	 */
	protected class MaintenanceHandler extends Handler {

		/**
		 * Class constructor
		 */
		public MaintenanceHandler(Looper looper) {
			super(looper);
		}

		/**
		 * @see android.os.Handler#handleMessage(android.os.Message)
		 */
		@Override
		public void handleMessage(Message msg) {
			// Every step runs in order on the single handler thread. arg1 carries the startId from
			// the first message through to MSG_EXIT.
			switch (msg.what) {
			case MSG_BOOT:
				Log.debug(TAG, "MSG_BOOT (" + msg.arg1 + ")");
				onBootCompleted();
				next(msg, MSG_EXIT);
				break;
			case MSG_PACKAGE_ALL:
				Log.debug(TAG, "MSG_PACKAGE_ALL (" + msg.arg1 + ")");
				// A false return means connections are pending. The chain then pauses until
				// MSG_PACKAGE_LATCH brings the counter to zero.
				if (onPackageDiscovery(null, msg.arg1)) {
					next(msg, MSG_PACKAGE_FINISH);
				}
				break;
			case MSG_PACKAGE_ADDED:
				Log.debug(TAG, "MSG_PACKAGE_ADDED (" + msg.arg1 + ", " + msg.obj
						+ ")");
				if (onPackageDiscovery((String) msg.obj, msg.arg1)) {
					next(msg, MSG_PACKAGE_FINISH);
				}
				break;
			case MSG_PACKAGE_REMOVED:
				Log.debug(TAG, "MSG_PACKAGE_REMOVED (" + msg.arg1 + ", "
						+ msg.obj + ")");
				if (onPackageRemoved((String) msg.obj)) {
					next(msg, MSG_PACKAGE_FINISH);
				}
				break;
			case MSG_PACKAGE_REPLACED:
				Log.debug(TAG, "MSG_PACKAGE_REPLACED (" + msg.arg1 + ", "
						+ msg.obj + ")");
				if (onPackageDiscovery((String) msg.obj, msg.arg1)) {
					next(msg, MSG_PACKAGE_FINISH);
				}
				break;
			case MSG_PACKAGE_LATCH:
				Log.debug(TAG, "MSG_PACKAGE_LATCH (" + msg.arg1 + ")");
				final AtomicInteger latch = (AtomicInteger) msg.obj;
				// Only the reply that reaches zero continues the chain, so MSG_PACKAGE_FINISH runs
				// once per batch.
				if (latch.decrementAndGet() == 0) {
					next(msg, MSG_PACKAGE_FINISH);
				}
				break;
			case MSG_PACKAGE_FINISH:
				Log.debug(TAG, "MSG_PACKAGE_FINISH (" + msg.arg1 + ")");
				onPackageDiscoveryFinished();
				next(msg, MSG_EXIT);
				break;
			case MSG_EXIT:
				Log.debug(TAG, "MSG_EXIT (" + msg.arg1 + "), stopping service");
				// stopSelf(int) stops the service only if startId is still the latest start
				// request. A newer intent keeps the service alive.
				stopSelf(msg.arg1);
				break;
			default:
				break;
			}
		}

		private void next(Message msg, int action) {
			// Only arg1 (the startId) is carried forward; obj is dropped, so later steps cannot
			// see the package name or counter.
			sendMessage(obtainMessage(action, msg.arg1, 0));
		}
	}

	/**
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		Log.debug(TAG, "#onCreate()");
		// Work runs off the main thread at background priority, one message at a time.
		mHandlerThread = new HandlerThread(
				"AbstractServiceDiscovery.mHandlerThread",
				Process.THREAD_PRIORITY_BACKGROUND);
		mHandlerThread.start();
		mHandler = new MaintenanceHandler(mHandlerThread.getLooper());
	}

	/**
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.debug(TAG, "#onDestroy()");
		// Quitting the looper discards any messages still queued.
		if(mHandlerThread != null)
			mHandlerThread.getLooper().quit();
	}

	/**
	 * @see android.app.Service#onStart(android.content.Intent, int)
	 */
	@Override
	public void onStart(Intent intent, final int startId) {
		Log.debug(TAG, "#onStart(" + intent + ", " + startId + ")");
		Message msg = null;
		// A null intent queues nothing but still reaches the lock release below.
		if (intent != null) {
			final String action = intent.getAction();
			if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
				msg = mHandler.obtainMessage(MSG_BOOT, startId, 0);
			} else if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
				final boolean replacing = intent.getBooleanExtra(
						Intent.EXTRA_REPLACING, false);
				// An add with EXTRA_REPLACING is an upgrade, so it is treated like
				// ACTION_PACKAGE_REPLACED.
				msg = mHandler.obtainMessage(replacing ? MSG_PACKAGE_REPLACED
						: MSG_PACKAGE_ADDED, startId, 0,
						packageName(intent.getDataString()));
			} else if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
				msg = mHandler.obtainMessage(MSG_PACKAGE_REPLACED, startId, 0,
						packageName(intent.getDataString()));
			} else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
				final boolean replacing = intent.getBooleanExtra(
						Intent.EXTRA_REPLACING, false);
				// The removal half of an upgrade is ignored, so registry rows for a package being
				// replaced are not deleted.
				if (!replacing) {
					msg = mHandler.obtainMessage(MSG_PACKAGE_REMOVED, startId,
							0, packageName(intent.getDataString()));
				}
			} else {
				// Any other action triggers full discovery of every package.
				msg = mHandler.obtainMessage(MSG_PACKAGE_ALL, startId, 0);
			}
		}
		if (msg != null) {
			mHandler.sendMessage(msg);
		}
		// BasicMaintenanceReceiver keeps the receiver lock held when it forwards here. It is
		// released once the work has been queued.
		if (SyncApplication.getReceiverLock().isHeld()) {
			Log.info("SYNC", "[L] Release (AbstractMaintenanceService)");
			SyncApplication.getReceiverLock().release();
		}
	}

	/**
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * When called this method should use the proper
	 * {@link android.content.ContentProvider} implementation to query the
	 * persisted device state and queue up processing regarding how the account
	 * state with this data should be maintained.
	 */
	protected abstract void onBootCompleted();

	/**
	 * When called this method should use the proper
	 * {@link android.content.ContentProvider} implementation to query the
	 * persisted device state regarding how the account state with this data
	 * should be maintained.
	 * 
	 * @param packageName is the packageName that has been added (not upgraded).
	 * The parameter set to null should be interpreted as that all static device
	 * information is to be reloaded.
	 * @param startId
	 * @return true if completed synchronously (without any need to block the
	 * message loop), otherwise the method should return false and schedule
	 * {@link #MSG_PACKAGE_LATCH}together with the arg1 initialized to the
	 * startId
	 */
	protected abstract boolean onPackageDiscovery(String packageName,
			int startId);

	/**
	 * When called this method should use the proper
	 * {@link android.content.ContentProvider} implementation to query the
	 * persisted device state regarding how the account state with this data
	 * should be maintained.
	 * 
	 * @param packageName is the packageName that has been removed (not
	 * upgraded).
	 * @return true if completed synchronously
	 */
	protected abstract boolean onPackageRemoved(String packageName);

	/**
	 * This method can carry out completion work once the last
	 * {@link #MSG_PACKAGE_LATCH} callback has been completed. It is called
	 * before the service is stopped (by {@link #MSG_EXIT}). Invocation takes
	 * place on the internal Handler thread.
	 */
	protected abstract void onPackageDiscoveryFinished();

	/**
	 * This method is used to grab a privileged Handler reference, needed for
	 * correct synchronization of asynchronous behavior. <b>Important:</b>Use
	 * with great care!
	 * 
	 * @return internal Handler associated with this service
	 */
	protected Handler getHandler() {
		// Posting through this handler serializes replies from other threads with the steps
		// already queued.
		return mHandler;
	}

	/**
	 * Strip the "package:" scheme from an intent data string to get the true
	 * packageName.
	 * 
	 * @param packageName
	 * @return packageName
	 */
	protected String packageName(String packageName) {
		// For example, "package:com.example.app" becomes "com.example.app". Null, empty or
		// scheme-less strings are returned unchanged.
		if (!TextUtils.isEmpty(packageName) && packageName.startsWith(PACKAGE_SCHEMA)) {
			return packageName.substring(PACKAGE_SCHEMA.length());
		}
		return packageName;
	}
}
