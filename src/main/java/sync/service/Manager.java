/*
 * Runs submitted work one task at a time on a single background executor. A reference-counted
 * partial wake lock is held for each pending task: each task is wrapped, and the wrapper takes the
 * lock when it is created and releases it after the task runs. onDestroy clears the running flag
 * once, then queues an optional callback and a task that shuts the executor down, so earlier work
 * runs before the shutdown. onRecycle swaps in a new executor, resubmits the tasks that had not
 * started, and passes each new future to a hook that subclasses can override.
 */
package sync.service;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

import sync.service.log.Log;

public class Manager {

	private static final String TAG = "SYNCML/SERVICE";
	private static final String MANAGER_WAKE_LOCK = "Manager.mWakeLock";
	private final Context mContext;
	private final ThreadFactory mThreadFactory;
	/**
	 * Starts true, and only the first onDestroy sets it to false; after that onExecute accepts no
	 * more work.
	 */
	private final AtomicBoolean mRunning;
	private final Runnable mExecutorDeath;
	private ExecutorService mExecutorService;

	private final PowerManager.WakeLock mWakeLock;

	public Manager(Context context) {
		if (context == null) {
			throw new NullPointerException("invalid parameters");
		}
		mContext = context;
		mRunning = new AtomicBoolean(true);
		mThreadFactory = new BackgroundThreadFactory();
		mExecutorService = Executors.newSingleThreadExecutor(mThreadFactory);
		mExecutorDeath = new ExecutorDeath(mExecutorService);
		final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, MANAGER_WAKE_LOCK);
		// With reference counting, each acquire in a wrapper needs its own release, so the device
		// stays awake while any wrapped task is still pending.
		mWakeLock.setReferenceCounted(true);
	}

	public void onReceive(Intent intent) {
	}

	public void onCreate() {
	}

	public void onDestroy(Runnable callback) {
		// getAndSet lets only the first caller run the shutdown sequence.
		if (mRunning.getAndSet(false)) {
			Log.debug(TAG, "onDestroy(..), " + this.getClass().getSimpleName() + " is destroying itself");
			synchronized (this) {
				if (callback != null) {
					mExecutorService.execute(new WrappedRunnable(callback, this, mWakeLock));
				}
				// Queued after the callback, so the single thread runs earlier tasks and the
				// callback before it calls shutdownNow on its own executor.
				mExecutorService.execute(new WrappedRunnable(new ExecutorDeath(mExecutorService), this, mWakeLock));
			}
		}
	}

	public void onRecycle() {
		synchronized (this) {
			List<Runnable> list = null;
			if ((mExecutorService != null) && !mExecutorService.isShutdown()) {
				// shutdownNow returns the queued tasks that never started, and each still holds
				// one wake-lock count from its wrapper.
				list = mExecutorService.shutdownNow();
			}
			mExecutorService = Executors.newSingleThreadExecutor(mThreadFactory);
			if (list != null) {
				for (Runnable entry : list) {
					if (entry != null) {
						// Resubmitting wraps the task again and adds a count; for example, two
						// pending tasks raise the count from 2 to 4, and each run then releases 2.
						final Future<?> future = onExecute(entry);
						if (future != null) {
							onRecycledFuture(entry, future);
						} else {
							// When the manager has stopped, the task is dropped and only its old
							// wrapper's count is released here.
							mWakeLock.release();
						}
					}
				}
			}
		}
	}

	protected final Context getContext() {
		return mContext;
	}

	protected final boolean isRunning() {
		return mRunning.get();
	}

	public Future<?> onExecute(Runnable runnable) {
		if (runnable != null) {
			synchronized (this) {
				if (mRunning.get()) {
					return mExecutorService.submit(new WrappedRunnable(runnable, this, mWakeLock));
				}
			}
		}
		return null;
	}

	protected void onRecycledFuture(Runnable runnable, Future<?> future) {
	}

	/**
	 * Blocks until the task finishes and ignores any exception it threw; it returns at once if the
	 * manager has stopped or the runnable is null, and interruption is propagated.
	 */
	public void onBlockingExecute(Runnable runnable) throws InterruptedException {
		Future<?> future = onExecute(runnable);
		if (future != null) {
			try {
				future.get();
			}
			catch (ExecutionException ignore) {
			}
		}
	}

	protected final PowerManager.WakeLock getWakeLock() {
		return mWakeLock;
	}

	protected final ExecutorService getExecutorService() {
		synchronized (this) {
			return mExecutorService;
		}
	}

	public static interface ManagerFactory<ManagerType extends Manager> {

		public ManagerType newManager();

	}

	static class WrappedRunnable implements Runnable {

		private final Runnable mRunnable;
		private final Object mThreadLock;
		private final PowerManager.WakeLock mWakeLock;

		public WrappedRunnable(Runnable runnable, Object threadLock, PowerManager.WakeLock wakeLock) {
			mRunnable = runnable;
			mThreadLock = threadLock;
			mWakeLock = wakeLock;
			// The lock is taken on construction, so it is held from submission, not from the start
			// of run.
			mWakeLock.acquire();
		}

		@Override
		public void run() {
			try {
				if (mRunnable != null) {
					mRunnable.run();
				}
			}
			finally {
				// The release happens under the manager's monitor, the same lock that onRecycle
				// and onExecute hold.
				synchronized (mThreadLock) {
					mWakeLock.release();
				}
			}
		}

	}

	static class ExecutorDeath implements Runnable {

		private final ExecutorService mExecutorService;

		public ExecutorDeath(ExecutorService executorService) {
			mExecutorService = executorService;
		}

		@Override
		public void run() {
			// Calling shutdownNow from a task on this executor discards any tasks still queued
			// behind it.
			if (!mExecutorService.isShutdown()) {
				mExecutorService.shutdownNow();
			}
		}

	}

}
