package sync.manual;

import android.content.Context;
import android.os.PowerManager;
import android.os.RemoteException;

import core.account.AccountManager;
import core.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import si.meldalio.rokovnik.R;

import sync.service.rpc.ISyncService;
import sync.settings.SyncAccount;
import sync.settings.databases.EverdroidDatabase;

/**
 * The ManualSync class controls the synchronization and communicates with the
 * synchronization service.
 */
public class ManualSync implements SyncCallback.OnSessionListener, SynchronizationServiceConnection.OnConnectedListener
{
	private static final String TAG = ManualSync.class.getSimpleName();
	
	/** The uri of the account */
	private String							mAccountUri;

	private Context							mContext;

	/** Indicates if the synchronization starts once the service is connected */
	private boolean							mAutostart;

	/** Indicates that the ManualSync was stopped */
	private boolean							mCancelled;

	/** Listener to the data transmission */
	private ManualSyncListener				mListener;

	/** The session of the current synchronization */
	private SynchronizationSession			mSynchronizationSession;

	private SyncCallback					mSyncCallback;

	private SynchronizationServiceConnection	mServiceConnection;

	/** The Synchronization service interface */
	private ISyncService					mSyncService;

	/** The lock to keep the screen not locking */
	private PowerManager.WakeLock			mScreenLock;

	/** The tag of the wakelock */
	private static final String				WAKE_LOCK		= "wakelock";

	/** The provider databases which have been synchronized */
	private HashMap<Long, String>			mDatabases;

	private boolean							mRunning;

	private SyncAccount mSyncAccount;
	
	/**
	 * Constructor
	 * 
	 * @param context
	 *            context to onto where to bind
	 * @param uri
	 *            the URI of the account
	 */
	public ManualSync(Context context, String uri)
	{
		this.mAccountUri = uri;
		this.mContext = context;

		mCancelled = false;
		mRunning = false;
		mAutostart = true;

		mDatabases = new HashMap<Long, String>();

		mSynchronizationSession = new SynchronizationSession(context);

		// The session must exist before this, since SyncCallback throws on a null session or uri.
		// The callback must exist before the connection, which passes it to the service.
		mSyncCallback = new SyncCallback(mAccountUri, mSynchronizationSession, this);

		mServiceConnection = new SynchronizationServiceConnection(context, mSyncCallback, this);

		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// Keeps the screen on at full brightness during the sync. ON_AFTER_RELEASE resets the
		// user-activity timer on release, so the screen does not switch off at once.
		mScreenLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
				| PowerManager.ON_AFTER_RELEASE, WAKE_LOCK);
		
		mSyncAccount = AccountManager.getInstance(context).getDefaultSyncAccount();
	}

	/**
	 * Register the listener for the synchronization.
	 * 
	 * @param listener
	 *            the new listener
	 */
	public void registerListener(ManualSyncListener listener)
	{
		mListener = listener;
	}

	/**
	 * Unregister the listener which was used for the synchronization.
	 */
	public void unregisterListener()
	{
		mListener = null;
	}

	/**
	 * Starts the synchronization.
	 * 
	 * @return ErrorCode
	 */
	public int startSync()
	{
		// Maps each enabled database id to its name. onCounterUpdate uses this map to turn a
		// database id into a DATABASE_* code.
		for (EverdroidDatabase db : mSyncAccount.getDatabases())
		{
			if (db.enabled())
			{
				long id = db.getId();
				String key = db.getName();
				mDatabases.put(id, key);
			}
		}

		mCancelled = false;

		// Returns before the wake lock is acquired, so a failed start leaves nothing to release.
		if (!mServiceConnection.start())
		{
			return ManualSyncManager.PRECONDITION_NO_SERVICECONNECTION;
		}

		Log.debug(TAG, "start sync, aquire wakelock");
		// Acquired only after the service has started and bound. stop() releases it only when
		// held, so calling stop() without a start does not throw.
		mScreenLock.acquire();
		mRunning = true;
		
		return ManualSyncManager.PRECONDITION_SUCCESS;
	}

	private void stop()
	{
		// Set before the connection stops, so onDisconnected does not try to reconnect.
		mCancelled = true;

		mRunning = false;

		if (mServiceConnection != null)
			mServiceConnection.stop();

		Log.debug(TAG, "sync stopped, release wakelock");
		if (mScreenLock.isHeld())
			mScreenLock.release();
	}

	/**
	 * A silent cancel reports result code 2 and drops the listener, so a later
	 * onSynchronizationExited does not report a second result.
	 */
	public void cancel(boolean silent)
	{
		if (mListener != null && silent)
		{
			// result code 2: cancelled
			mListener.syncFinished(2, null);
			mListener = null;
		}

		if (mServiceConnection != null)
			mServiceConnection.cancel(mAccountUri);

		stop();
	}

	/**
	 * True only when the remote call returned without a RemoteException. False when there is no
	 * service.
	 */
	private boolean startSynchronization()
	{
		boolean isSyncStarted = false;

		if (mSyncService != null)
		{
			try
			{
				mSyncService.startSynchronization(mAccountUri, 0, null, false);
				isSyncStarted = true;
			}
			catch (RemoteException e)
			{
				Log.debug(TAG, "Error starting synchronization");
				e.printStackTrace();

				// result code 1: failed
				if (mListener != null)
					mListener.syncFinished(1, null);

				stop();
			}
		}
		else
		{
			Log.debug(TAG, "Cannot start synchronization, not connected to synchronization service!");
		}

		return isSyncStarted;
	}

	// ---------- Listener via SyncSession ----------

	@Override
	public void onCounterUpdate(SynchronizationSession session, long database)
	{
		if (mListener != null)
		{
			// Stays -1 when the id was not recorded in startSync or its name matches none of the
			// four resource names.
			int db = -1;
			String key = mDatabases.get(database);
			if (mContext.getString(R.string.contacts_name).equals(key))
				db = ManualSyncManager.DATABASE_CONTACTS;
			else if (mContext.getString(R.string.calendar_name).equals(key))
				db = ManualSyncManager.DATABASE_CALENDAR;
			else if (mContext.getString(R.string.bookmarks_name).equals(key))
				db = ManualSyncManager.DATABASE_BOOKMARKS;
			else if (mContext.getString(R.string.sms_name).equals(key))
				db = ManualSyncManager.DATABASE_SMS;

			int sent = session.getSentById(database);
			int received = session.getReceivedById(database);

			mListener.itemUpdated(db, sent, received);
		}
	}

	@Override
	public void startDatabase(long database)
	{
	}

	@Override
	public void endDatabase(long database)
	{
	}

	@Override
	public void onSynchronizationBlocked(String uri)
	{
		Log.debug(TAG, "onSynchronizationBlocked()");
	}

	@Override
	public void onSynchronizationJoined(String uri)
	{
	}

	@Override
	public void onSynchronizationExited(String uri, boolean succesful)
	{
		// Cleared even without a listener. The last-synchronized time is stored only when a
		// listener is registered.
		mRunning = false;

		if (mListener != null)
		{
			ArrayList<String[]> errors = mSynchronizationSession.getErrors();

			// store the last synchronization
			mSyncAccount.setLastSynchronized(System.currentTimeMillis());

			// inform the listener that synchronization is finished and pass
			// over the errors (can be null); result code 1: failed, 0: finished
			mListener.syncFinished(!succesful ? 1 : 0, errors);
		}

		stop();
	}

	@Override
	public void onBlockingSynchronizationExited(String uri, boolean succesful)
	{
	}

	@Override
	public void onNumberOfExpectedChanges(long database, int nbr)
	{
	}

	// ---------- Listener via ConnectionService ----------

	@Override
	public void onConnected(ISyncService syncService)
	{
		mSyncService = syncService;

		// Only the first connection starts a sync. A reconnect after onDisconnected only restores
		// mSyncService.
		if (mAutostart)
		{
			mAutostart = false;

			mRunning = startSynchronization();
		}
	}

	@Override
	public void onDisconnected()
	{
		mSyncService = null;

		if (!mCancelled)
		{
			// reconnect unless the synchronization was stopped
			mServiceConnection.start();
		}
	}

	/**
	 * Set by a successful startSync, overwritten by the result of startSynchronization on connect,
	 * and cleared on exit or stop.
	 */
	public boolean isRunning()
	{
		return mRunning;
	}
}
