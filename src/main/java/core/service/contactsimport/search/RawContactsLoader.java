/*
 * Loads importable raw contacts on a background thread. Raw contact ids outside the app's own
 * account type and not deleted are queried, and each id not in the imported set is turned into an
 * entity by RawContactEntityProducer. Each named entity is published to listeners one at a time on
 * the UI thread and collected there. The whole list goes to listeners at the end unless the search
 * was cancelled. Progress counters can be read while the search runs.
 */
package core.service.contactsimport.search;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract.RawContacts;

import core.service.contactsimport.ImportSettings;
import core.service.contactsimport.RawContactEntity;
import core.util.Log;

import java.util.Hashtable;
import java.util.Vector;

public class RawContactsLoader extends AsyncTask<Void, RawContactEntity, Void> {
	private static final String TAG = RawContactsLoader.class.getSimpleName();

	private volatile boolean mRunning = true;
	private ImportSettings mImportSettings;

	private Vector<RawContactEntity> array = new Vector<RawContactEntity>();

	private Vector<RawContactsLoaderListener> listeners = new Vector<RawContactsLoaderListener>();

	private volatile int mNbrProcessed;
	private volatile int mTotalCount;

	private Context mContext;

	public RawContactsLoader(Context context) {
		mContext = context;
		mImportSettings = ImportSettings.getInstance(mContext);
	}

	@Override
	protected void onPreExecute() {
	}

	public int getTotalCount() {
		return mTotalCount;
	}

	public int getNbrProcessed() {
		return mNbrProcessed;
	}

	@Override
	protected Void doInBackground(Void... params) {
		Hashtable<Long, Long> exclude = mImportSettings
				.getAlreadyImportedAsHashtable();

		// skip contacts that already belong to the app's own account type
		Cursor cursor = mContext
				.getContentResolver()
				.query(RawContacts.CONTENT_URI,
						new String[] { RawContacts._ID },
						"(" + RawContacts.ACCOUNT_TYPE + " IS NULL OR "
								+ RawContacts.ACCOUNT_TYPE + "!='"
								+ "com.telenor.sync" + "') AND "
								+ RawContacts.DELETED + "!=1", null, null);

		if (cursor != null) {
			// The total is set once, before any row is processed, so callers can show progress
			// against it.
			mTotalCount = cursor.getCount();
		}

		try {
			while (cursor != null && cursor.moveToNext()) {
				// Every queried row counts as processed, including ones skipped below.
				mNbrProcessed++;
				long rawContactId = cursor.getLong(0);

				// Hashtable.contains tests values, not keys, so a row is skipped when its id
				// appears among the values of the imported table.
				if (!exclude.contains(rawContactId)) {
					RawContactEntityProducer producer = new RawContactEntityProducer(
							mContext, rawContactId);
					RawContactEntity entity = producer.getRawContactEntity();
					if (entity.getName() != null) {
						publishProgress(entity);
					} else {
						Log.debug(TAG, "Ignoring invalid contact (no name)");
					}
				}

				// Cancellation is checked only after the current row has finished, so at most one
				// more row is handled.
				if (!mRunning) {
					Log.debug(TAG, "Got cancel command, breaking");
					break;
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return null;
	}

	@Override
	protected void onProgressUpdate(RawContactEntity... progress) {
		fireRawContactLoaded(progress[0]);
		// The list is filled on the UI thread as each progress update arrives, and is then passed
		// whole to listeners in onPostExecute.
		array.add(progress[0]);
	}

	@Override
	protected void onPostExecute(Void result) {
		// After a cancel, listeners get no final list, only the entities already sent one by one.
		if (mRunning) {
			fireRawContactsLoaded();
		}
	}

	public void cancelSearch() {
		Log.debug(TAG, "Cancelling search");
		mRunning = false;
	}

	private void fireRawContactLoaded(RawContactEntity entity) {
		for (RawContactsLoaderListener listener : listeners) {
			listener.onRawContactFound(entity);
		}
	}

	private void fireRawContactsLoaded() {
		for (RawContactsLoaderListener listener : listeners) {
			listener.notifyRawContactsLoaded(array);
		}
	}

	public void addRawContactLoaderListener(RawContactsLoaderListener listener) {
		listeners.add(listener);
	}

	public static interface RawContactsLoaderListener {
		void onRawContactFound(RawContactEntity entity);

		void notifyRawContactsLoaded(Vector<RawContactEntity> array);
	}
}
