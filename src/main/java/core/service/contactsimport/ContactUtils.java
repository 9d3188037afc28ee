package core.service.contactsimport;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.RawContacts;

public class ContactUtils {

	/**
	 * Number of non mobical contacts on the phone. Note that it will take time
	 * (will run a query).
	 */
	
	public static int getNbrNonMobicalContacts(Context context) {
		// Handle deleted contacts
		Cursor c = null;
		// Counts raw contact rows of every other account type that are not flagged deleted. A
		// person linked across several accounts counts once per row.
		String selection = "(" + RawContacts.ACCOUNT_TYPE + " IS NULL OR " + RawContacts.ACCOUNT_TYPE + "!='" + Constants.ACCOUNT_TYPE + "') AND " + RawContacts.DELETED + "!=1";
		try {
			c = context.getContentResolver().query(
					RawContacts.CONTENT_URI,
					new String[] {RawContacts._ID},
					selection,
					null,
					null);

			// A null cursor gives 0.
			if (null != c) {
				return c.getCount();
			}
		} finally {
			if (null != c)
				c.close();
		}
		return 0;
	}
}
