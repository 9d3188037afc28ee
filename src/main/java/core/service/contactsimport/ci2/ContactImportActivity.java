/*
 * Starts a contact import when the activity is created and shows its progress in a cancelable
 * dialog. It finishes with RESULT_OK when the import completes, or with RESULT_CANCELED when the
 * dialog is cancelled. The import runs in an ImportSession, whose callbacks arrive on the UI
 * thread and control the dialog: it is created on start, updated on progress, and dismissed on
 * completion or cancel.
 */
package core.service.contactsimport.ci2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import core.util.Log;

import si.meldalio.rokovnik.R;

public class ContactImportActivity extends Activity {

	private static final String TAG = ContactImportActivity.class.getSimpleName();

	private ImportSession mImportSession;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_activity_empty);
		mImportSession = new ImportSession(this, new ImportListener());
		mImportSession.execute();
	}

	private class ImportListener implements ImportSession.ImportSessionListener {

		private ProgressDialog mProgressDialog;

		@Override
		public void onImportStarting(int total) {
			mProgressDialog = new ProgressDialog(ContactImportActivity.this);
			mProgressDialog.setMessage(getString(R.string.app_import_setting_up));
			mProgressDialog.setCancelable(true);
			// Cancelling the dialog, for example with back, stops the copy loop.
			// ImportSession.cancel then calls onCancelSession, which closes this activity.
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					mImportSession.cancel();
				}
			});
			mProgressDialog.show();
		}

		@Override
		public void onImportProgress(int current, int total) {
			// The percentage is truncated: 30 of 120 gives 0.25 * 100 = 25%.
			mProgressDialog.setMessage(getString(R.string.app_import_setting_up) + " (" + (int) (((double) current / total) * 100) + "%)");
		}

		@Override
		public void onImportComplete(int total) {
			Log.debug(TAG, "[IC] " + total);
			// The null check covers a session that never delivered onImportStarting.
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			setResult(RESULT_OK);
			finish();
		}

		@Override
		public void onCancelSession() {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			setResult(RESULT_CANCELED);
			finish();
		}

	}

}
