/*
 * Holds the string constants shared by the sync components: intent actions, account identifiers
 * and the names of the supported data URIs.
 */
package sync.service;

public final class SyncConstants {

	/* * * *  	Intent actions 	 * * * */
	
	private static final String PACKAGE_NAME = "si.meldalio.rokovnik";
	
	/**
	 * Each action is the package prefix followed by a dot and a suffix, so changing PACKAGE_NAME
	 * renames all of them.
	 */
	public static final String ACTION_ADD_ACTIVITY = PACKAGE_NAME + ".ADD_ACTIVITY", 
			ACTION_EDIT_ACTIVITY = PACKAGE_NAME + ".EDIT_ACTIVITY", 
			ACTION_SYNC_ACTIVITY = PACKAGE_NAME + ".SYNC_ACTIVITY", 
			ACTION_SYNC_RESULT_ACTIVITY = PACKAGE_NAME + ".SYNC_RESULT_ACTIVITY", 
			ACTION_IDATASERVICE = PACKAGE_NAME + ".IDataService", 
			ACTION_ISYNCSERVICE = PACKAGE_NAME + ".ISyncService"; 
	
	/* * * * 		Account information		* * * */
	
	public static final String ACCOUNT_AUTHORITY = PACKAGE_NAME + ".Account", ACCOUNT_TYPE = PACKAGE_NAME + "", ACCOUNT_VENDOR = "vnd.mobitel", ACCOUNT_NAME = "Northwind", CLIENT_NAME = "TTS-Android-Northwind"
	;

	/* * * * 		Supported URIs  		* * * */

	public static final String URI_CALENDAR = "Calendar", URI_CONTACTS = "Contacts", URI_SMS = "SMS", URI_BOOKMARKS = "Bookmarks"
	;
}
