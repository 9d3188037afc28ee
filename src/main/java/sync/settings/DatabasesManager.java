/*
 * Reads an account's list of sync databases from the registry content provider and turns each
 * cursor row into a database object through EverdroidDatabaseFactory. loadDatabases keeps a
 * first-load flag per registry URI in private preferences, turns every database on during that
 * first load, and then saves the whole list. saveDatabase writes only objects that report a change
 * and clears that mark once the update returns.
 */
package sync.settings;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import core.util.Log;

import java.util.Vector;

import sync.service.provider.Account;
import sync.settings.databases.EverdroidBookmarksDatabase;
import sync.settings.databases.EverdroidDatabase;

/**
 * Utility class to access local database settings
 */
public class DatabasesManager
{
	private static final String TAG = DatabasesManager.class.getSimpleName();
	
	/**
	 * Positions inside DATABASE_LIST_PROJECTION: each constant must equal the index of its column
	 * name in that array, or the cursor reads below fetch the wrong columns.
	 */
	private static final int DATABASE_LIST_ID              = 0;
	private static final int DATABASE_LIST_ENABLED         = 1;
	private static final int DATABASE_LIST_SERVERURI       = 2;
	private static final int DATABASE_LIST_SERVERUSER      = 3;
	private static final int DATABASE_LIST_SERVERPASSWORD  = 4;
	private static final int DATABASE_LIST_META_ID         = 5;
	private static final int DATABASE_LIST_NAME            = 6;
	private static final int DATABASE_LIST_DESCRIPTION     = 7;
	private static final int DATABASE_LIST_ICON            = 8;
	private static final int DATABASE_LIST_PACKAGE_NAME    = 9; 
	private static final int DATABASE_LIST_AUTO_SYNC       = 10;     
	private static final String[] DATABASE_LIST_PROJECTION = new String[] {
		    "_id",
		    "_enabled",
			"_serveruri",
			"_serveruser",
			"_serverpassword",
			"_metaid",
			"_name",
			"_description",
			"_icon",
			"_packagename",
			"_autosync"};
	
	/**
	 * Context reference
	 */
	private Context mContext;
	
	/**
	 * Constructor
	 * @param context
	 */
	public DatabasesManager(Context context)
	{
		mContext = context;
	}
	
	/**
	 * Load list of databases for given account by querying the registry content provider
	 * @param accountUri
	 * @return list of databases of the account
	 */
	public Vector<EverdroidDatabase> loadDatabases(Uri accountUri)
	{
		Uri dbUri  = Account.DatabaseRegistryView.getUriForAccount(accountUri);
		Log.debug(TAG, "Loading databases: " + dbUri);
		Vector<EverdroidDatabase> databases = new Vector<EverdroidDatabase>();
		 
		// The flag is stored under the full registry URI string, so each account has its own
		// first-load flag, and a missing key reads as false.
		SharedPreferences preferences = mContext.getSharedPreferences("DATABASE_DEFAULTS", Context.MODE_PRIVATE);
		String key = dbUri.toString();
		boolean prefsSet = preferences.getBoolean(key, false);
		if (!prefsSet)
			Log.debug(TAG, "Database defaults have not been set, will set for key: " + key);

		Cursor cursor = mContext.getContentResolver().query(dbUri, DATABASE_LIST_PROJECTION, null, null, null);
		try
		{
			// A null or empty cursor skips the loop, the flag commit and the save, so the defaults
			// stay pending until rows exist.
			if ((cursor != null) && (cursor.getCount() != 0)) 
			{
				for (boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext())
				{
					String packageName = cursor.getString(DATABASE_LIST_PACKAGE_NAME);
											
					// Name and description are stored as resource ids in the row's package and
					// resolved to text here. The factory picks a class by comparing the resolved
					// name with this app's strings and returns null for an unknown or null name,
					// which drops the row. It also calls setChanged(true) on every object it
					// creates, so the save below writes each kept database back.
					EverdroidDatabase database = EverdroidDatabaseFactory.createDatabase(mContext,
							 											      cursor.getString(DATABASE_LIST_SERVERURI),
																	          cursor.getString(DATABASE_LIST_SERVERUSER),
																	          cursor.getString(DATABASE_LIST_SERVERPASSWORD),
																	          Utils.getResourceString(packageName, cursor.getInt(DATABASE_LIST_NAME), "Unknown", mContext), 
																	          Utils.getResourceString(packageName, cursor.getInt(DATABASE_LIST_DESCRIPTION), null, mContext),																	          
																	          (cursor.getInt(DATABASE_LIST_ENABLED) != 0), // enabled 
																	          false, // changed 
																	          cursor.getLong(DATABASE_LIST_ID), // id 
																	          cursor.getLong(DATABASE_LIST_META_ID), // meta id
																	          cursor.getInt(DATABASE_LIST_AUTO_SYNC));
					if (database != null)
					{
						// Bookmarks sync is turned off from API level 14 on
						if ((database instanceof EverdroidBookmarksDatabase) && (Build.VERSION.SDK_INT >= 14))
						{
							// The disabled state is written to the row at once because this
							// database is left out of the list that saveDatabases receives.
							database.setEnabled(false);
							saveDatabase(dbUri, database);
						}
						else
						{
							databases.add(database);
						}

						// This also runs for an excluded bookmarks database, after its disabled
						// state has already been saved.
						if (!prefsSet)
						{
							Log.debug(TAG, "Database preference not set, setting.. (" + database.getName() + ")");
							database.setEnabled(true); // Turn on all by default on first startup
						}
					}
				}
				
				// The flag is committed only after the loop, so an exception while reading rows
				// leaves it unset and the defaults are applied again on the next load.
				if (!prefsSet)
					preferences.edit().putBoolean(key, true).commit();

				saveDatabases(databases, accountUri);
			}				
			else
			{
				Log.warn(TAG, "No databases found: " + dbUri);
			}
		}		
		finally 
		{
			if (cursor != null)
				cursor.close();
		}
		
		return databases;
	}

	/**
	 * Save given databases to local database provider
	 * @param databases
	 * @param accountUri
	 */
	public void saveDatabases(Vector<EverdroidDatabase> databases, Uri accountUri)
	{
		Uri dbUri  = Account.DatabaseRegistryView.getUriForAccount(accountUri);
		Log.debug(TAG, "Saving databases to: " + dbUri);
		
		for (EverdroidDatabase db : databases)
		{
			saveDatabase(dbUri, db);			
		}	
	}
	
	/**
	 * Save a single database to the registry, if it has changed
	 * @param dbUri
	 * @param db
	 */
	private void saveDatabase(Uri dbUri, EverdroidDatabase db)
	{
		if (db.changed())
		{
			Log.debug(TAG, "Database " + db.getName() + " has changed, saving..");
			Uri dbSettingsUri = ContentUris.withAppendedId(dbUri, db.getId());
			ContentValues values = new ContentValues();
			values.put("_enabled", db.enabled());
			// TextUtils.isEmpty is true for both null and "", so either is stored as SQL NULL.
			values.put("_serveruri", (TextUtils.isEmpty(db.getServerUri())) ? null : db.getServerUri());
			values.put("_serveruser", (TextUtils.isEmpty(db.getUsername())) ? null : db.getUsername());
			values.put("_serverpassword", (TextUtils.isEmpty(db.getPassword())) ? null : db.getPassword());
			// A meta id of zero or less is stored as -1. For example, 0 becomes -1 and 42 stays
			// 42.
			values.put("_metaid", (db.getMetaId() > 0) ? Long.valueOf(db.getMetaId()) : -1L);
			values.put("_autosync", db.getAutoSync());
			
			mContext.getContentResolver().update(dbSettingsUri, values, null, null);
			// The change mark is cleared only after update returns, so if the provider throws, the
			// mark stays set.
			db.setChanged(false);
		}
	}
}
