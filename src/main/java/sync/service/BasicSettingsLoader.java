package sync.service;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import se.melterel.keso.sync.ClientSettings;
import se.melterel.keso.sync.StoreSettings;
import se.melterel.keso.sync.devinf.DevInf;

import sync.service.log.Log;
import sync.service.provider.Account;
import sync.service.provider.CachedMappings;
import sync.service.provider.HashStrategy;
import sync.service.rpc.IDataInformation;
import sync.service.rpc.IDataService;

import zaldero.rpc.DevInfTranslator;
import zaldero.rpc.sync.SyncStore;

/**
 * Loads settings needed by a synchronization session from the configuration store.
 */
public class BasicSettingsLoader {
	private static final String TAG = "SYNCML/SETTINGS";
	
	/** The application context. */
	private final Context mContext;
	
	/** The {@link ContentResolver}. */
	private final ContentResolver mContentResolver;
	
	/** The strategy used to hash content for change detection. */
	private final HashStrategy mHashStrategy;
	
	/** The {@link CachedMappings} instance. */
	private final CachedMappings mCachedMappings;
	
	/** Model specific identifiers. */
	private final ModelIdentifiers mModelIdentifiers;
	
	/** The unique device identifier. */
	private final String mDeviceId;
	
	/** The client's maximum potential message size */
	private int mMaxMessageSize = 20000;
	
	/** The projection used to retrieve account settings. */
	protected static final String[] ACCOUNT_PROJECTION = new String[] { "_serveruri",
		"_serveruser", "_serverpassword", "_serverauthmethod",
		"_servernonce", "_devinfsent", "_devinfreceived" };
	
	/** Index in the account projection for the server uri. */
	protected static final int A_SERVERURI_IDX = 0;
	
	/** Index in the account projection for the server user. */
	protected static final int A_SERVERUSER_IDX = 1;
	
	/** Index in the account projection for the server password. */
	protected static final int A_SERVERPASSWORD_IDX = 2;
	
	/** Index in the account projection for the server authentication method. */
	protected static final int A_SERVERAUTHMETHOD_IDX = 3;
	
	/** Index in the account projection for the server nonce. */
	protected static final int A_SERVERNONCE_IDX = 4;
	
	/** Index in the account projection for the device information sent flag. */
	protected static final int A_DEVINF_SENT_IDX = 5;
	
	/** Index in the account projection for the device information received flag. */
	protected static final int A_DEVINF_RECEIVED_IDX = 6;
	
	/** The projection used to return registered databases. */
	protected static final String[] DATABASE_REGISTRY_PROJECTION = new String[] { "_id", "_clienturi",
		"_serveruri", "_synctype", "_clientanchor", "_packagename", "_classname",
		"_suspended" };
	
	/** Index in the database registry projection for the database identifier. */
	protected static final int D_ID_IDX = 0;
	
	/** Index in the database registry projection for the client uri. */
	protected static final int D_CLIENTURI_IDX = 1;
	
	/** Index in the database registry projection for the server uri. */
	protected static final int D_SERVERURI_IDX = 2;
	
	/** Index in the database registry projection for the synchronization type. */
	protected static final int D_SYNCTYPE_IDX = 3;
	
	/** Index in the database registry projection for the client anchor. */
	protected static final int D_CLIENTANCHOR_IDX = 4;
	
	/** Index in the database registry projection for package name. */
	protected static final int D_PACKAGE_NAME_IDX = 5;
	
	/** Index in the database registry projection for class name. */
	protected static final int D_CLASS_NAME_IDX = 6;
	
	/** Index in the database registry projection for the suspend state. */
	protected static final int D_SUSPENDED_IDX = 7;
	
	/** The default device identifier to use if one cannot be obtained. Given to support running on emulators. */
	private static final String NO_DEVICE_ID = "000000000000000";
	
	/**
	 * Creates a new instance of this class using the provided context.
	 * 
	 * @param context the context
	 * @param hashStrategy the strategy used to hash content for change detection
	 * @param cachedMappings the {@link CachedMappings} instance
	 * @param modelIdentifiers the model specific identifiers
	 * @throws NullPointerException if {@code context}, {@code hashStrategy}, {@code cachedMappings} or {@code modelIdentifiers} is null
	 */
	public BasicSettingsLoader(Context context, HashStrategy hashStrategy, CachedMappings cachedMappings, ModelIdentifiers modelIdentifiers) {
		// All four collaborators are required because they are kept in final fields and used
		// without further null checks.
		if (context == null || hashStrategy == null || cachedMappings == null || modelIdentifiers == null)
			throw new NullPointerException();
		mContext = context;
		mHashStrategy = hashStrategy;
		mCachedMappings = cachedMappings;
		mModelIdentifiers = modelIdentifiers;
		mContentResolver = mContext.getContentResolver();
		mMaxMessageSize = 20000;
		// newDeviceId() is overridable and runs from this constructor, so an override runs before
		// any subclass fields are assigned. Only the fields set above it are ready.
		mDeviceId = newDeviceId(mModelIdentifiers.getDeviceType());
	}
	
	/**
	 * Sets client settings.
	 * 
	 * @param settings the {@link ClientSettings} instance
	 * @param accountUri the account uri
	 * @param sessionId the session identifier
	 * @param databaseIds the database identifiers to synchronize or null to use the stored settings
	 * @return true if settings were obtained successfully
	 */
	public boolean onClientSettings(ClientSettings settings, Uri accountUri, long sessionId, long[] databaseIds) {
		// first retrieve basic account settings
		boolean result = false;
		// A null cursor, an empty cursor, a credentials error or a failed store load all leave
		// result false.
		Cursor cursor = mContentResolver.query(accountUri, ACCOUNT_PROJECTION, null, null, null);
		if (cursor != null) {
			try {
				// Only the first row is read. Any further rows for the same account URI are
				// ignored.
				if (cursor.moveToFirst()) {
					// get basic settings
					settings.setClientId(mDeviceId);
					// The account's server URI is also used as the server identifier.
					settings.setServerId(cursor.getString(A_SERVERURI_IDX));

					// get credentials (can throw an IOException)
					settings.setServerCredentials(cursor.getString(A_SERVERUSER_IDX), cursor.getString(A_SERVERPASSWORD_IDX),
							cursor.getString(A_SERVERNONCE_IDX));
					settings.setAuthenticationType(cursor.getString(A_SERVERAUTHMETHOD_IDX));

					// basic settings
					settings.setDeviceInformationReceived(!cursor.isNull(A_DEVINF_RECEIVED_IDX) && cursor.getInt(A_DEVINF_RECEIVED_IDX) != 0);
					// A NULL flag column reads as false, and any nonzero value reads as true. This
					// matches the 1/0 written by onCommitClientSettings().
					settings.setDeviceInformationSent(!cursor.isNull(A_DEVINF_SENT_IDX) && cursor.getInt(A_DEVINF_SENT_IDX) != 0);

					// get device information
					settings.setMaximumMessageSize(getMaxMessageSize());
					// A new DevInf is built for every session from the model identifiers and the
					// device id fixed at construction.
					settings.setDeviceInformation(getDeviceInformation());

					// set optional session id
					if (sessionId != 0)
						settings.setSessionId(String.valueOf(sessionId));

					// load settings for all registered databases
					result = onStoreSettings(settings, Account.DatabaseRegistryView.getUriForAccount(accountUri), ContentUris.parseId(accountUri),
							databaseIds);
				} else {
					Log.warn(TAG, "No such account, uri=" + accountUri);
				}
			} catch (IOException ex) {
				// When setServerCredentials() throws, store settings are never loaded and the
				// session is refused.
				Log.warn(TAG, "Error loading stored credentials", ex);
			} finally {
				cursor.close();
			}
		}
		if (!result)
			Log.warn(TAG, "Unable to load client settings for " + accountUri);
		return result;
	}
	
	/**
	 * Commits local changes to the settings.
	 * 
	 * @param settings the settings
	 * @param accountUri the account uri
	 */
	public void onCommitClientSettings(ClientSettings settings, Uri accountUri) {
		// update basic settings
		ContentValues values = new ContentValues();
		// Flags are stored as 1/0 so that onClientSettings() can read them back with its nonzero
		// test.
		values.put("_devinfsent", settings.isDeviceInformationSent() ? Integer.valueOf(1) : Integer.valueOf(0));
		values.put("_devinfreceived", settings.isDeviceInformationReceived() ? Integer.valueOf(1) : Integer.valueOf(0));
		// The session end time is stored in milliseconds since the epoch.
		values.put("_lastsynchronized", System.currentTimeMillis()); // set session end timestamp
		
		// retrieve and set authentication type and digest authentication nonce
		try {
			// The method is put before the nonce. If reading the nonce throws, the method is still
			// committed and the stored nonce is left unchanged.
			values.put("_serverauthmethod", settings.getAuthenticationType());
			values.put("_servernonce", settings.getDigestNonceAsBase64());
		} catch (IOException ex) {
			Log.warn(TAG, "Error setting _servernonce", ex);
		}
		
		// commit changes to account
		Log.debug(TAG, "Commiting changes to " + accountUri);
		Uri uri = accountUri.buildUpon().appendQueryParameter("self", "true").build();
		// The update is expected to touch exactly one row. Any other count is only logged, and
		// nothing is retried or thrown.
		if (mContentResolver.update(uri, values, null, null) != 1)
			Log.warn(TAG, "Failed to update " + uri + " with " + values);
	}
	
	/**
	 * Destroys settings.
	 * 
	 * @param settings the {@link ClientSettings} instance
	 * @param accountUri the account uri
	 */
	public void onDestroyClientSettings(ClientSettings settings, Uri accountUri) {
		Collection<StoreSettings> storeSettings = settings.getStoreSettings();
		if (storeSettings != null && !storeSettings.isEmpty()) {
			for (StoreSettings container : storeSettings) {
				// The store is destroyed before unbinding, because destroy() only acts while
				// bound. A container that is no longer bound is still unbound, since its
				// connection stays registered. Other ServiceConnection containers are unbound
				// unconditionally.
				if (container instanceof BasicStoreSettings) {
					BasicStoreSettings basicContainer = (BasicStoreSettings) container;
					basicContainer.destroy();
					mContext.unbindService(basicContainer);
				} else if (container instanceof ServiceConnection) {
					mContext.unbindService((ServiceConnection) container);
				}
			}
		}
	}
	
	/**
	 * Publishes the server's device information to the bound data services.
	 * 
	 * @param settings the {@link ClientSettings} instance
	 * @param accountUri the account uri
	 * @param deviceInformation the server's device information
	 */
	public void onServerDeviceInformation(ClientSettings settings, Uri accountUri, DevInf deviceInformation) {
		Collection<StoreSettings> storeSettings = settings.getStoreSettings();
		if (storeSettings != null && !storeSettings.isEmpty()) {
			// The server's device information is translated once and the same array is handed to
			// every service.
			DevInfTranslator translator = new DevInfTranslator();
			IDataInformation[] dataInformation = translator.translate(deviceInformation);
			
			for (StoreSettings container : storeSettings) {
				if (container instanceof BasicStoreSettings) {
					IDataService service = ((BasicStoreSettings) container).getIDataService();
					// Unbound containers return a null service and are skipped.
					if (service != null) {
						try {
							// A remote failure is logged per service and does not stop delivery to
							// the remaining services.
							service.setDataInformation(12, accountUri, dataInformation);
						} catch (RemoteException ex) {
							Log.warn(TAG, "Error publishing server device information", ex);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Loads settings for stored databases and binds to their data services.
	 * 
	 * @param settings the current settings
	 * @param accountDatabases the content uri for account-specific databases
	 * @param accountId the account identifier
	 * @param databaseIds the database identifiers to synchronize using this session, if set to null stored settings are used
	 * @return true if at least one store could be bound
	 */
	protected boolean onStoreSettings(final ClientSettings settings, Uri accountDatabases, long accountId, long[] databaseIds) {
		// build selection clause
		StringBuilder selectionBuilder = new StringBuilder();
		selectionBuilder.append("_enabled").append("!=0 AND ");
		selectionBuilder.append("_serveruri").append(" IS NOT NULL ");
		
		// add selection arguments
		final String[] selectionArguments;
		// A null or empty array selects every enabled database of the account that has a server
		// URI.
		if (databaseIds != null && databaseIds.length > 0) {
			// One extra slot holds the account id, which binds to the final "_accountid=?"
			// placeholder. Example: ids {3, 7} with account 5 give "... AND (_id=? OR _id=?)  AND
			// _accountid=?" and args ["3", "7", "5"].
			selectionArguments = new String[databaseIds.length + 1];
			selectionBuilder.append(" AND (");
			for (int i = 0; i < databaseIds.length; i++) {
				if (i > 0) {
					selectionBuilder.append(" OR ");
				}
				selectionBuilder.append("_id").append("=?");
				selectionArguments[i] = String.valueOf(databaseIds[i]);
			}
			selectionBuilder.append(") ");
			selectionArguments[databaseIds.length] = String.valueOf(accountId);
		} else {
			selectionArguments = new String[] { String.valueOf(accountId) };
		}
		
		// add account identifier to selection clause
		selectionBuilder.append(" AND ").append("_accountid").append("=?");
		final String selection = selectionBuilder.toString();
		
		Log.debug(TAG, "Querying databases, selection=" + selection + ", args=" + Arrays.toString(selectionArguments));
		// A null cursor makes the method return false without binding anything.
		Cursor cursor = mContentResolver.query(accountDatabases, DATABASE_REGISTRY_PROJECTION, selection, selectionArguments, null);
		if (cursor != null) {
			// build storage containers
			List<BasicStoreSettings> containers = new ArrayList<BasicStoreSettings>();
			try {
				for (boolean next = cursor.moveToFirst(); next; next = cursor.moveToNext()) {
					// package name, class name, client uri and server uri are all required
					String packageName = cursor.getString(D_PACKAGE_NAME_IDX);
					String className = cursor.getString(D_CLASS_NAME_IDX);
					String clientUri = cursor.getString(D_CLIENTURI_IDX);
					String serverUri = cursor.getString(D_SERVERURI_IDX);
					long suspended = cursor.getLong(D_SUSPENDED_IDX);
					// Rows missing any of these four values are skipped without a log entry.
					if (!TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(className) && !TextUtils.isEmpty(clientUri) && !TextUtils.isEmpty(serverUri)) {
						// build storage container
						long id = cursor.getLong(D_ID_IDX);
						BasicStoreSettings container = new BasicStoreSettings(this,
								ContentUris.withAppendedId(Account.Database.PROTECTED_CONTENT_URI, id), settings, packageName, className);
						container.setClientURI(clientUri);
						container.setServerURI(serverUri);
						
						// set synchronization type based on suspend state and configuration
						String anchor = cursor.getString(D_CLIENTANCHOR_IDX);
						StoreSettings.SynchronizationType type = null;
						// A stored sync type always takes precedence. The suspend state is
						// consulted only when no type is stored. States 1 and 2 resume, state 2
						// also blocks client modifications, and any other value falls back to
						// two-way sync.
						if (!cursor.isNull(D_SYNCTYPE_IDX)) {
							type = StoreSettings.SynchronizationType.getSynchronizationType(cursor.getInt(D_SYNCTYPE_IDX));
						} else {
							if (suspended == 1L || suspended == 2L) {
								Log.debug(TAG, "Resuming suspended session (suspend state=" + suspended + ") between " + clientUri + " and " + serverUri);
								type = StoreSettings.SynchronizationType.SYNC_RESUME;
								container.setBlockClientModifications(suspended == 2L);
							} else {
								type = StoreSettings.SynchronizationType.SYNC_2WAY; // default
							}
						}
						
						// a type using the change log needs a previous anchor
						if (TextUtils.isEmpty(anchor) && type.isChangelogUsed()) {
							Log.debug(TAG, "No previous anchor stored, cannot use " + type + " since it uses the change log");
							type = StoreSettings.SynchronizationType.SYNC_SLOW;
						}
						// At this point a change-log type without an anchor has already been
						// replaced by SYNC_SLOW. The anchor is stored even when empty.
						container.setSynchronizationType(type);
						container.setPreviousAnchor(anchor);
						
						// add storage container
						containers.add(container);
					}
				}
			} finally {
				cursor.close();
			}
			
			// bind to all services and block until they all call back onServiceConnected() or the wait times out
			if (!containers.isEmpty()) {
				// The latch starts at the number of containers. Each failed bind counts down here,
				// and each successful bind counts down in onServiceConnected(), so the wait does
				// not hang on a connection that will never arrive.
				CountDownLatch latch = new CountDownLatch(containers.size());
				Intent intent;
				for (Iterator<BasicStoreSettings> iterator = containers.iterator(); iterator.hasNext();) {
					BasicStoreSettings container = iterator.next();
					// The latch must be set before bindService(), because onServiceConnected()
					// counts it down unconditionally.
					container.setLatch(latch);
					
					// bind to the application-specific IDataService implementation
					intent = new Intent(SyncConstants.ACTION_IDATASERVICE);
					intent.setComponent(container.getComponentName());
					try {
						Log.debug(TAG, "Binding to " + intent);
						// A container whose bind is refused is removed, so it is never unbound
						// later.
						if (!mContext.bindService(intent, container, Context.BIND_AUTO_CREATE)) {
							latch.countDown();
							Log.warn(TAG, "Unable to bind to " + intent);
							iterator.remove();
						}
					} catch (SecurityException ex) {
						latch.countDown();
						Log.warn(TAG, "Unable to bind to " + intent, ex);
						iterator.remove();
					}
				}
				
				try {
					// The wait is capped at 60 seconds. A timeout or an interrupt does not stop
					// the method; the services not connected by then are unbound below.
					latch.await(60L, TimeUnit.SECONDS);
				} catch (InterruptedException ex) {
					Log.warn(TAG, "Interrupted waiting for " + SyncConstants.ACTION_IDATASERVICE + " to connect");
				}
				for (BasicStoreSettings container : containers) {
					container.endWait();
				}
			}
			
			// we require at least one bound container to proceed
			boolean result = !containers.isEmpty();
			// The result only reflects that at least one bindService() call succeeded. It does not
			// show that a connection arrived in time or that a SyncStore was built.
			if (!result)
				Log.debug(TAG, "No store settings loaded from " + accountDatabases);
			return result;
		}
		
		return false;
	}
	
	/**
	 * Returns a new {@link SyncStore} configured using the provided {@link ClientSettings} and {@link StoreSettings}. This method is called when an
	 * {@link IBinder} to the application-specific {@link IDataService} implementation is available.
	 * 
	 * @param binder the {@link IBinder} to the application-specific {@link IDataService} implementation
	 * @param settings the {@link ClientSettings} instance
	 * @param store the {@link BasicStoreSettings} instance the store is built for
	 * @return the created {@link SyncStore}, or null if the device information could not be built
	 */
	protected SyncStore onSyncStore(IBinder binder, ClientSettings settings, BasicStoreSettings store) {
		SyncStore syncStore = null;
		
		Product.AbstractIDataService dataService = Product.AbstractIDataService.asAbstractIDataService(binder);
		// The store is created only when the data service fills in the session's device
		// information. Its alert code comes from the container's synchronization type.
		if (Product.AbstractIDataService.fillDevInf(settings.getDevInf(), dataService)) {
			syncStore = Product.AbstractIDataService.asSyncStore(mContentResolver, dataService, mHashStrategy, store.getUri(), store.getClientURI(), store
					.getSynchronizationType().getAlertCode());
		} else {
			Log.warn(TAG, "Unable to build device information for " + store.getComponentName());
		}
		
		// A null result means the container is never added to the client settings.
		return syncStore;
	}
	
	/**
	 * Returns a new instance of the basic OMA-DS device information.
	 * 
	 * @return the device information
	 */
	protected DevInf getDeviceInformation() {
		// "1.2" is the device information specification version sent to the server.
		return new DevInf("1.2", // device information specification version
				/* manufacturer */
				mModelIdentifiers.getManufacturer(),
				/* model */
				mModelIdentifiers.getModel(),
				/* oem */
				mModelIdentifiers.getOEM(), /* firmware version */
				mModelIdentifiers.getFirmwareVersion(),
				/* software version */
				mModelIdentifiers.getSoftwareVersion(),
				/* hardware version */
				mModelIdentifiers.getHardwareVersion(),
				/* device identifier */
				mDeviceId,
				/* device type */
				mModelIdentifiers.getDeviceType(),
				/* synchronize capabilities */
				true, true, true);
	}
	
	/**
	 * Returns the currently assigned maximum message size in bytes.
	 * 
	 * @return the maximum message size
	 */
	public int getMaxMessageSize() {
		return mMaxMessageSize;
	}
	
	/**
	 * Sets the maximum message size in bytes.
	 * 
	 * @param size the message size to set
	 */
	public void setMaxMessageSize(int size) {
		mMaxMessageSize = size;
	}
	
	/**
	 * Returns a new device identifier, based on the value of {@link TelephonyManager#getDeviceId()}. If the device type is null or contains
	 * "phone" and the identifier starts with a digit, it is returned in the format "IMEI:nnn...nnn". If a device identifier cannot be retrieved
	 * (typically on an emulator, or when the platform refuses it), {@link BasicSettingsLoader#NO_DEVICE_ID} is used instead and a message is logged.
	 * <p>
	 * Override this method to return alternative values.
	 * 
	 * @param deviceType the device type
	 * @return the device identifier
	 */
	protected String newDeviceId(String deviceType) {
		String deviceId;
		try {
			deviceId = ((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		} catch (SecurityException ex) {
			// From API 29 on only privileged apps may read the device id; the fallback below applies.
			deviceId = null;
		}
		if (TextUtils.isEmpty(deviceId)) {
			deviceId = NO_DEVICE_ID; // pick a generic identifier
			Log.warn(TAG, "Cannot obtain a usable device identifier! Are you running on an emulator? Using \"" + deviceId + "\" as the IMEI.");
		}
		// The "IMEI:" prefix is added only for a null device type, or one containing "phone", when
		// the id starts with a digit. Example: type null and id "123456789012345" give
		// "IMEI:123456789012345", while type "tablet" returns the id unchanged. The all-zero
		// fallback also starts with a digit, so it is prefixed as well.
		return ((deviceType == null || deviceType.toLowerCase(Locale.getDefault()).contains("phone")) && Character.isDigit(deviceId.charAt(0))) ? "IMEI:"
				+ deviceId : deviceId;
	}
	
	protected final Context getContext() {
		return mContext;
	}
	
	protected final CachedMappings getCachedMappings() {
		return mCachedMappings;
	}
	
	/**
	 * Adapts the basic settings for a {@link StoreSettings}. It also manages the connection to the application-specific
	 * {@link IDataService} and persists unsent mappings.
	 * 
	 */
	static class BasicStoreSettings extends StoreSettings implements ServiceConnection {
		/**
		 * mBound is true from onServiceConnected() until onServiceDisconnected(). The service and
		 * the store are only exposed while bound.
		 */
		private final BasicSettingsLoader mSettingsLoader;
		private final ClientSettings mClientSettings;
		private final CachedMappings mCachedMappings;
		private final Uri mUri;
		private final long mDatabaseId;
		private boolean mBound;
		private CountDownLatch mLatch;
		private final ComponentName mComponentName;
		private IDataService mIDataService;
		
		/**
		 * Creates a new instance using the provided parameters.
		 * 
		 * @param loader the {@link BasicSettingsLoader} instance
		 * @param uri the database uri
		 * @param client the {@link ClientSettings} instance
		 * @param packageName the application package name
		 * @param className the application class name
		 */
		public BasicStoreSettings(BasicSettingsLoader loader, Uri uri, ClientSettings client, String packageName, String className) {
			super();
			mSettingsLoader = loader;
			mCachedMappings = mSettingsLoader.getCachedMappings();
			mUri = uri;
			// The database id is the numeric last path segment of the URI, which onStoreSettings()
			// builds with withAppendedId(). Unsent mappings cached for this id in earlier sessions
			// are loaded at construction.
			mDatabaseId = ContentUris.parseId(mUri);
			mClientSettings = client;
			mComponentName = new ComponentName(packageName, className);
			mBound = false;
			
			// preload unsent mappings
			addUnsentMappings(mCachedMappings.list(mDatabaseId));
		}
		
		public Uri getUri() {
			return mUri;
		}
		
		/**
		 * The latch used to block initialization until all {@link IDataService}s have been connected to.
		 * 
		 * @param latch the latch to set
		 */
		public void setLatch(CountDownLatch latch) {
			mLatch = latch;
		}
		
		/**
		 * Returns the {@link ComponentName} of this service's application.
		 * 
		 * @return a {@link ComponentName} containing this service's application's package name and class name
		 */
		public ComponentName getComponentName() {
			return mComponentName;
		}
		
		/**
		 * Indicates if this service is bound.
		 * 
		 * @return true if there is a connection open to the service
		 */
		public boolean isBound() {
			return mBound;
		}
		
		/**
		 * Destroys the underlying {@link SyncStore} if bound.
		 */
		public void destroy() {
			// destroy the underlying SyncStore, only possible if we are bound
			if (isBound()) {
				getStore().destroy();
			}
		}
		
		@Override
		public SyncStore getStore() {
			return (SyncStore) super.getStore();
		}
		
		@Override
		public void addUnsentMapping(String local, String remote) {
			// Each mapping is written to CachedMappings under this database id before it is
			// recorded in memory, so it is still available to a later session. The cache takes the
			// remote id before the local one.
			mCachedMappings.insert(mDatabaseId, remote, local);
			super.addUnsentMapping(local, remote);
		}
		
		@Override
		public void removeMapping(String local, String remote) {
			// The cached copy is removed as well, so a deleted mapping is not reloaded in the next
			// session.
			mCachedMappings.delete(mDatabaseId, remote, local);
			super.removeMapping(local, remote);
		}
		
		/**
		 * Returns the {@link IDataService} instance.
		 * 
		 * @return returns the {@link IDataService} instance if {@link #isBound()} returns true, null otherwise
		 */
		public IDataService getIDataService() {
			return mBound ? mIDataService : null;
		}
		
		/**
		 * Called once the loader stops waiting. A container whose service has not connected yet
		 * takes no part in the session and is unbound.
		 */
		public synchronized void endWait() {
			if (mIDataService == null) {
				mLatch = null;
				mSettingsLoader.getContext().unbindService(this);
			}
		}
		
		@Override
		public synchronized void onServiceConnected(ComponentName name, IBinder service) {
			// A connection that arrives after endWait() was unbound there.
			if (mLatch == null) {
				return;
			}
			try {
				// mBound is set before the store is built, so getIDataService() already returns
				// the service during onSyncStore().
				mBound = true;
				mIDataService = IDataService.Stub.asInterface(service);
				SyncStore store = mSettingsLoader.onSyncStore(service, mClientSettings, this);
				if (store != null) {
					setStore(store);
					// Only containers with a built store join the client settings. A container
					// without a store is unbound and takes no part in the session.
					mClientSettings.addStoreSettings(this);
				} else {
					Log.warn(TAG, "No SyncStore built for " + name + "; ditching settings for store");
					mBound = false;
					mSettingsLoader.getContext().unbindService(this);
				}
			} finally {
				// Counting down in finally releases the waiting loader even when building the
				// store throws.
				mLatch.countDown();
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// After a disconnect, getIDataService() returns null and destroy() does nothing, but
			// onDestroyClientSettings() still unbinds this container.
			mBound = false;
			setStore(null);
		}
	}
}
