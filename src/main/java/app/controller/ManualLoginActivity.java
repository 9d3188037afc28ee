/*
 * Collects a username and password and, once both are non-empty and the permission step succeeds,
 * runs a manual login on an AsyncTask worker thread. The text watchers copy the fields into
 * mUsername and mPassword, which onClick checks and startLoginSession reads. The session reports
 * back through the LoginSessionListener methods. Those methods show and dismiss a progress dialog
 * on the UI thread. On success they finish with RESULT_OK; on failure they toast and keep the
 * activity open for another try.
 */
package app.controller;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import core.net.mobical.login.LoginSessionListener;
import core.net.mobical.login.ManualLoginSession;

import editor.view.TextWatcherAdapter;

import si.meldalio.rokovnik.R;

public class ManualLoginActivity extends AbstractPermissionActivity
		implements LoginSessionListener, View.OnClickListener {

	private static final String TAG = "ManualLoginActivity";
	private static final int LOGIN_DIALOG = 0;

	private ProgressDialog mProgressDialog;

	private String mUsername;
	private String mPassword;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.app_activity_login);

		Button useButton = ((Button) findViewById(R.id.use_button));
		useButton.setOnClickListener(this);

		Intent intent = getIntent();
		// StartupActivity sets this extra to true after a successful registration; without it the
		// hint view keeps its layout visibility.
		boolean showSMSHint = intent.getBooleanExtra("SMS", false);
		if (showSMSHint) {
			((TextView) findViewById(R.id.sms_hint))
					.setVisibility(View.VISIBLE);
		}

		EditText usernameEditText = ((EditText) findViewById(R.id.edit_username));
		EditText passwordEditText = ((EditText) findViewById(R.id.edit_password));

		// Fields are copied on every edit rather than read at click time, so the worker thread
		// reads plain strings and never touches the views.
		usernameEditText.addTextChangedListener(new TextWatcherAdapter() {
			@Override
			public void afterTextChanged(Editable s) {
				mUsername = s.toString();
			}
		});

		passwordEditText.addTextChangedListener(new TextWatcherAdapter() {
			@Override
			public void afterTextChanged(Editable s) {
				mPassword = s.toString();
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.use_button) {
			// Until a field has been edited its string is still null, so both null and empty count
			// as missing and the click does nothing.
			if (mUsername != null && mUsername.length() > 0 && mPassword != null
					&& mPassword.length() > 0) {
				requestLoginPermissions();
			}
		}
	}

	@Override
	protected void onPermissionsGranted(int requestCode) {
		// Reached only through the permission request started in onClick; the task keeps
		// session.login off the UI thread.
		new LoginTask().execute();
	}

	public class LoginTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			startLoginSession();
			return null;
		}
	}

	private void startLoginSession() {
		ManualLoginSession session = new ManualLoginSession(this, this);
		// convert international Slovenian prefix to the local form
		if(mUsername.startsWith("+386")) {
			// replace swaps every occurrence, not only the leading one: "+38612" becomes "012".
			mUsername =  mUsername.replace("+386", "0");
		}
		session.login(mUsername, mPassword);
	}

	@Override
	public void onLoginComplete() {
		// Dismissed on the UI thread, after the dialog that onLoginStarting posted there has been created
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
			}
		});
		
		setResult(Activity.RESULT_OK);
		finish();
	}

	@Override
	public void onLoginFailed(int reason) {
		Log.d(TAG, "LoginFailed, reason = " + reason);

		String message = "";

		// Only reasons 0 and 3 have texts; any other code shows a toast with an empty message.
		if (reason == 0) {
			message = getResources().getString(
					R.string.app_login_error_wrong_credentials);
			
		} else if (reason == 3) {
			message = getResources().getString(
					R.string.app_login_error_no_connection);
		}

		final String finalMessage = message;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// On the UI thread, after the dialog that onLoginStarting posted there has been created
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				Toast.makeText(ManualLoginActivity.this, finalMessage,
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void onLoginStarting() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mProgressDialog = ProgressDialog.show(ManualLoginActivity.this,
						"", getString(R.string.app_logging_in), true);
			}
		});
	}
}
