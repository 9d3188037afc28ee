package app.controller;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import app.controller.fragment.SettingsFragment;
import app.controller.fragment.SyncAccountProvider;
import app.controller.fragment.SyncFragment;

import core.account.AccountManager;
import core.util.Log;

import si.meldalio.rokovnik.R;

import sync.manual.ManualSyncManager;
import sync.settings.SyncAccount;

/**
 * Main screen of the application with a sync tab and a settings tab.
 */
public class MainActivity extends AbstractPermissionActivity implements SyncFragment.SyncListener, View.OnClickListener, SettingsFragment.OnSettingsChangedListener, SyncAccountProvider {

    // Log tag
    private static final String TAG = "MainActivity";

    /** Set when this activity is started from a notification */
    public static final String STARTED_FROM_NOTIFICATION_EXTRA = "started.from.notification.extra";

    // Account authenticator response handle
    private AccountAuthenticatorResponse mAccountAuthenticatorResponse = null;
    private Bundle mResultBundle = null;

    // The sync fragment
    private SyncFragment mSyncFragment;

    // Sync tab
    private Button mServiceTab;

    // Settings tab
    private Button mSettingsTab;

    // Flag to indicate we're showing the sync content
    private boolean mShowingSync;

    private AccountManager mAccountManager;
    private SyncAccount mSyncAccount;
    private boolean mSettingsChanged;
    private ProgressDialog mDialog;
    private Handler mHandler;

    /**
     * Passed through to onPermissionsGranted. The base class uses 0 for startup and login
     * requests, so these values must differ from 0.
     */
    private static final int PERMISSION_REQUEST_MANUAL = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_activity_main);

        // If an AccountAuthenticatorResponse was passed in the intent, a result must be returned to it when the activity finishes.
        mAccountAuthenticatorResponse = (AccountAuthenticatorResponse) getIntent().getParcelableExtra("accountAuthenticatorResponse");
        if (mAccountAuthenticatorResponse != null) {
            mAccountAuthenticatorResponse.onRequestContinued();
        }

        // When started with the edit action, the "account" extra identifies the account to edit. Its account id is used to build the Uri data of the intent.
        // Without an account there is nothing to edit, so the activity finishes.
        if ("si.meldalio.rokovnik.EDIT_ACTIVITY".equals(getIntent().getAction())) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                Account account = (Account) extras.get("account");
                if (account != null) {
                    Bundle authData = new Bundle();
                    String accountId = android.accounts.AccountManager.get(this.getApplicationContext()).getUserData(account, "_accountid");
                    authData.putString("authAccount", account.name);
                    authData.putString("accountType", account.type);
                    // Recorded now so that finish() reports this account to the authenticator
                    // response instead of a cancellation.
                    setAccountAuthenticatorResult(authData);
                    Uri data = Uri.withAppendedPath(sync.service.provider.Account.Server.CONTENT_URI, accountId);
                    getIntent().setData(data);
                } else {
                    // With no result bundle, finish() answers the authenticator response with
                    // ERROR_CODE_CANCELED.
                    mResultBundle = null;
                    finish();
                    return;
                }
            }
        }

        // Access the accounts manager and get default account
        mAccountManager = AccountManager.getInstance(this);
        mSyncAccount = mAccountManager.getDefaultSyncAccount();
        // Without an account (the authenticator's add intent or a notification before any login)
        // the start screen comes first; the sync screen needs the account.
        if (mSyncAccount == null) {
            startActivity(new android.content.Intent(this, StartupActivity.class));
            finish();
            return;
        }

        // Tabs
        mServiceTab = (Button) findViewById(R.id.tab_sync);
        mServiceTab.setOnClickListener(this);
        mSettingsTab = (Button) findViewById(R.id.tab_settings);
        mSettingsTab.setOnClickListener(this);

        // Set the initial fragments
        if (savedInstanceState == null) {
            mSyncFragment = new SyncFragment();
            // Not added to the back stack so that Sync cannot be popped away
            getSupportFragmentManager().beginTransaction()                        
                    .add(R.id.fragment_container, mSyncFragment)
                    .commit();
            mShowingSync = true;
        } else {
            // The key "syncFragment" must match the one used in onSaveInstanceState.
            mSyncFragment = (SyncFragment) getSupportFragmentManager().getFragment(savedInstanceState, "syncFragment");
            mShowingSync = savedInstanceState.getBoolean("showingSync");
        }

        // Update the tabs
        updateTabs();
        // A sync kept running through a recreation keeps the tabs disabled until onSyncComplete.
        setTabsEnabled(!mSyncFragment.isSyncing());

        // Create handle with the main, ui thread
        mHandler = new Handler();
        
        if (getIntent() != null) {
            if (getIntent().hasExtra(STARTED_FROM_NOTIFICATION_EXTRA)) {
                // A start from a notification uses PERMISSION_REQUEST_NOTIFICATION.
                // onPermissionsGranted starts a sync only for PERMISSION_REQUEST_MANUAL.
                requestSyncPermissions(PERMISSION_REQUEST_NOTIFICATION);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back always finishes instead of popping the settings fragment, so finish() answers the
        // authenticator and cancels a running sync.
        finish();
    }

    @Override
    public void onSyncRequested() {
        requestSyncPermissions(PERMISSION_REQUEST_MANUAL);
    }

    @Override
    protected void onPermissionsGranted(int requestCode) {
        if (requestCode == PERMISSION_REQUEST_MANUAL) {
            mSyncFragment.startSync();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        getSupportFragmentManager().putFragment(outState, "syncFragment", mSyncFragment);
        outState.putBoolean("showingSync", mShowingSync);
        super.onSaveInstanceState(outState);
    }

    /**
     * Sets the result that will be returned as a result of this activity's result.
     *
     * @param result the Bundle containing the result.
     */
    public final void setAccountAuthenticatorResult(Bundle result) {
        mResultBundle = result;
    }

    /**
     * Clears the result as set by setAccountAuthenticatorResult.
     */
    public final void clearAccountAuthenticatorResult() {
        mResultBundle = null;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        // Trackball input is swallowed while a sync is running.
        if (mSyncFragment.isSyncing()) {
            // Intercept and ignore the event
            return true;
        } else {
            // Call super
            return super.onTrackballEvent(event);
        }
    }

    @Override
    public void finish() {
        // Check if we need to return a result to the caller, which is set in the intent as an extra field
        if (mAccountAuthenticatorResponse != null) {
            // Check to see if we specified a result before to return
            if (mResultBundle != null) {
                // Tell to caller that we successfully added an account
                mAccountAuthenticatorResponse.onResult(mResultBundle);
            } else {
                // We didn't add an account, so notify the caller. The caller should handle the case where the response field was not set
                mAccountAuthenticatorResponse.onError(android.accounts.AccountManager.ERROR_CODE_CANCELED, "canceled");
            }
            // Cleared so the response is answered at most once, even if finish() runs again.
            mAccountAuthenticatorResponse = null;
        }
        // Leaving during a manual sync cancels that sync without notifying the user.
        if (mSyncFragment != null && mSyncFragment.isSyncing()) {
            // Cancels sync without user notification
            ManualSyncManager.getManager(MainActivity.this).cancelSync(false);
        }
        super.finish();
    }

    // Handler callback methods

    @Override
    public void onClick(View v) {
        boolean b = v.getId() == R.id.tab_sync;
        // A click on the tab already shown does nothing. This prevents adding settings twice or
        // popping an empty back stack.
        if (b != mShowingSync) {
            mShowingSync = b;
            updateTabs();
            updateFragments();
        }
    }

    // Internal methods -------------------------------------------------------

    private void updateTabs() {
        mServiceTab.setSelected(mShowingSync);
        mSettingsTab.setSelected(!mShowingSync);
    }

    private void updateFragments() {
        if (mShowingSync) {
            // Settings was added with addToBackStack while sync was not, so popping returns to the
            // sync fragment.
            getSupportFragmentManager().popBackStack();
            saveSettingsIfChanged();
        } else {
            SettingsFragment frag = new SettingsFragment();
            getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, frag)
                .addToBackStack("")                
                .commit();            
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on pause keeps settings edits when the user leaves the screen.
        saveSettingsIfChanged();
    }

    @Override
    public void onSettingsChanged() {
        mSettingsChanged = true;

    }

    @Override
    public void onSyncComplete() {
        setTabsEnabled(true);
        // The account is saved after every sync.
        mAccountManager.saveSyncAccount(mSyncAccount);
    }

    @Override
    public void onSyncStarting() {
        // Tabs are disabled during a sync, so the shown fragment cannot change until
        // onSyncComplete.
        setTabsEnabled(false);
    }

    private void setTabsEnabled(boolean b) {
        mSettingsTab.setEnabled(b);
        mServiceTab.setEnabled(b);
    }

    private void saveSettingsIfChanged() {
        if (mSettingsChanged && mDialog == null) {
            // Indeterminate and not cancelable. It is closed only by the posted runnable below.
            mDialog = ProgressDialog.show(this, "", getString(R.string.app_saving), true, false);
            // Run the heavy operations here in a background thread
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mAccountManager.saveSyncAccount(mSyncAccount);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // When no result was set, a default bundle is filled in, so finish() reports a
                            // result rather than a cancellation after settings were saved.
                            if (mResultBundle == null) {
                                mResultBundle = new Bundle();
                                mResultBundle.putString("accountType", sync.service.provider.Account.Server.CONTENT_ITEM_TYPE);
                                mResultBundle.putString("authAccount", "Mobitel");
                            }
                            // dismiss() can throw once the activity window is gone, for example
                            // when the save was started from onPause during exit. The exception is
                            // logged and ignored.
                            try {
                                mDialog.dismiss();
                            } catch (RuntimeException e) {
                                Log.debug(TAG, "Dialog.dismiss() caused exception on exit.");
                            }
                            mDialog = null;
                            // Cleared on the UI thread only after the save has completed.
                            mSettingsChanged = false;
                        }
                    });
                }
            }).start();
        }
    }

    @Override
    public SyncAccount getSyncAccount() {
        return mSyncAccount;
    }
}
