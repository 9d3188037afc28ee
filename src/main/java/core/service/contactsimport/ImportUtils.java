package core.service.contactsimport;

/** 
 * Utilities for handling information about what contacts that have
 * been imported.
 * 
 */
public class ImportUtils {
	
	/**
	 * Utility class method. Converts numbers to a comma separated string to
	 * be stored in preferences.
	 * 
	 */
	public static String getImportedIdsString(long[] mImported) {
		// For example, {3,5,7} gives "3,5,7". A null or empty array gives "".
		StringBuffer retval = new StringBuffer();
		
		if(mImported != null) {
			for(int i = 0; i < mImported.length; i++) {
				retval.append(mImported[i]);
				if(i != mImported.length -1) retval.append(",");
			}
		}
		
		return retval.toString();
	}
	
	/**
	 * Utility class method. Converts a string to an array of longs.
	 * 
	 */
	public static long[] getImportedIdsFromString(String idsString) {
		long[] retval = null;
		if(idsString != null) {
			// Every piece must be a number. An input of "" splits into one empty piece and makes
			// parseLong throw NumberFormatException.
			String[] strings = idsString.split(",");
			retval = new long[strings.length];
			for(int i = 0; i < retval.length; i++) {
				retval[i] = Long.parseLong(strings[i]);
				
			}
		}
		return retval;
	}
	
}
