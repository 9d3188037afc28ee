/*
 * Writes the given raw contact entities into the contacts provider on a background thread. Each
 * entity's prepared insert operations are applied as a separate batch. Listeners are told before
 * each write and once more when all are done. The UI thread then shows a toast with the number
 * written, plus a failure toast if a write threw.
 */
package core.service.contactsimport.writer;

import android.content.Context;
import android.content.OperationApplicationException;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.widget.Toast;

import core.service.contactsimport.RawContactEntity;
import core.util.Log;

import java.util.Vector;

import si.meldalio.rokovnik.R;

public class RawContactsWriter extends
		AsyncTask<RawContactEntity, RawContactEntity, Integer> {
	private static final String TAG = RawContactsWriter.class.getSimpleName();

	private Context mContext;
	private volatile boolean mRunning = true;
	// Set on the worker thread; the failure toast is shown on the UI thread in onPostExecute.
	private boolean mFailed;

	private Vector<RawContactsWriterListener> mListeners;

	public RawContactsWriter(Context context) {
		mContext = context;
		mListeners = new Vector<RawContactsWriterListener>();
	}

	@Override
	protected void onPreExecute() {
		Log.debug(TAG, "Starting migration...");
	}

	@Override
	protected Integer doInBackground(RawContactEntity... entities) {
		int cnt = 0;

		try {
			for (RawContactEntity entity : entities) {
				// Progress is published before the write, so listeners hear about a contact even
				// if its write then fails.
				publishProgress(entity);
				migrateContact(entity);
				// The count rises only after a successful batch, so the result is the number of
				// contacts written.
				cnt++;

				if (!mRunning) {
					Log.debug(TAG, "Got cancel command, breaking");
					break;
				}
			}
		} catch (RemoteException re) {
			re.printStackTrace();
			mFailed = true;
		} catch (OperationApplicationException oae) {
			oae.printStackTrace();
			mFailed = true;
		}

		return cnt;
	}

	@Override
	protected void onProgressUpdate(RawContactEntity... progress) {
		if (progress != null && progress.length > 0) {
			fireContactImported();
			Log.debug(TAG, "Importing contact '" + progress[0].getName()
					+ "' (" + progress[0].getAccountName() + ")");
		}
	}

	@Override
	protected void onPostExecute(Integer result) {
		Log.debug(TAG, "Import complete (" + result + ")");
		fireRawContactsWritten();

		// On failure both toasts appear: the failure notice, then the count of contacts written
		// before it.
		if (mFailed) {
			Toast.makeText(mContext, "Import failed", Toast.LENGTH_SHORT)
					.show();
		}
		Toast.makeText(mContext,
				mContext.getString(R.string.app_import_were_imported, result),
				Toast.LENGTH_SHORT).show();
	}

	public void cancelImport() {
		Log.debug(TAG, "Cancelling import");
		mRunning = false;
	}

	private void migrateContact(RawContactEntity entity)
			throws RemoteException, OperationApplicationException {
		mContext.getContentResolver().applyBatch(
				ContactsContract.AUTHORITY,
				entity.getInsertOperations());

	}

	/**
	 * Maps the codes 0 to 3 to their names, and any other value gives "N/A".
	 */
	private String modeToString(int mode) {
		switch (mode) {
			case 0:
				return "DEFAULT";

			case 1:
				return "IMMEDIATE";

			case 2:
				return "SUSPENDED";

			case 3:
				return "DISABLED";

			default:
				return "N/A";
		}
	}

	private void fireRawContactsWritten() {
		for (RawContactsWriterListener listener : mListeners) {
			listener.notifyRawContactsWritten();
		}
	}

	private void fireContactImported() {
		for (RawContactsWriterListener listener : mListeners) {
			listener.onContactImported();
		}
	}

	public void addRawContactsWriterListener(RawContactsWriterListener listener) {
		mListeners.add(listener);
	}

	public interface RawContactsWriterListener {
		void notifyRawContactsWritten();
		void onContactImported();
	}
}
