/*
 * Defines the glue for the sync service's RPC interfaces: abstract stub bases, wrappers that adapt
 * plain AIDL interfaces to those bases, and a callback list that delivers one event to every
 * registered remote listener. Wrappers obtained through the static asAbstract factories forward
 * each call to the wrapped interface and report its binder as their own. The callback list runs
 * broadcasts under a reentrant lock, so a broadcast started from inside another on the same thread
 * reuses the outer snapshot. The data-service helpers query data information, pick the entry
 * matching a URI and build a SyncStore or a device-information entry from it.
 */
package sync.service;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import java.util.concurrent.locks.ReentrantLock;

import se.melterel.keso.sync.devinf.DevInf;

import sync.service.log.Log;
import sync.service.provider.HashStrategy;
import sync.service.rpc.ICTType;
import sync.service.rpc.IDataInformation;
import sync.service.rpc.IDataService;
import sync.service.rpc.IDataSource;
import sync.service.rpc.ISyncCallback;
import sync.service.rpc.ISyncService;

import zaldero.rpc.IDataInformationTranslator;
import zaldero.rpc.hash.HashedDataSource;
import zaldero.rpc.sync.SyncStore;

public final class Product {

	/**
	 * Log tag shared by every warning and debug message written from the nested types.
	 */
	private static final String TAG = "SYNCML/RPC";

	/**
	 * Compile-time switches; with all set to true, logging guarded by them, such as the debug
	 * message in SyncApplication.onCreate, is always emitted.
	 */
	public static final boolean LOGD = true, LOGE = true, LOGI = true, LOGW = true;

	/**
	 * Keys for extras carried on sync intents; the code that puts a value and the code that reads
	 * it must use the same string.
	 */
	public static final String INTENT_EXTRA_DUMMY_INTERVAL = "dummyInterval", INTENT_EXTRA_DATABASE_IDS = "databaseIds", INTENT_EXTRA_NOTIFIED_SYNC = "notified", INTENT_EXTRA_ROAMING_OK = "roaming",
			INTENT_EXTRA_SESSION_ID = "sessionId";

	/**
	 * Adds nothing to the generated stub; implementations still provide every ISyncService method.
	 */
	public static abstract class AbstractISyncService extends ISyncService.Stub {
	};

	/**
	 * Callback base whose methods are all no-ops, so a listener overrides only the events it
	 * handles; being a stub, an instance has its own binder and can be passed across processes.
	 */
	public static abstract class AbstractISyncCallback extends ISyncCallback.Stub {

		/**
		 * Always wraps, even when asInterface returns a local object that already extends this
		 * class; the wrapper reports the binder of the object it wraps.
		 */
		public static AbstractISyncCallback asAbstractISyncCallback(IBinder binder) {
			return new ISyncCallbackWrapper(ISyncCallback.Stub.asInterface(binder));
		}

		/**
		 * Returns the argument itself when it already extends this class, so no second layer of
		 * forwarding is added; any other implementation, such as a remote proxy, is wrapped.
		 */
		public static AbstractISyncCallback asAbstractISyncCallback(ISyncCallback binder) {
			return binder instanceof AbstractISyncCallback ? (AbstractISyncCallback) binder : new ISyncCallbackWrapper(binder);
		}

		@Override
		public void onDatabaseSynchronizationEnd(String database, long sessionId) throws RemoteException {
		}

		@Override
		public void onDatabaseSynchronizationStart(String database, long sessionId) throws RemoteException {
		}

		@Override
		public void onItemsReceived(String database, int nNew, int nUpdated, long sessionId) throws RemoteException {
		}

		@Override
		public void onItemsSent(String database, int nNew, int nUpdated, long sessionId) throws RemoteException {
		}

		@Override
		public void onMessage(String database, String message) throws RemoteException {
		}

		@Override
		public void onNumberOfChanges(String database, int total, long sessionId) throws RemoteException {
		}

		@Override
		public void onSynchronizationError(String database, int senmlErrorCode, int smlErrorCode, boolean fatal, long sessionId)
				throws RemoteException {
		}

		@Override
		public void onSynchronizationJoin(String database) throws RemoteException {
		}

		@Override
		public void onSynchronizationStart(String database) throws RemoteException {
		}

		@Override
		public void onSynchronizationStop(String database, boolean success) throws RemoteException {
		}
	};

	/**
	 * Makes any ISyncCallback usable where an AbstractISyncCallback is expected, forwarding every
	 * event unchanged and letting RemoteException propagate to the caller.
	 */
	private static final class ISyncCallbackWrapper extends AbstractISyncCallback {

		private final ISyncCallback mCallback;

		public ISyncCallbackWrapper(ISyncCallback callback) {
			mCallback = callback;
		}

		/**
		 * Returns the wrapped binder rather than the wrapper's own stub binder, so binder
		 * identity, for example as a RemoteCallbackList key, matches the wrapped callback.
		 */
		@Override
		public IBinder asBinder() {
			return mCallback.asBinder();
		}

		@Override
		public void onDatabaseSynchronizationStart(String database, long sessionId) throws RemoteException {
			mCallback.onDatabaseSynchronizationStart(database, sessionId);
		}

		@Override
		public void onDatabaseSynchronizationEnd(String database, long sessionId) throws RemoteException {
			mCallback.onDatabaseSynchronizationEnd(database, sessionId);
		}

		@Override
		public void onItemsReceived(String database, int nNew, int nUpdated, long sessionId) throws RemoteException {
			mCallback.onItemsReceived(database, nNew, nUpdated, sessionId);
		}

		@Override
		public void onItemsSent(String database, int nNew, int nUpdated, long sessionId) throws RemoteException {
			mCallback.onItemsSent(database, nNew, nUpdated, sessionId);
		}

		@Override
		public void onMessage(String database, String message) throws RemoteException {
			mCallback.onMessage(database, message);
		}

		@Override
		public void onNumberOfChanges(String database, int total, long sessionId) throws RemoteException {
			mCallback.onNumberOfChanges(database, total, sessionId);
		}

		@Override
		public void onSynchronizationError(String database, int senmlErrorCode, int smlErrorCode, boolean fatal, long sessionId)
				throws RemoteException {
			mCallback.onSynchronizationError(database, senmlErrorCode, smlErrorCode, fatal, sessionId);
		}

		@Override
		public void onSynchronizationJoin(String database) throws RemoteException {
			mCallback.onSynchronizationJoin(database);
		}

		@Override
		public void onSynchronizationStart(String database) throws RemoteException {
			mCallback.onSynchronizationStart(database);
		}

		@Override
		public void onSynchronizationStop(String database, boolean success) throws RemoteException {
			mCallback.onSynchronizationStop(database, success);
		}
	}

	/**
	 * Registry of remote callbacks that is itself an ISyncCallback: calling an event method on it
	 * delivers that event to every registered callback.
	 */
	public static class AbstractISyncCallbackList extends RemoteCallbackList<ISyncCallback> implements ISyncCallback {

		/**
		 * Held from beginBroadcast until the matching finishBroadcast; it blocks broadcasts from
		 * other threads and counts nesting on the owning thread.
		 */
		private final ReentrantLock mLock = new ReentrantLock();

		/**
		 * Size of the current broadcast snapshot; -1 until the first outermost broadcast sets it,
		 * then reused unchanged by nested broadcasts.
		 */
		private int mNumberOfCallbacks = -1;

		@Override
		public int beginBroadcast() {
			mLock.lock();
			// A nested call on the same thread raises the hold count above 1 and skips
			// super.beginBroadcast, which RemoteCallbackList rejects while a broadcast is active;
			// e.g. an onMessage fired from inside an onItemsSent broadcast sees hold count 2 and
			// gets the outer count.
			if (mLock.getHoldCount() == 1)
				mNumberOfCallbacks = super.beginBroadcast();
			return mNumberOfCallbacks;
		}
		
		@Override
		public void finishBroadcast() {
			try {
				// Only the outermost call ends the RemoteCallbackList broadcast, while the unlock
				// in finally runs every time so each beginBroadcast is balanced; a call without a
				// prior beginBroadcast throws IllegalMonitorStateException from unlock.
				if (mLock.getHoldCount() == 1)
					super.finishBroadcast();
			} finally {
				mLock.unlock();
			}
		}
		
		@Override
		public boolean register(ISyncCallback callback) {
			// When RemoteCallbackList refuses the callback, for example after the list is killed,
			// onRegister is skipped and false is returned.
			final boolean success = super.register(callback);
			if (success) {
				// onRegister always receives an AbstractISyncCallback: an instance of that class
				// is passed as it is, anything else is wrapped around the same binder.
				if (callback instanceof AbstractISyncCallback)
					onRegister(((AbstractISyncCallback) callback));
				else
					onRegister(AbstractISyncCallback.asAbstractISyncCallback(callback));
			}
			return success;
		}

		/**
		 * Called after a callback has been registered successfully. The super implementation does nothing.
		 */
		protected void onRegister(AbstractISyncCallback callback) {
		}

		@Override
		public void onDatabaseSynchronizationStart(String database, long sessionId) {
			// Each broadcast method follows this pattern: take the snapshot, call each item, log
			// and skip any RemoteException so one failing listener does not stop delivery to the
			// rest, and finish in finally so the lock is released even if a callback throws an
			// unchecked exception.
			final int n = beginBroadcast();
			try {
				for (int i = 0; i < n; i++) {
					try {
						getBroadcastItem(i).onDatabaseSynchronizationStart(database, sessionId);
					} catch (RemoteException e) {
						Log.warn(TAG, "Error calling onDatabaseSynchronizationStart(" + database + "," + sessionId + ")", e);
					}
				}
			} finally {
				finishBroadcast();
			}
		}

		@Override
		public void onDatabaseSynchronizationEnd(String database, long sessionId) {
			final int n = beginBroadcast();
			try {
				for (int i = 0; i < n; i++) {
					try {
						getBroadcastItem(i).onDatabaseSynchronizationEnd(database, sessionId);
					} catch (RemoteException e) {
						Log.warn(TAG, "Error calling onDatabaseSynchronizationEnd(" + database + "," + sessionId + ")", e);
					}
				}
			} finally {
				finishBroadcast();
			}
		}

		@Override
		public void onItemsReceived(String database, int nNew, int nUpdated, long sessionId) {
			final int n = beginBroadcast();
			try {
				for (int i = 0; i < n; i++) {
					try {
						getBroadcastItem(i).onItemsReceived(database, nNew, nUpdated, sessionId);
					} catch (RemoteException e) {
						Log.warn(TAG, "Error calling onItemsReceived(" + database + "," + nNew + "," + nUpdated + "," + sessionId + ")", e);
					}
				}
			} finally {
				finishBroadcast();
			}
		}

		@Override
		public void onItemsSent(String database, int nNew, int nUpdated, long sessionId) {
			final int n = beginBroadcast();
			try {
				for (int i = 0; i < n; i++) {
					try {
						getBroadcastItem(i).onItemsSent(database, nNew, nUpdated, sessionId);
					} catch (RemoteException e) {
						Log.warn(TAG, "Error calling onItemsSent(" + database + "," + nNew + "," + nUpdated + "," + sessionId + ")", e);
					}
				}
			} finally {
				finishBroadcast();
			}

		}

		@Override
		public void onMessage(String database, String message) {
			final int n = beginBroadcast();
			try {
				for (int i = 0; i < n; i++) {
					try {
						getBroadcastItem(i).onMessage(database, message);
					} catch (RemoteException e) {
						Log.warn(TAG, "Error calling onMessage(" + database + "," + message + ")", e);
					}
				}
			} finally {
				finishBroadcast();
			}
		}

		@Override
		public void onNumberOfChanges(String database, int total, long sessionId) {
			final int n = beginBroadcast();
			try {
				for (int i = 0; i < n; i++) {
					try {
						getBroadcastItem(i).onNumberOfChanges(database, total, sessionId);
					} catch (RemoteException e) {
						Log.warn(TAG, "Error calling onNumberOfChanges(" + database + "," + total + "," + sessionId + ")", e);
					}
				}
			} finally {
				finishBroadcast();
			}
		}

		@Override
		public void onSynchronizationError(String database, int senmlErrorCode, int smlErrorCode, boolean fatal, long sessionId) {
			final int n = beginBroadcast();
			try {
				for (int i = 0; i < n; i++) {
					try {
						getBroadcastItem(i).onSynchronizationError(database, senmlErrorCode, smlErrorCode, fatal, sessionId);
					} catch (RemoteException e) {
						Log.warn(TAG, "Error calling onSynchronizationError(" + database + "," + senmlErrorCode + "," + smlErrorCode + ","
								+ fatal + "," + sessionId + ")", e);
					}
				}
			} finally {
				finishBroadcast();
			}
		}

		@Override
		public void onSynchronizationJoin(String database) {
			final int n = beginBroadcast();
			try {
				for (int i = 0; i < n; i++) {
					try {
						getBroadcastItem(i).onSynchronizationJoin(database);
					} catch (RemoteException e) {
						Log.warn(TAG, "Error calling onSynchronizationJoin(" + database + ")", e);
					}
				}
			} finally {
				finishBroadcast();
			}
		}

		@Override
		public void onSynchronizationStart(String database) {
			final int n = beginBroadcast();
			try {
				for (int i = 0; i < n; i++) {
					try {
						getBroadcastItem(i).onSynchronizationStart(database);
					} catch (RemoteException e) {
						Log.warn(TAG, "Error calling onSynchronizationStart(" + database + ")", e);
					}
				}
			} finally {
				finishBroadcast();
			}
		}

		@Override
		public void onSynchronizationStop(String database, boolean success) {
			final int n = beginBroadcast();
			try {
				for (int i = 0; i < n; i++) {
					try {
						getBroadcastItem(i).onSynchronizationStop(database, success);
					} catch (RemoteException e) {
						Log.warn(TAG, "Error calling onSynchronizationStop(" + database + "," + success + ")", e);
					}
				}
			} finally {
				finishBroadcast();
			}
		}

		@Override
		public IBinder asBinder() {
			// The list has no binder of its own, so it cannot be passed to another process or
			// registered in a RemoteCallbackList; asking for one throws.
			throw new UnsupportedOperationException("Cannot create IBinder");
		}
	}

	/**
	 * Base for data-service stubs, plus static helpers that turn a data service's information into
	 * device information or a SyncStore.
	 */
	public static abstract class AbstractIDataService extends IDataService.Stub {

		/**
		 * Wraps whatever asInterface returns, local object or proxy, so the caller always gets an
		 * AbstractIDataService that reports the given binder.
		 */
		public static AbstractIDataService asAbstractIDataService(IBinder binder) {
			return new IDataServiceWrapper(IDataService.Stub.asInterface(binder));
		}

		/**
		 * Appends only the first IDataInformation entry to devinf and returns true; returns false
		 * when the service returns null or an empty array, or fails with a RemoteException, which
		 * is logged.
		 */
		public static boolean fillDevInf(DevInf devinf, AbstractIDataService dataService) {

			boolean added = false;

			try {

				IDataInformation[] infos = dataService.getDataInformation(12);

				if (infos != null && infos.length > 0) {

					new IDataInformationTranslator().append(devinf, infos[0]);
					added = true;
				}

			} catch (RemoteException ex) {

				Log.warn(TAG, "Error reading IDataInformation", ex);
			}

			return added;
		}

		public static SyncStore asSyncStore(ContentResolver resolver, AbstractIDataService dataAdapter, HashStrategy strategy,
				Uri uri, String uriParameter, int syncType) {

			SyncStore store = null;

			try {

				// Queried with the same sync type value that fillDevInf uses.
				IDataInformation[] infos = dataAdapter.getDataInformation(12);
				IDataSource dataSource = null;

				if (infos != null && infos.length > 0) {

					// The loop stops as soon as a store exists; an entry whose uri matches but
					// that yields no data source is logged, and the search continues with later
					// entries.
					for (int i = 0; store == null && i < infos.length; i++) {

						IDataInformation info = infos[i];

						Log.debug(TAG, "Comparing " + uriParameter + " with " + info.uri);
						// uriParameter must not be null, since equals is called on it.
						if (uriParameter.equals(info.uri)) {

							// Requests the source for the full uri string and the matched entry's
							// first transmittable content type.
							dataSource = dataAdapter.getDataSourceForCTType(uri.toString(), syncType, info.transmittable[0]);

							if (dataSource != null) {

								// Equivalent to !supportsChangeLog || repeatsModifications: the
								// source is used directly only when it keeps a change log and does
								// not repeat modifications; e.g. true/true is wrapped in a
								// HashedDataSource built from the same uri, strategy and info,
								// while true/false is not.
								if (!info.supportsChangeLog || (info.supportsChangeLog && info.repeatsModifications)) {

									Log.debug(TAG, "IDataSource does not supply its own complete change-log, wrapping in HashedDataSource");
									dataSource = new HashedDataSource(uri, strategy, info, dataSource);
								}

								store = new SyncStore(dataSource, info, resolver, strategy, uri);

							} else
								Log.warn(TAG, "IDataService did not return an IDataSource, cannot build SyncStore");
						}
					}

					if (store == null)
						Log.debug(TAG, "No SyncStore built for " + uriParameter + "! Skipping IDataService.");

				} else
					Log.warn(TAG, "No IDataInformation returned from IDataService, cannot build SyncStore");

			} catch (RemoteException ex) {

				// A RemoteException at any step is logged, and null is returned because no store
				// has been built by then.
				Log.warn(TAG, "Error creating SyncStore", ex);
			}

			return store;
		}
	}

	/**
	 * Forwards each IDataService call to the wrapped interface unchanged, exceptions included.
	 */
	private static final class IDataServiceWrapper extends AbstractIDataService {

		private final IDataService mDataService;

		public IDataServiceWrapper(IDataService dataService) {
			mDataService = dataService;
		}

		@Override
		public IBinder asBinder() {
			// Reporting the wrapped binder keeps binder identity equal to that of the wrapped
			// service.
			return mDataService.asBinder();
		}

		@Override
		public IDataInformation[] getDataInformation(int syncType) throws RemoteException {
			return mDataService.getDataInformation(syncType);
		}

		@Override
		public IDataSource getDataSourceForCTType(String uri, int syncType, ICTType devInfCTDataType) throws RemoteException {
			return mDataService.getDataSourceForCTType(uri, syncType, devInfCTDataType);
		}

		@Override
		public void setDataInformation(int syncType, Uri uri, IDataInformation[] infos) throws RemoteException {
			mDataService.setDataInformation(syncType, uri, infos);
		}

		@Override
		public Intent getSettingsIntent(String database) throws RemoteException {
			return mDataService.getSettingsIntent(database);
		}
	}

	/**
	 * Empty base for data-source stubs; implementations supply every IDataSource method.
	 */
	public static abstract class AbstractIDataSource extends IDataSource.Stub {
	};
}
