/*
 * Runs a ContactsCopyService on an AsyncTask worker thread and relays its events to an
 * ImportSessionListener on the UI thread. Each service callback is packed into an int array tagged
 * 0 for start, 1 for progress or 2 for completion. The array passes through publishProgress and is
 * unpacked in onProgressUpdate. New contacts are written to a fixed target account type and name.
 */
package core.service.contactsimport.ci2;

import android.content.Context;
import android.os.AsyncTask;

public class ImportSession extends AsyncTask<Void, int[], Void> {

	private Context mContext;
	private ImportSessionListener mListener;
	
	private ContactsCopyService mContactsCopyService;

	public ImportSession(Context context, ImportSessionListener listener) {
		mContext = context;
		mListener = listener;
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected Void doInBackground(Void... v) {
		mContactsCopyService = new ContactsCopyService(mContext, "si.meldalio.rokovnik", "Mobitel");
		mContactsCopyService.setContactsCopyServiceListener(new ContactsCopyService.ContactsCopyServiceListener() {
			@Override
			public void onImportStarting(int totalContacts) {
				publishProgress(new int[][] { { 0, totalContacts } });
			}
			@Override
			public void onImportProgress(int totalContactsProcessed, int totalContacts) {
				publishProgress(new int[][] { { 1, totalContactsProcessed, totalContacts } });
			}
			@Override
			public void onImportComplete(int totalContactsWritten) {
				publishProgress(new int[][] { { 2, totalContactsWritten } });
			}
		});
		mContactsCopyService.start();
		return null;
	}

	@Override
	protected void onProgressUpdate(int[]... progress) {
		// Each publishProgress call passes one array, so only the first is read: {1, 30, 120}
		// becomes onImportProgress(30, 120).
		int[] p = progress[0];
		switch (p[0]) {
			case 0: mListener.onImportStarting(p[1]); break;
			case 1: mListener.onImportProgress(p[1], p[2]); break;
			case 2: mListener.onImportComplete(p[1]); break;
		}
	}

	@Override
	protected void onPostExecute(Void v) {
	}

	/**
	 * Signals the service to stop and tells the listener at once, without waiting for the worker
	 * thread to return.
	 */
	public void cancel() {
		mContactsCopyService.cancel();
		mListener.onCancelSession();
	}

	public interface ImportSessionListener {
		public void onImportStarting(int total);
		public void onImportProgress(int current, int total);
		public void onImportComplete(int total);
		public void onCancelSession();
	}

}
