/*
 * Decides what a launch shows: an optional terms-of-service gate, then either MainActivity when a
 * default sync account exists, or a sign-in flow. The sign-in flow offers register and login
 * buttons when account creation is configured, or else starts login at once, choosing SSOActivity
 * or ManualLoginActivity by config. onActivityResult chains the child activities: failed SSO falls
 * back to manual login, and registration leads to manual login with the SMS hint. The first
 * successful login may detour through contact import. Two flags in the SyncStatusFile preferences
 * persist terms acceptance and whether the first start has happened.
 */
package app.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import core.account.AccountManager;

import si.meldalio.rokovnik.R;

public class StartupActivity extends Activity {

	public static final String PREFS_NAME = "SyncStatusFile";
	public static final String IS_FIRST_START = "is_first_start";
	public static final String TERMS_ACCEPTED = "terms_accepted";

	public static final String TAG = "StartupActivity";

	/**
	 * Request codes let onActivityResult tell apart which child activity returned.
	 */
	private static final int REQUEST_LOGIN = 0;
	private static final int REQUEST_LOGIN_SSO = 1;
	private static final int REQUEST_CONTACT_IMPORT = 2;
	private static final int REQUEST_CREATE_USER = 3;
	
	private SharedPreferences mPrefs;
	/**
	 * Read from preferences in showStartupView and cleared once contact import is offered, so
	 * later logins skip the import.
	 */
	private boolean mIsFirstStart;
	private AccountManager mAccountManager;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mPrefs = getSharedPreferences(PREFS_NAME, 0);

		/* If the Terms of Service have not been accepted yet,
		 * ask the user to accept them
		 */
		if ((!mPrefs.getBoolean(TERMS_ACCEPTED, false)) && getResources().getBoolean(R.bool.config_termsOfService)) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.app_terms_of_service_header)
					.setMessage(R.string.app_terms_of_service)
					.setCancelable(false).setPositiveButton(
							R.string.app_terms_of_service_accept,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									// commit writes synchronously, so the flag is stored before
									// the startup view is built.
									mPrefs.edit()
											.putBoolean(TERMS_ACCEPTED, true).commit();
									dialog.dismiss();
									showStartupView();
								}
							}).setNegativeButton(
							R.string.app_terms_of_service_decline,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
									// Declining closes the activity without storing anything, so
									// the dialog returns on the next launch.
									finish();
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
		} else {
			showStartupView();
		}
	}

	private void showStartupView() {
		setContentView(R.layout.app_activity_start);

		// Defaults to true, so an install that has never written the flag counts as a first start.
		mIsFirstStart = mPrefs.getBoolean(IS_FIRST_START, true);

		// make sure the local accounts are loaded
		mAccountManager = AccountManager.getInstance(this);

		// show the sign in options
		if (mAccountManager.getDefaultSyncAccount() == null) {
			if (getResources().getBoolean(R.bool.config_createUser)) {
				((Button) findViewById(R.id.register_button))
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								// go to registration page
								
								Intent intent = new Intent(StartupActivity.this, CreateUserActivity.class);
								startActivityForResult(intent, REQUEST_CREATE_USER);
							}
						});

				((Button) findViewById(R.id.login_button))
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								// go to login page
								if (getResources().getBoolean(R.bool.config_singleSignOn)) {
									Intent intent = new Intent(StartupActivity.this, SSOActivity.class);
									startActivityForResult(intent, StartupActivity.REQUEST_LOGIN_SSO);
								} else {
		
									Intent intent = new Intent(StartupActivity.this, ManualLoginActivity.class);
									startActivityForResult(intent, StartupActivity.REQUEST_LOGIN);
								}
							}
						});
			} else {
				// only "login" button
				if (getResources().getBoolean(R.bool.config_singleSignOn)) {
					Intent intent = new Intent(this, SSOActivity.class);
					startActivityForResult(intent, StartupActivity.REQUEST_LOGIN_SSO);
				} else {
					Intent intent = new Intent(this, ManualLoginActivity.class);
					startActivityForResult(intent, StartupActivity.REQUEST_LOGIN);
				}
			}
		} else {
			// account already exists
			proceedToMain();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == REQUEST_LOGIN || requestCode == REQUEST_LOGIN_SSO) {
			if (resultCode == Activity.RESULT_OK) {
				// Both the persisted flag and the contactImport config must hold; otherwise the
				// user goes straight to MainActivity.
				if (mIsFirstStart && getResources().getBoolean(R.bool.config_contactImport)) {

					mIsFirstStart = false;
					SharedPreferences preferences = getSharedPreferences(PREFS_NAME, 0);
					SharedPreferences.Editor editor = preferences.edit();

					editor.putBoolean(IS_FIRST_START, false);
					editor.commit();

					Intent intent = new Intent(this, ContactImportActivity.class);
					startActivityForResult(intent, REQUEST_CONTACT_IMPORT);
				} else {
					proceedToMain();
				}

			} else {
				// A manual-login failure closes the activity only when there is no register
				// button; with account creation enabled the start screen stays for another try.
				if (requestCode == REQUEST_LOGIN_SSO) {
					// problem with the sso login, try manual one
					Intent intent = new Intent(this, ManualLoginActivity.class);
					startActivityForResult(intent, REQUEST_LOGIN);
				} else if(!getResources().getBoolean(R.bool.config_createUser)) {
					finish();
				}
			}
		} else if (requestCode == REQUEST_CONTACT_IMPORT) {
			// The import's result code is ignored: any return leads to MainActivity.
			proceedToMain();
		}else if(requestCode == REQUEST_CREATE_USER) {
			// A cancelled registration leaves the start screen as it is.
			if(resultCode == Activity.RESULT_OK) {
				Intent intent = new Intent(this, ManualLoginActivity.class);
				// Makes ManualLoginActivity show its SMS hint after registration.
				intent.putExtra("SMS", true);
				startActivityForResult(intent, REQUEST_LOGIN);
			}
		}
	}

	private void proceedToMain() {
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);

		// Finishing removes StartupActivity from the back stack, so Back from MainActivity does
		// not return here.
		finish();
	}
}
