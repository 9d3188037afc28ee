/*
 * Persists the ids of raw contacts already imported as one comma-separated string in private
 * shared preferences, and reads it back as an array or a hashtable. A single instance is created
 * lazily from the Context given on the first call.
 */
package core.service.contactsimport;

import android.content.Context;
import android.content.SharedPreferences;

import core.util.Log;

import java.util.Hashtable;

public class ImportSettings {

	private static final String TAG = ImportSettings.class.getSimpleName();
	private static ImportSettings sInstance;
	private SharedPreferences mPrefs;
	public static final String PREFS_NAME = "import_settings";
	/**
	 * Key of the stored id string, e.g. "12,40,41".
	 */
	public static final String IMPORTED_RAW_IDS = "imported_raw_ids";
	
	public static ImportSettings getInstance(Context context) {
		if(sInstance == null) {
			sInstance = new ImportSettings(context);
		}
		
		return sInstance;
	}
	
	private ImportSettings(Context context) {
		mPrefs = context.getSharedPreferences(PREFS_NAME, 0);
	}
	
	private String getAlreadyImportedString() {
		return this.mPrefs.getString(IMPORTED_RAW_IDS, "");
	}
	
	private void writeAlreadyImportedString(String imported) {
		this.mPrefs.edit().putString(IMPORTED_RAW_IDS, imported).commit();
	}

	/**
	 * Maps each id to itself for constant-time membership tests; repeated ids collapse into one
	 * entry.
	 */
	public Hashtable<Long, Long> getAlreadyImportedAsHashtable() {
		long[] imported = this.getAlreadyImportedIds();
		Hashtable<Long, Long> retval = new Hashtable<Long, Long>();
		
		if(imported != null) {
			for(int i = 0; i < imported.length; i++) {
				retval.put(Long.valueOf(imported[i]), Long.valueOf(imported[i]));
			}
		}
		
		return retval;
	}

	public long[] getAlreadyImportedIds() {
		String imported = this.getAlreadyImportedString();

		Log.debug(TAG, "Read imported: " + imported);
		
		// An empty string means nothing has been imported yet, so null is returned instead of an
		// empty array.
		if(imported.length() == 0) return null;
		
		long[] importedIds = ImportUtils.getImportedIdsFromString(imported);
		
		return importedIds;
	}
	
	/**
	 * Appends rather than replaces: a stored "1,2" plus [3,4] becomes "1,2,3,4". A null or empty
	 * ids array leaves the text unchanged, and duplicates are kept.
	 */
	public void addImportedIds(long[] ids) {
		String imported = this.getAlreadyImportedString();
		String newIds = ImportUtils.getImportedIdsString(ids);
		
		if(imported.length() > 0 && newIds.length() > 0) {
			imported += "," + newIds;
		} else if(newIds.length() > 0) {
			imported = newIds;
		}
		
		Log.debug(TAG, "Writing imported: " + imported);
		
		this.writeAlreadyImportedString(imported);
	}

}
