/*
 * Shows one sync account's last sync time and result, one row per account database with a live
 * counter, and a button that starts or cancels a manual sync. The host activity must implement
 * SyncListener and SyncAccountProvider; onAttach enforces this. The views must exist before
 * onActivityCreated, which takes the account from the provider and fills the texts and rows.
 * startSync hands the sync to ManualSyncManager with this fragment as listener. Its syncFinished
 * and itemUpdated callbacks post their view updates through mHandler and report completion back to
 * the activity.
 */
package app.controller.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import core.util.Log;

import java.util.ArrayList;

import si.meldalio.rokovnik.R;

import sync.manual.ManualSyncListener;
import sync.manual.ManualSyncManager;
import sync.service.provider.Account;
import sync.settings.SyncAccount;
import sync.settings.Utils;
import sync.settings.databases.EverdroidBookmarksDatabase;
import sync.settings.databases.EverdroidCalendarDatabase;
import sync.settings.databases.EverdroidContactsDatabase;
import sync.settings.databases.EverdroidDatabase;
import sync.settings.databases.EverdroidSmsDatabase;

/**
 * Fragment holding sync content
 */
public class SyncFragment extends RetainedFragment implements ManualSyncListener {

    /**
     * Tag passed to Log.debug in getSyncStatusText and itemUpdated.
     */
    private final static String TAG = "SyncFragment";

    /**
     * Coming form activity
     * Listener to it
     */
    private SyncListener mSyncListener;
    ///////////////////////////////////////////////////////////////////////////
    // FIELDS
    ///////////////////////////////////////////////////////////////////////////

    private SyncAccount mSyncAccount;
    /**
     * Label and background switch between start and cancel while a sync runs, but a click always
     * goes to the activity's onSyncRequested, never straight to startSync.
     */
    private Button mSyncButton;

    /*
     * Holds the date and status of last sync
     */
    private TextView mLastSync;
    /**
     * Filled from the stored result in onActivityCreated and from the exit code in syncFinished.
     */
    private TextView mSyncStatus;

    //Container of database sync info
    private LinearLayout mDatabaseList;

    /**
     * Right padding is set in onCreateView from the scroll view's scrollbar width.
     */
    private View mScrollLayout;
    private ScrollView mScrollView;


    /**
     * progress bar shown while syncing
     */
    private ProgressBar mProgressBar;

    //Live sync status views..
    private TextView mContactsStatus;
    /**
     * Each is set in updateViews only when the account has a database of the matching type, so it
     * stays null otherwise; itemUpdated checks for that.
     */
    private TextView mCalendarStatus;
    private TextView mBookmarksStatus;
    private TextView mSmsStatus;

    /**
     * Is sync running...
     */
    private boolean mSyncing;

    /**
     * Handler to take care of processing
     * tasks in main thread
     */
    private Handler mHandler = new Handler();

    /**
     * parrent activity must provide this
     */
    private SyncAccountProvider mAccountProvider;

    ///////////////////////////////////////////////////////////////////////////
    // METHODS
    ///////////////////////////////////////////////////////////////////////////

    public void setAccount(SyncAccount account) {
        // onActivityCreated replaces this with the provider's account, so a value set before then
        // does not last.
        mSyncAccount = account;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needs mAccountProvider from onAttach; the account must not be null, as every later step
        // reads it.
        mSyncAccount = mAccountProvider.getSyncAccount();

        mSyncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSyncListener.onSyncRequested();
            }
        });

        // Empty text when the account has never synced and no result is stored (see
        // getSyncStatusText).
        mSyncStatus.setText(getSyncStatusText());


        mLastSync.setText(Utils.getLastSynchronizedAsTextDeluxe(
                mSyncAccount.getLastSynchronized(),
                getActivity()));
        // Rebuilds the database rows, which also captures the status views that itemUpdated writes
        // to.
        updateViews();
    }

    @Override
    public void onAttach(Activity activity) {
        // Both casts fail fast with a ClassCastException naming the missing interface, so the
        // listener and provider are never null once attached.
        super.onAttach(activity);
        try {
            mSyncListener = (SyncListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(
                    activity.toString() + " must implement " +
                            SyncListener.class.getSimpleName());
        }

        try {
            mAccountProvider = (SyncAccountProvider) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(
                    activity.toString() + " must implement " +
                            SyncAccountProvider.class.getSimpleName());
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Only binds views; the account-dependent texts are filled later in onActivityCreated.
        View fragmentView = inflater.inflate(R.layout.app_whitebox_backup_service,
                container,
                false);

        mSyncButton = (Button) fragmentView.findViewById(R.id.sync_button);
        mLastSync = (TextView) fragmentView.findViewById(R.id.last_sync);
        mSyncStatus = (TextView) fragmentView.findViewById(R.id.sync_status);
        mDatabaseList = (LinearLayout) fragmentView.findViewById(R.id.databases);

        mProgressBar = (ProgressBar) fragmentView.findViewById(R.id.progress_bar);
        // mSyncing keeps its value while this fragment instance lives, so a view created during a
        // running sync shows the progress bar and cancel button again, matching the state set in
        // startSync.
        mProgressBar.setVisibility(mSyncing ? View.VISIBLE : View.INVISIBLE);
        if (mSyncing) {
            mLastSync.setVisibility(View.GONE);
            mSyncButton.setText(getActivity().getString(R.string.app_backup_button_cancel));
            mSyncButton.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.app_button_negative));
        }

        mScrollView = (ScrollView) fragmentView.findViewById(R.id.ScrollView01);
        mScrollLayout = fragmentView.findViewById(R.id.scrollLayout);
        // With a scrollbar the right padding becomes its width plus 5, e.g. 10 gives 15; with none
        // it is reset to 0.
        int scrollbarWidth = mScrollView.getVerticalScrollbarWidth();
        if (scrollbarWidth != 0) {
            // add some space to avoid overwriting text
            mScrollLayout.setPadding(
                    mScrollLayout.getPaddingLeft(),
                    mScrollLayout.getPaddingTop(),
                    scrollbarWidth + 5,
                    mScrollLayout.getPaddingBottom());
            mScrollLayout.invalidate();
        } else {
            // clear padding in case scrollbars are no longer visible
            mScrollLayout.setPadding(
                    mScrollLayout.getPaddingLeft(),
                    mScrollLayout.getPaddingTop(),
                    0,
                    mScrollLayout.getPaddingBottom());
            mScrollLayout.invalidate();
        }

        return fragmentView;

    }

    /**
     * Returns the failed text for any stored result other than 0 (ok) or 2 (cancelled); for
     * example 5 shows failed. The same code-to-text mapping is used in syncFinished.
     */
    private String getSyncStatusText() {
        int syncStatus = mSyncAccount.getLastSyncResult();


        // nothing to show if never synced and no result stored
        if ((mSyncAccount.getLastSynchronized() > 0) || (syncStatus != 0)) {
            Log.debug(TAG, "Read last sync status: " + mSyncAccount.getLastSyncResult());
            String status = getActivity().getString(R.string.app_backup_status_box_result_failed);
            if (syncStatus == 0) {
                status = getActivity().getString(R.string.app_backup_status_box_result_ok);
            } else if (syncStatus == 2) {
                status = getActivity().getString(R.string.app_backup_status_box_result_cancelled);
            }

            return status;
        }

        return "";
    }

    public boolean isSyncing() {
        return mSyncing;
    }

    /**
     * Refresh view page
     */
    private void updateViews() {

        // Clearing first keeps repeated calls from adding duplicate rows.
        mDatabaseList.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        //Create status
        for (EverdroidDatabase db : mSyncAccount.getDatabases()) {
            int textColor;
            // Enabled and disabled databases differ only in text colour here; initIdleTexts also
            // shows disabled ones as "-".
            if (db.enabled()) {
                textColor = getActivity().getResources().getColor(R.color.database_enabled_text);
            } else {
                textColor = getActivity().getResources().getColor(R.color.database_disabled_text);
            }
            // Inflated with attachToRoot false so the row gets the list's layout params but is
            // added explicitly below.
            View statusItem = inflater.inflate(R.layout.app_database_syncitem, mDatabaseList, false);
            TextView recordName = (TextView) statusItem.findViewById(R.id.title);
            TextView statusText = (TextView) statusItem.findViewById(R.id.status);

            recordName.setTextColor(textColor);
            statusText.setTextColor(textColor);

            recordName.setText(db.getName());
            statusText.setText("0");


            // Keeps the row's status view by database type; if two databases share a type, the
            // later one wins.
            if (db instanceof EverdroidContactsDatabase) {
                mContactsStatus = statusText;
            } else if (db instanceof EverdroidCalendarDatabase) {
                mCalendarStatus = statusText;
            } else if (db instanceof EverdroidBookmarksDatabase) {
                mBookmarksStatus = statusText;
            } else if (db instanceof EverdroidSmsDatabase) {
                mSmsStatus = statusText;
            }

            mDatabaseList.addView(statusItem);
        }

        initIdleTexts();
    }

    /**
     * Resets each counter to its idle form: "0" for SMS, whose live value is one number, "0/0"
     * sent/received for the others, and "-" for any disabled database.
     */
    private void initIdleTexts() {
        for (EverdroidDatabase db : mSyncAccount.getDatabases()) {
            String statusPrefix;
            if (db instanceof EverdroidSmsDatabase) {
                statusPrefix = "0";
            } else {
                statusPrefix = "0/0";
            }
            if (!db.enabled()) {
                statusPrefix = "-";
            }
            if (db instanceof EverdroidContactsDatabase) {
                mContactsStatus.setText(statusPrefix);
            } else if (db instanceof EverdroidCalendarDatabase) {
                mCalendarStatus.setText(statusPrefix);
            } else if (db instanceof EverdroidBookmarksDatabase) {
                mBookmarksStatus.setText(statusPrefix);
            } else if (db instanceof EverdroidSmsDatabase) {
                mSmsStatus.setText(statusPrefix);
            }
        }
    }

    /**
     * Respods to user request
     */
    public void startSync() {
        // A second request while running cancels instead; mSyncing stays true here and is cleared
        // only when syncFinished runs.
        if (mSyncing) {
            // stop the sync operation
            ManualSyncManager.getManager(getActivity()).cancelSync(true);
            return;
        }

        //not canceled, start new sync
        Uri uri = ContentUris.withAppendedId(Account.Server.CONTENT_URI, mSyncAccount.getId());

        int iStartStatus = ManualSyncManager.getManager(getActivity()).startSync(getActivity(), uri, this);

        // 0 means the sync started; only then does the view switch to the running look and the
        // activity get onSyncStarting.
        if (iStartStatus == 0) {
            mSyncing = true;

            mLastSync.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.VISIBLE);
            mSyncButton.setText(getActivity().getString(R.string.app_backup_button_cancel));
            mSyncButton.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.app_button_negative));


            //Create status
            initIdleTexts();

            mSyncListener.onSyncStarting();

        } else {
            String message;
            // 1 and 2 get specific messages; any other nonzero code gets the generic one.
            switch (iStartStatus) {
                case 1:
                    message = getActivity().getString(R.string.app_backup_error_not_ready);
                    break;

                case 2:
                    message = getActivity().getString(R.string.app_backup_error_no_databases);
                    break;

                default:
                    message = getActivity().getString(R.string.app_backup_error_startup_generic);
                    break;
            }

            new AlertDialog.Builder(getActivity())
                    .setMessage(message)
                    .setPositiveButton(getActivity().getString(R.string.alert_dialog_ok),
                            new DialogInterface.OnClickListener() {
                                // The OK handler is empty; the dialog's button closes it.
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                    .show();
        }
    }

    @Override
    public void onDestroy() {
        // Holds no cleanup; sync state lives in mSyncing and the manager.
        super.onDestroy();
    }

    //////////////////////////////////////////////////////////////////////////
    //Implements ManualSyncListener
    //////////////////////////////////////////////////////////////////////////
    @Override
    public void syncFinished(final int exitCode, ArrayList<String[]> statsResponse) {
        // Kept as the stored result that getSyncStatusText shows when the view is created again;
        // onSyncComplete saves the account.
        mSyncAccount.setLastSyncResult(exitCode);
        // The view work is posted to mHandler so it runs on the handler's thread rather than the
        // caller's.
        mHandler.post(new Runnable() {
            public void run() {
                mSyncing = false;
                mProgressBar.setVisibility(View.INVISIBLE);
                mLastSync.setVisibility(View.VISIBLE);
                // Restores the idle button and last-sync text that startSync replaced.
                mSyncButton.setText(getActivity().getString(R.string.app_backup_button_start));
                mSyncButton.setBackgroundDrawable(getActivity().getResources().getDrawable((R.drawable.app_button_default)));

                mLastSync.setText(Utils.getLastSynchronizedAsTextDeluxe(mSyncAccount.getLastSynchronized(), getActivity()));

                if (exitCode == 0) {
                    mSyncStatus.setText(getActivity().getString(R.string.app_backup_status_box_result_ok));
                } else if (exitCode == 2) {
                    mSyncStatus.setText(getActivity().getString(R.string.app_backup_status_box_result_cancelled));
                } else {
                    mSyncStatus.setText(getActivity().getString(R.string.app_backup_status_box_result_failed));
                }

                // Called after the view reset so the activity sees the finished state.
                mSyncListener.onSyncComplete();
            }
        });


    }


    @Override
    public void itemUpdated(final int databaseId, final int updatedSent, final int updatedReceived) {
        // Posted like syncFinished; ids 0 to 3 map to contacts, calendar, bookmarks and SMS, and
        // an id whose view is null is ignored.
        mHandler.post(new Runnable() {
            public void run() {
                Log.debug(TAG, "itemupdated, databseId = " + databaseId);
                // update contacts progress
                if ((databaseId == 0) && (mContactsStatus != null)) {
                    // Same "sent/received" form as the idle "0/0", e.g. 12 sent and 3 received
                    // shows "12/3".
                    mContactsStatus.setText(updatedSent + "/" + updatedReceived);
                } else if ((databaseId == 1) && (mCalendarStatus != null)) {
                    mCalendarStatus.setText(updatedSent + "/" + updatedReceived);
                } else if ((databaseId == 2) && (mBookmarksStatus != null)) {
                    mBookmarksStatus.setText(updatedSent + "/" + updatedReceived);
                } else if ((databaseId == 3) && (mSmsStatus != null)) {
                    // SMS shows only the sent count, matching its idle "0".
                    mSmsStatus.setText("" + updatedSent);
                }
            }
        });
    }

    /**
     * The activity that creates an instance of this fragment
     * must implement this interface in order to receive
     * notifications
     */
    public interface SyncListener {
        /**
         * Sent on each button click; the activity decides whether to call startSync.
         */
        void onSyncRequested();

        /**
         * Sent only after startSync gets status 0 from the manager.
         */
        void onSyncStarting();

        /**
         * Sent at the end of syncFinished, after the stored result and views are updated.
         */
        void onSyncComplete();
    }

}
