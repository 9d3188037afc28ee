/*
 * Logs how many non-deleted raw contacts the contacts provider holds for each account type and
 * name pair. Rows are grouped under a key of type, a dash and name, counted in a Hashtable, and
 * logged after the cursor is closed. A null or empty result logs nothing.
 */
package core.service.contactsimport.ci2;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import core.util.Log;

import java.util.Hashtable;
import java.util.Set;

public class Util {

	private static final String TAG = Util.class.getSimpleName();

	private static class RawAccount {
		public String type;
		public String name;
		public int contactsCount;
	}

	public static void listAccounts(Context context) {

		Cursor cursor = context.getContentResolver().query(
				ContactsContract.RawContacts.CONTENT_URI,
				new String[] { ContactsContract.RawContacts.ACCOUNT_TYPE, ContactsContract.RawContacts.ACCOUNT_NAME },
				ContactsContract.RawContacts.DELETED + "!=1",
				null,
				ContactsContract.RawContacts._ID + " ASC"
		);

		if (cursor == null || cursor.getCount() == 0) {
			if (cursor != null) {
				cursor.close();
			}
			return;
		}

		Hashtable<String, RawAccount> accounts = new Hashtable<String, Util.RawAccount>();
		try {
			while (cursor.moveToNext()) {
				String type = cursor.getString(0);
				String name = cursor.getString(1);
				// Type and name both feed the key, so equal names under different types are
				// counted separately.
				String key = type + "-" + name;
				if (!accounts.containsKey(key)) {
					RawAccount account = new RawAccount();
					account.type = type;
					account.name = name;
					account.contactsCount = 0;
					accounts.put(key, account);
				}
				accounts.get(key).contactsCount++;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}

		// Log order follows Hashtable iteration, not id or account order.
		for (String key : accounts.keySet()) {
			RawAccount account = accounts.get(key);
			Log.info(TAG, "[COUNT] Account: " + account.type + " - " + account.name + " - " + account.contactsCount);
		}

	}

}
