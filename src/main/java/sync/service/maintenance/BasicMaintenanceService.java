/*
 * Keeps the account registry content provider in step with installed IDataService implementations.
 * Package discovery first writes information that StaticMaintenanceManager returns. It then binds
 * to each matching component. Each connection writes what the remote service reports and posts
 * MSG_PACKAGE_LATCH with a counter shared by all connections, so the base handler finishes the
 * start only after the last reply. Removal deletes registry rows by package name, and boot
 * reschedules repeating synchronizations.
 */
package sync.service.maintenance;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import sync.service.SyncConstants;
import sync.service.log.Log;
import sync.service.provider.Account;
import sync.service.rpc.IDataInformation;
import sync.service.rpc.IDataService;

/**
 * Concrete implementation of
 * {@link sync.service.maintenance.AbstractMaintenanceService}. It persists the
 * static meta-information discovered from IDataService implementations
 * directly into the account registry {@link android.content.ContentProvider}
 * and reschedules repeating synchronizations on boot.
 */
public class BasicMaintenanceService extends AbstractMaintenanceService {

	/**
	 * Identifies a registry row by the component's package and class, as used by getId.
	 */
	private static final String COMPONENT_SELECTION = "_packagename=? AND _classname=?"; //$NON-NLS-1$

	/**
	 * Used to delete any row holding the same client URI before a new row is inserted.
	 */
	private static final String CLIENTURI_SELECTION = "_clienturi=?"; //$NON-NLS-1$

	private RepeatingSynchronizationManager mRepeatingSynchronizationManager;

	@Override
	public void onCreate() {
		// The base class starts the handler thread here, and all the callbacks below except the
		// service connection run on that thread.
		super.onCreate();
		this.mRepeatingSynchronizationManager = new RepeatingSynchronizationManager(this);
	}

	/**
	 * @see sync.service.maintenance.AbstractMaintenanceService#onBootCompleted()
	 */
	@Override
	protected void onBootCompleted() {
		this.mRepeatingSynchronizationManager.rescheduleAll();
	}

	/**
	 * @see sync.service.maintenance.AbstractMaintenanceService#onPackageDiscovery(java.lang.String,
	 * int)
	 */
	@Override
	protected boolean onPackageDiscovery(final String packageName,
			final int startId) {
		final StaticMaintenanceManager manager = new StaticMaintenanceManager(
				this);
		// True tells the base handler to post MSG_PACKAGE_FINISH at once. It becomes false only
		// when at least one bind succeeds.
		boolean synchronous = true;
		// The list starts empty and is read only after the call, so any components to bind come
		// from what getIDataInformation adds to it.
		final List<ComponentName> componentNames = new ArrayList<ComponentName>();
		final Map<ComponentName, IDataInformation> information = manager
				.getIDataInformation(componentNames);
		for (Map.Entry<ComponentName, IDataInformation> pairs : information
				.entrySet()) {
			final IDataInformation dataInformation = pairs.getValue();
			final ComponentName component = pairs.getKey();
			// onServiceInformation reads transmittable[0], so entries without transmittable data
			// are not written.
			if (dataInformation.transmittable != null
					&& dataInformation.transmittable.length > 0) {
				onServiceInformation(dataInformation, component);
			}
		}
		if (!componentNames.isEmpty()) {
			Log.debug(TAG, "Connecting to " + componentNames.size() //$NON-NLS-1$
					+ " implementations of " + SyncConstants.ACTION_IDATASERVICE); //$NON-NLS-1$
			final ArrayList<IDataServiceConnection> connections = new ArrayList<IDataServiceConnection>();
			// Every queued connection is counted before any bind starts. For example, with three
			// components and one failed bind, the count goes 3 → 2. The two replies then take it
			// to 1 and then 0, and the last one triggers MSG_PACKAGE_FINISH.
			final AtomicInteger latch = new AtomicInteger(0);
			for (ComponentName component : componentNames) {
				Log.debug(TAG, component + ", filter=" + packageName);
				// A null name comes from MSG_PACKAGE_ALL and binds every component. Otherwise only
				// components of the added or replaced package are bound.
				if (packageName == null
						|| packageName.equals(component.getPackageName())) {
					final Intent target = new Intent(
							SyncConstants.ACTION_IDATASERVICE);
					target.setComponent(component);
					latch.incrementAndGet();
					connections.add(new IDataServiceConnection(target, latch,
							startId));
					Log.debug(TAG, "Added connection to " + //$NON-NLS-1$
							target.getComponent()
							+ " in queue"); //$NON-NLS-1$
				}
			}
			if (!connections.isEmpty()) {
				synchronous = true;
				for (IDataServiceConnection connection : connections) {
					try {
						if(bindService(connection.getIntent(), connection,
								Context.BIND_AUTO_CREATE)) {
							synchronous = false;
						} else {
							Log.warn(TAG, "Unable to connect to " + connection.getIntent());
							// A failed bind never posts MSG_PACKAGE_LATCH, so its share is counted
							// down here. If every bind fails, synchronous stays true and the base
							// finishes directly.
							latch.decrementAndGet();
						}
					} catch(SecurityException e) {
						Log.warn(TAG, "Unable to connect to "
								+ connection.getIntent(), e);
						latch.decrementAndGet();
					}
				}
			}
		} else if(information.isEmpty()) {
			Log.debug(TAG, "No services found, deleting all rows in "+ Account.Registry.CONTENT_URI);
			// Reached only when neither components nor information were found. The whole registry
			// is then cleared.
			getContentResolver().delete(Account.Registry.CONTENT_URI, null, null);
		}
		return synchronous;
	}

	/**
	 * @see sync.service.maintenance.AbstractMaintenanceService#onPackageRemoved(java.lang.String)
	 */
	@Override
	protected boolean onPackageRemoved(String packageName) {
		// An empty name deletes nothing, but the method still returns true so the base moves on to
		// MSG_PACKAGE_FINISH.
		if (!TextUtils.isEmpty(packageName)) {
			Log.debug(TAG, "Deleting rows in "+ Account.Registry.CONTENT_URI + " with the packageName="+packageName);
			getContentResolver().delete(Account.Registry.CONTENT_URI,
					"_packagename=?", new String[] { packageName }); //$NON-NLS-1$
		}
		return true;
	}

	/**
	 * @see sync.service.maintenance.AbstractMaintenanceService#onPackageDiscoveryFinished()
	 */
	@Override
	protected void onPackageDiscoveryFinished() {
	}

	/**
	 * @param info
	 * @param componentName
	 */
	protected void onServiceInformation(IDataInformation info,
			ComponentName componentName) {
		// If the authority fails validation, nothing is written for this entry.
		if (StaticMaintenanceManager.validAuthority(this, info.authority)) {
			final ContentValues values = new ContentValues();
			values.put("_clienturi", info.uri);
			values.put("_name", info.name);
			values.put("_authority", info.authority);
			values.put("_description", info.description);
			// Only the first transmittable type is stored as the row's MIME type.
			values.put("_mimeType", info.transmittable[0].ctType);
			values.put("_packagename",
					componentName.getPackageName());
			values.put("_classname", componentName.getClassName());
			boolean syncable = true;
			if (info.maxSdk > 0 || info.minSdk > 0) {
				final int sdk = Build.VERSION.SDK_INT;
				// A bound of 0 or below means no limit. For example, with minSdk 14 and maxSdk 0,
				// a device at 10 gets _syncable 0 and a device at 21 gets 1.
				if ((sdk > info.maxSdk && info.maxSdk >= 1)
						|| (sdk < info.minSdk && info.minSdk >= 1)) {
					syncable = false;
				}
			}
			values.put("_syncable", syncable ? 1 : 0);
			final ContentResolver contentResolver = getContentResolver();
			Long id = getId(contentResolver, componentName.getPackageName(), componentName.getClassName());
			// An existing row for this component is updated in place. If there is no row, or the
			// update touched none, a new row is inserted instead.
			if(id == null || contentResolver.update(ContentUris.withAppendedId(Account.Registry.CONTENT_URI, id), values, null,
					null) == 0) {
				id = null;
			}
			if (id == null) {
				// Clears rows from other components that claim the same client URI before the
				// insert.
				contentResolver.delete(Account.Registry.CONTENT_URI,
						CLIENTURI_SELECTION,
						new String[] { values.getAsString("_clienturi") });
				contentResolver.insert(Account.Registry.CONTENT_URI, values);
			}
		} else {
			Log.debug(TAG, "No accessible provider matching " + info.authority + ", syncable=0");
		}
	}

	/**
	 * Returns the _id of the first row matching package and class, or null when there is none or
	 * the query returns no cursor.
	 */
	protected Long getId(final ContentResolver contentResolver,
			final String packageName, final String className) {
		Long result = null;
		final Cursor cursor = contentResolver.query(Account.Registry.CONTENT_URI,
				new String[] { "_id" }, COMPONENT_SELECTION,
				new String[] { packageName, className }, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					result = cursor.getLong(0);
				}
			} finally {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * Check if a IDataService is available for interrogation about static
	 * client meta-information
	 */
	protected class IDataServiceConnection implements ServiceConnection {

		private final Intent mIntent;

		/**
		 * Shared by every connection started in one discovery pass, and passed along in
		 * MSG_PACKAGE_LATCH for the handler to count down.
		 */
		private final AtomicInteger mLatch;

		/**
		 * Sent back as arg1 so the later MSG_PACKAGE_FINISH and MSG_EXIT stop the matching start.
		 */
		private final int mStartId;

		public IDataServiceConnection(final Intent target,
				final AtomicInteger latch, int startId) {
			mIntent = target;
			mLatch = latch;
			mStartId = startId;
		}

		/**
		 * @return the intent
		 */
		public Intent getIntent() {
			return mIntent;
		}

		/**
		 * @return the startId
		 */
		protected int getStartId() {
			return mStartId;
		}

		/**
		 * @return the latch
		 */
		protected AtomicInteger getLatch() {
			return mLatch;
		}

		/**
		 * @see android.content.ServiceConnection#onServiceConnected(android.content.ComponentName,
		 * android.os.IBinder)
		 */
		@Override
		public void onServiceConnected(final ComponentName componentName,
				final IBinder service) {
			try {
				Log.debug(TAG, "Connected to " + componentName);
				final IDataService dataService = IDataService.Stub
						.asInterface(service);
				// 12 selects every kind of transmittable data
				final IDataInformation[] dataInformations = dataService
						.getDataInformation(12);
				for (int i = 0; i < dataInformations.length; i++) {
					IDataInformation dataInformation = dataInformations[i];
					// onServiceInformation reads uri and transmittable[0].ctType, so entries
					// missing any of them are skipped.
					if (dataInformation.uri != null
							&& dataInformation.transmittable != null
							&& dataInformation.transmittable.length > 0
							&& dataInformation.transmittable[0] != null
							&& dataInformation.transmittable[0].ctType != null) {
						// A name of 0 means no label resource was given. The service's own
						// labelRes from the package manager is used instead.
						if (dataInformation.name == 0) {
							try {
								dataInformation.name = getPackageManager()
										.getServiceInfo(componentName,
												PackageManager.GET_META_DATA).labelRes;
							} catch (PackageManager.NameNotFoundException e) {
								Log.warn(TAG,
										"Error retrieving service label from "
												+ componentName, e);
							}
						}
						onServiceInformation(dataInformation, componentName);
					}
				}
			} catch (RemoteException e) {
				Log.warn(TAG,
						"Error retrieving IDataInformation from "
								+ componentName, e);
			} finally {
				// Posting from finally keeps the count moving even after a RemoteException.
				// Unbinding afterwards makes each connection one-shot.
				final Handler handler = getHandler();
				handler.sendMessage(handler.obtainMessage(MSG_PACKAGE_LATCH,
						mStartId, 0, mLatch));
				unbindService(this);
			}
		}

		/**
		 * @see android.content.ServiceConnection#onServiceDisconnected(android.content.ComponentName
		 * )
		 */
		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	}
}
