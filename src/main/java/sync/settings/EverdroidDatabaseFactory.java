package sync.settings;

import android.content.Context;

import core.util.Log;

import si.meldalio.rokovnik.R;

import sync.settings.databases.EverdroidBookmarksDatabase;
import sync.settings.databases.EverdroidCalendarDatabase;
import sync.settings.databases.EverdroidContactsDatabase;
import sync.settings.databases.EverdroidDatabase;
import sync.settings.databases.EverdroidSmsDatabase;

/**
 * Creates different database implementations for different providers
 */
public class EverdroidDatabaseFactory
{
	private static final String TAG = EverdroidDatabaseFactory.class.getSimpleName();
	
	/**
	 * Static factory method to create specific implementations of EverdroidDatabase
	 * @param context
	 * @param serverUri
	 * @param username
	 * @param password
	 * @param providerName - tells us which implementation we need
	 * @param description
	 * @param enabled
	 * @param changed
	 * @param id
	 * @param metaId
	 * @param autoSync
	 * @return the database, or null if the name is null or unknown
	 */
	public static EverdroidDatabase createDatabase(Context context,
											    String serverUri,
											    String username,
											    String password,
											    String providerName, // Database name
											    String description,
											    boolean enabled,
											    boolean changed,
											    long id, 
											    long metaId,
											    int autoSync)
	{
		// Stays null for a null or unknown name, so callers must check the result before using it.
		EverdroidDatabase database = null;
		
		if (providerName != null)
		{
		    // The name is compared with string resources in the current locale. The first match
		    // picks the implementation.
		    if (providerName.equals(context.getString(R.string.contacts_name)))
		        database = new EverdroidContactsDatabase(username, password, providerName, description, enabled, changed, id, metaId, autoSync);
			else
			if (providerName.equals(context.getString(R.string.bookmarks_name)))
			    database = new EverdroidBookmarksDatabase(username, password, providerName, description, enabled, changed, id, metaId, autoSync); 
			else
			if (providerName.equals(context.getString(R.string.calendar_name)))
			    database = new EverdroidCalendarDatabase(username, password, providerName, description, enabled, changed, id, metaId, autoSync);
			else
			if (providerName.equals(context.getString(R.string.sms_name)))
			{
			    database = new EverdroidSmsDatabase(username, password, providerName, description, enabled, changed, id, metaId, autoSync);
			}
			else
			{
			    Log.error(TAG, "Unknown database: " + providerName + ", skipping");
			}
			
			// New databases always start as changed, whatever the changed argument says, so the
			// first save writes them.
			if (database != null)
			    database.setChanged(true);
		}
		else
		{
			Log.error(TAG, "Database name is null, cannot create");
		}
		
		return database;
	}
}
