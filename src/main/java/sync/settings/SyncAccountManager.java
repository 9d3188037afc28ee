/*
 * Loads and saves sync accounts by combining three stores: the account rows of the server content
 * provider, each account's database rows through DatabasesManager, and a private preferences file
 * named after the account that holds the minimum interval, the failure count and the last result.
 * loadAccounts builds one SyncAccount per row, in name order, and fills all three parts;
 * saveAccount writes them back in the same order. createAccount inserts a bare row and then
 * reloads every account, so the new account's database defaults are set by the normal load path.
 */
package sync.settings;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import core.util.Log;

import java.util.Iterator;
import java.util.Vector;

import si.meldalio.rokovnik.R;

import sync.service.provider.Account;

/**
 * Reusable utility class to load/save sync accounts and it's settings
 */
public class SyncAccountManager
{
	private static final String TAG = SyncAccountManager.class.getSimpleName();
	
	// Preference keys and account projection column indexes
	private static final String    KEY_MIN_INTERVAL    = "minInterval";
	private static final String    KEY_NBR_FAILED      = "nbrFailed";
    private static final String    KEY_LAST_RESULT     = "lastResult";
	/**
	 * NAME through LAST_SYNCHRONIZED are positions in ACCOUNT_PROJECTION and must follow its
	 * order; position 0, _id, is looked up by name instead.
	 */
	private static final int       NAME                = 1;
	private static final int       SERVERURI           = 2;
	private static final int       SERVERUSER          = 3;
	private static final int       SERVERPASSWORD      = 4;
	private static final int       REPEAT_TYPE         = 5;
	private static final int       REPEAT_ENABLED      = 6;
	private static final int       REPEAT_START        = 7;
	private static final int       SERVER_ALERTED_SYNC = 8;
	private static final int       AUTO_SYNC           = 9;
	private static final int       ROAMING             = 10;
	private static final int       LAST_SYNCHRONIZED   = 11;
	
	private static final String[] ACCOUNT_PROJECTION = new String[] {
        "_id",
 		"_name",
        "_serveruri",
        "_serveruser",
        "_serverpassword",
 		"_repeattype",
 		"_repeatenabled",
 		"_repeatstart",
        "_remotesync",
        "_autosync",
 		"_roaming",
 		"_lastsynchronized",
    };

    /**
     * Context reference
     */
	private Context           mContext;
	private DatabasesManager  mDatabasesManager;

	/**
	 * Constructor
	 * @param context
	 */
	public SyncAccountManager(Context context)
	{
		mContext = context;
		// One DatabasesManager serves every load and save made through this manager.
		mDatabasesManager = new DatabasesManager(mContext);
	}

	/**
	 * Load all accounts from account provider and their settings from the databases provider. 
	 * Also, Load settings from local preferences
	 * @return list of synchronization accounts
	 */
	public Vector<SyncAccount> loadAccounts()
	{
		Log.debug(TAG, "loadAccounts(): Looking for sync accounts...");

		Vector<SyncAccount> syncAccounts = new Vector<SyncAccount>();
		// Sorting by name makes the returned accounts alphabetical; a null cursor yields an empty
		// list.
		Cursor accounts = mContext.getContentResolver().query(Account.Server.CONTENT_URI, ACCOUNT_PROJECTION, null, null, "_name ASC");
		try
		{
			while ((accounts != null) && (accounts.moveToNext()))
			{  
			    SyncAccount account = new SyncAccount();
			    Log.debug(TAG, "Loading account data from account database...");

			    account.setId(accounts.getLong(accounts.getColumnIndexOrThrow("_id")));
				account.setName(accounts.getString(NAME));
				account.setUrl(accounts.getString(SERVERURI));
				account.setUsername(accounts.getString(SERVERUSER));
				account.setPassword(accounts.getString(SERVERPASSWORD));
				account.setRepeatEnabled(accounts.getLong(REPEAT_ENABLED));
				account.setRepeatType(accounts.getLong(REPEAT_TYPE));
				account.setRepeatStart(accounts.getLong(REPEAT_START));
				account.setServerAlertedSync(accounts.getLong(SERVER_ALERTED_SYNC));
				account.setAutoSync(accounts.getLong(AUTO_SYNC));
				account.setRoaming(accounts.getLong(ROAMING));
				account.setLastSynchronized(accounts.getLong(LAST_SYNCHRONIZED));

			    Log.debug(TAG, "Loading account data from databases database...");
				// The account's row URI is what DatabasesManager turns into that account's
				// registry URI.
				Uri accountUri = ContentUris.withAppendedId(Account.Server.CONTENT_URI, account.getId());
				account.setDatabases(mDatabasesManager.loadDatabases(accountUri));
						  
			    Log.debug(TAG, "Loading account data from preferences...");
			    // Preferences are keyed by the account name, so after a rename the next load finds
			    // no values and falls back to the defaults below.
			    SharedPreferences preferences = mContext.getSharedPreferences(account.getName(), Context.MODE_PRIVATE);
			    // 3600000 ms is one hour, the interval used when none has been saved.
			    account.setMinSyncInterval(preferences.getLong(KEY_MIN_INTERVAL, 3600000L));
			    account.setNbrFailedSyncs(preferences.getInt(KEY_NBR_FAILED, 0));
			    account.setLastSyncResult(preferences.getInt(KEY_LAST_RESULT, 0));

			    syncAccounts.add(account);

			    Log.debug(TAG, "Loaded account: ");
			    Log.debug(TAG, account.toString());
			}
		}
		finally 
		{
			if (accounts != null)
				accounts.close();
		}
		
		return syncAccounts;
	}
	
	/**
	 * Insert new account
	 * @param accountName
	 * @param serverUsername
	 * @param serverPassword
	 * @param serverUri
	 * @param minSyncInterval
	 * @return reloaded list of accounts, or null on failure
	 */
	public Vector<SyncAccount> createAccount(String accountName, String serverUsername, String serverPassword, String serverUri, long minSyncInterval)
	{
		ContentValues values = new ContentValues();
		values.put("_name", accountName);
		values.put("_serveruser", serverUsername);
		values.put("_serverpassword", serverPassword);
		values.put("_serveruri", serverUri);
		
		try
		{
			Log.debug(TAG, "Creating account...");
			// Only name, credentials and URI are set; every other column takes whatever the
			// provider gives a new row.
			mContext.getContentResolver().insert(Account.Server.CONTENT_URI, values);
			Log.debug(TAG, "Reloading accounts...");
			Vector<SyncAccount> accounts = loadAccounts();
			
			// Apply settings to the first account with the matching name
			Log.debug(TAG, "Applying settings...");
			
			Iterator<SyncAccount> it = accounts.iterator();
			while (it.hasNext())
			{				
				SyncAccount account = it.next();
				// The interval is stored only for the first loaded account whose name equals this
				// fixed literal; for any other name the minSyncInterval argument is not saved.
				if ("Mobitel".equals(account.getName()))
				{
					Log.debug(TAG, "Setting min sync interval for account " + account.getName());

					account.setMinSyncInterval(minSyncInterval);
					saveAccount(account);
					break;
				}				
			}
			
			return accounts;
		}
		catch (Exception e)
		{			
			// Any exception from insert, reload or save ends here, and the caller receives null
			// instead of a list.
			Log.debug(TAG, "createAccount(): failed to create account: " + e);
		}
		
		return null;
	}
	
	/**
	 * Save given account to local database provider
	 * @param account
	 */
	public void saveAccount(SyncAccount account)
	{
		Uri serviceUri = ContentUris.withAppendedId(Account.Server.CONTENT_URI, account.getId());		
		Log.debug(TAG, "Saving account " + serviceUri);
		ContentValues values = new ContentValues();
		values.put("_name", account.getName());
		values.put("_serveruri", account.getUrl());
		values.put("_serveruser", account.getUsername());
		values.put("_serverpassword", account.getPassword());
		values.put("_repeatenabled", account.getRepeatEnabled());
		values.put("_repeattype", account.getRepeatType());
		values.put("_repeatstart", account.getRepeatStart());
		values.put("_remotesync", account.getServerAlertedSync());
		// _lastsynchronized is not in these values, so saving leaves that column unchanged.
		values.put("_autosync", account.getAutoSync());
		values.put("_roaming", account.getRoaming());
		
		try
		{
			// Update the account			
			Log.debug(TAG, "Saving account settings...");
			// If this update throws, the databases and preferences below are not saved either.
			mContext.getContentResolver().update(serviceUri, values, null, null);
			
			// Update databases
			Log.debug(TAG, "Saving databases...");
			mDatabasesManager.saveDatabases(account.getDatabases(), serviceUri);
			
			// Update local settings
			Log.debug(TAG, "Saving to preferences ...");
		    SharedPreferences preferences = mContext.getSharedPreferences(account.getName(), Context.MODE_PRIVATE);
			// Each value gets its own edit and synchronous commit, so these are three separate
			// writes, and a failure between them leaves the file partly updated.
			preferences.edit().putLong(KEY_MIN_INTERVAL, account.getMinSyncInterval()).commit();
			preferences.edit().putInt(KEY_NBR_FAILED, account.getNbrFailedSyncs()).commit();
			preferences.edit().putInt(KEY_LAST_RESULT, account.getLastSyncResult()).commit();
		}
		catch (SQLiteConstraintException e)
		{
			// A constraint failure from the provider is shown to the user as a duplicate address,
			// using the app's toast layout with only its message view filled in.
			final Toast toast = new Toast(mContext);
			toast.setDuration(Toast.LENGTH_LONG);
			final View layout = View.inflate(mContext, R.layout.sync_ux_toast_view, null);
			final TextView text = (TextView) layout.findViewById(R.id.toast_message);
			text.setText("Duplicate address");			
			toast.setView(layout);
			toast.show();						
		}
		catch (IllegalArgumentException iae)
		{
			// An IllegalArgumentException is reported as a missing address; any other exception
			// type propagates to the caller.
			final Toast toast = new Toast(mContext);
			toast.setDuration(Toast.LENGTH_LONG);
			final View layout = View.inflate(mContext, R.layout.sync_ux_toast_view, null);
			final TextView text = (TextView) layout.findViewById(R.id.toast_message);
			text.setText("No address");			
			toast.setView(layout);
			toast.show();						
		}
	}
}
