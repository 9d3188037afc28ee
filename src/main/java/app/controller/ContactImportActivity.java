package app.controller;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import core.service.contactsimport.ci2.ContactsCopyService;

import java.lang.ref.WeakReference;

import si.meldalio.rokovnik.R;

/**
 * This activity is responsible for importing contacts into the android contacts storage. At the end
 * of the import, the activity will return and finish with a RESULT_OK indicating that now, we have
 * imported contacts.
 *
 */
public class ContactImportActivity extends Activity {
    /** Logging tag */
    private static final String TAG = "ContactImportActivity";

    /** A handler for the import thread. Used to send messages back to the ui thread */
    private ProgressHandler mProgressHandler;

    /** Progress dialog */
    private ProgressDialog mProgressDialog;

    /** The contacts copy service instance */
    private ContactsCopyService mContactsCopyService;

    /** Set once this activity instance has been destroyed */
    private boolean mDestroyed;

    // Message sent on import starting
    private static final int MESSAGE_STARTING = 1;

    // Message sent on import progress
    private static final int MESSAGE_PROGRESS = 2;

    // Message sent on import complete
    private static final int MESSAGE_COMPLETE = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_activity_empty);

        // Create a handler of the progress
        mProgressHandler = new ProgressHandler(this);

        // Create the copy-service manager
        mContactsCopyService = new ContactsCopyService(this, "si.meldalio.rokovnik", "Mobitel");

        // Register a listener of the copy service
        mContactsCopyService.setContactsCopyServiceListener(new ContactsCopyService.ContactsCopyServiceListener() {

            @Override
            public void onImportStarting(int contactCount) {
                // The callbacks only post messages. All dialog work then runs on the thread whose
                // looper the handler uses, which is the UI thread that created it in onCreate.
                mProgressHandler.sendEmptyMessage(MESSAGE_STARTING);
            }

            @Override
            public void onImportProgress(int currentProgressRaw, int totalProgressRaw) {

                // Progress past the total is dropped, so the shown percentage stays at or below
                // 100.
                if (currentProgressRaw <= totalProgressRaw) {
                    Message message = new Message();
                    message.what = MESSAGE_PROGRESS;
                    message.arg1 = currentProgressRaw;
                    message.arg2 = totalProgressRaw;
                mProgressHandler.sendMessage(message);
                }
            }

            @Override
            public void onImportComplete(int rawContactId) {
                mProgressHandler.sendEmptyMessage(MESSAGE_COMPLETE);
            }

        });

        // Start importing in another thread
        new Thread(new Runnable() {

            @Override
            public void run() {
                // The import runs on this new thread, so the UI thread is not blocked while
                // contacts are copied.
                mContactsCopyService.start();
            }

        }).start();

    }

    @Override
    protected void onDestroy() {
        // This instance's import ends with it; a recreated activity starts its own import.
        mDestroyed = true;
        mContactsCopyService.cancel();
        mProgressHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Called when we have received a message indicating that the import is starting. This message
     * will show the progress dialog.
     */
    private void handleImportStarting() {
        // Create a progress dialog and set message
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.app_import_setting_up));

        // so that we can cancel
        mProgressDialog.setCancelable(true);
        // Cancelling by back or by touching outside stops the copy service and finishes with
        // RESULT_CANCELED.
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                onCancelSession();
            }

        });

        // Show
        mProgressDialog.show();
    }

    /**
     * Called when we have received a message indicating that the import has progressed. This message
     * will update the progress dialog.
     *
     * @param current
     * @param total
     */
    private void handleImportProgress(int current, int total) {
        // Computed in double, then truncated. For example, 3 of 8 gives 37. A total of 0 gives
        // 0.0/0 = NaN, which casts to 0. This expects handleImportStarting to have run first,
        // because mProgressDialog is used without a null check.
        mProgressDialog.setMessage(getString(R.string.app_import_setting_up) + " (" + (int) (100*(double)current/total) + "%)");
    }

    /**
     * Called when we have received a message indicating that the import is complete. This message
     * will trigger that the progress dialog will close, the activity will set result OK and the
     * activity will finish
     */
    private void handleImportComplete () {
        // Close progress dialog
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            // The dialog may not exist if completion arrives without a starting message.
            mProgressDialog.dismiss();
        }

        // Set result OK and finish the activity
        setResult(RESULT_OK);
        // The caller sees RESULT_OK only after a completed import.
        finish();
    }

    /**
     * Called when the current import session was canceled, This will stop the import, close the
     * progress dialog, set RESULT_CANCELED on the activity and finish the activity
     */
    private void onCancelSession() {
        // Cancel the service
        mContactsCopyService.cancel();

        // Close progress dialog
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }

        // Set result canceled and finish the activity
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * A handler class for importing. This class will response to different message types and
     * perform progress dialog updating as well as finishing the activity
     */
    private static class ProgressHandler extends Handler {

        /** A weak reference to the activity. */
        private final WeakReference<ContactImportActivity> weakReference;

        public ProgressHandler(ContactImportActivity activity) {
            this.weakReference = new WeakReference<ContactImportActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // The handler is static and holds the activity weakly, so queued messages do not keep
            // a finished activity alive. Messages that arrive after the activity has been
            // collected are dropped.
            ContactImportActivity activity = weakReference.get();
            if (activity != null && !activity.mDestroyed) {
                switch (msg.what) {

                    case MESSAGE_STARTING:
                        // Show progress dialog
                        activity.handleImportStarting();
                        break;

                    case MESSAGE_PROGRESS:
                        // Show progress in progress dialog
                        activity.handleImportProgress(msg.arg1, msg.arg2);
                        break;

                    case MESSAGE_COMPLETE:
                        // Import is now complete
                        activity.handleImportComplete();
                        break;

                    default:
                        // Unknown message codes get the default Handler behaviour.
                        super.handleMessage(msg);
                        break;
                }
            }
        }

    }

}
