package sync.manual;

import android.content.Context;
import android.net.Uri;

import core.account.AccountManager;

import sync.settings.SyncAccount;
import sync.settings.databases.EverdroidDatabase;

/**
 * The ManualSyncManager starts and cancels manual synchronizations. The
 * Manager is implemented singleton, so every application always has the same
 * Manager instance per application.
 */
public class ManualSyncManager
{
	/** The minimum time in milliseconds between a cancel and a new start */
	private static final int MIN_TIME = 8000;

	private Context mContext;

	/** The singleton reference to the manager */
	private static ManualSyncManager sManager;

	/** The used synchronization controller */
	private ManualSync mManualSync;

	private long mLastCancelled;
	
	private SyncAccount mSyncAccount;
	
	/**
	 * Initializes a new synchronization manager.
	 * 
	 * @param context
	 *            where to bind
	 */
	private ManualSyncManager(Context context)
	{
		mLastCancelled = 0;
		mContext = context;
		
		mSyncAccount = AccountManager.getInstance(context).getDefaultSyncAccount();
	}

	/**
	 * Get an instance of the SyncManager. The Manager has the synchronization
	 * controller, which does the synchronization.
	 * 
	 * @param context
	 *            where to bind
	 * @return {@link ManualSyncManager}
	 */
	public static ManualSyncManager getManager(Context context)
	{
		// Created once. Only the first caller's context is kept; later contexts are ignored.
		if (sManager == null)
			sManager = new ManualSyncManager(context);

		return sManager;
	}

	/**
	 * Result codes returned by startSync.
	 */
	public static final int PRECONDITION_SUCCESS = 0;

	public static final int PRECONDITION_NOT_READY = 1;

	public static final int PRECONDITION_NO_DATABASES = 2;

	public static final int PRECONDITION_NO_SERVICECONNECTION = 3;

	public static final int PRECONDITION_NO_SYNCHRONIZATION = 4;

	public static final int PRECONDITION_NO_ACCOUNT_URI = 5;
	
	/**
	 * Starts the synchronization for the given activity
	 * 
	 * @param context
	 *            the context to synchronize onto
	 * @param accountUri
	 *            the uri of the account
	 * @param listener
	 *            the listener for the synchronization
	 * @return the result code, {@link #PRECONDITION_SUCCESS} if the
	 *         synchronization was started
	 */
	public int startSync(Context context, Uri accountUri, ManualSyncListener listener)
	{
		if (accountUri != null)
		{
			// create the unique uri for each application manually
			accountUri = accountUri.buildUpon().appendQueryParameter("manual", "true").build();
	
			// create a new instance of the ManualSync class, which controls
			// the service parts and manages the synchronization process.
			mManualSync = new ManualSync(context, accountUri.toString());
	
			// once the activity may listen for changes in the synchronization
			// session.
			mManualSync.registerListener(listener);
		}
		else
			return PRECONDITION_NO_ACCOUNT_URI;
		
		int errorCode = checkPreCondition();

		if (errorCode == PRECONDITION_SUCCESS)
			return mManualSync.startSync();
		else
			return errorCode;
	}
	
	public void cancelSync(boolean silent)
	{
		if (mManualSync != null)
		{
			mManualSync.cancel(silent);
			mLastCancelled = System.currentTimeMillis();
		}
	}

	public boolean isSyncRunning()
	{
		if(mManualSync != null)
			return mManualSync.isRunning();
		else
			return false;
	}

	private int checkPreCondition()
	{
		// Example: cancelled at 10000 ms and restarted at 15000 ms gives diff 5000, which is below
		// 8000, so the result is NOT_READY. mLastCancelled starts at 0, so the first start passes.
		long diff = System.currentTimeMillis() - mLastCancelled;

		if (diff < MIN_TIME)
			return PRECONDITION_NOT_READY;
		if (getNbrEnabledDatabases() == 0)
			return PRECONDITION_NO_DATABASES;
		return PRECONDITION_SUCCESS;
	}

	private int getNbrEnabledDatabases()
	{
		int nbr = 0;
		for (EverdroidDatabase db : mSyncAccount.getDatabases())
		{
			if (db.enabled())
				nbr++;
		}
		
		return nbr;
	}
	
	/**
	 * Codes passed to ManualSyncListener.itemUpdated. ManualSync passes -1 for an unknown
	 * database.
	 */
	public static final int DATABASE_CONTACTS = 0;

	public static final int DATABASE_CALENDAR = 1;

	public static final int DATABASE_BOOKMARKS = 2;
	
	public static final int DATABASE_SMS = 3;
	
}
