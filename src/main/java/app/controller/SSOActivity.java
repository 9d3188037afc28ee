/*
 * Logs in automatically through SSOSession, first forcing traffic onto the mobile network when
 * Wi-Fi is on. With Wi-Fi enabled, a background thread resolves the REST host and asks a
 * NetworkRouter for a mobile route, and login starts once the router reports it ready. When only
 * isApnEnabled holds, login starts at once; otherwise the activity closes. Every exit counts down
 * mReleaseSignal so the router can drop the route, and only a completed login sets RESULT_OK.
 */
package app.controller;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import core.net.connection.Network;
import core.net.connection.NetworkRouter;
import core.net.connection.NetworkRouterFactory;
import core.net.mobical.login.LoginSessionListener;
import core.net.mobical.login.SSOSession;
import core.util.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.CountDownLatch;

import si.meldalio.rokovnik.R;

public class SSOActivity extends Activity implements LoginSessionListener {

	private static final String TAG = "SSOActivity";

	private SSOSession mSsoSession;
	private Dialog mLoggingInDialog;
	private Handler mHandler;

	//Bind into mobile network
	private NetworkRouter mMobileNetworkRequester;
	/**
	 * Created only on the Wi-Fi path, so it stays null when login starts directly, and the null
	 * checks skip it.
	 */
	private CountDownLatch mReleaseSignal;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_activity_empty);

		mSsoSession = new SSOSession(this, this);
		// Built on the UI thread, so runnables posted through it run there in the order posted.
		mHandler = new Handler();

		Network network = new Network(this);
		if(network.isWifiEnabled()){
			new Thread(new Runnable() {
				@Override
				public void run() {
					switchToMobileNetwork();
				}
			}).start();
		}else if(network.isApnEnabled()){
			performAutomaticLogin();
		}else{
			fail("onCreate(): Could not log in automatically");
		}
	}

	private void switchToMobileNetwork() {

		Uri baseUri = Uri.parse(getString(R.string.restURL)+ "user/");

		try {
			// The DNS lookup acts as a reachability check: if the host of restURL cannot be
			// resolved, the activity fails before any routing is attempted.
			InetAddress.getByName(baseUri.getHost());
		} catch (UnknownHostException e) {
			fail("Login failed: No connection");
			e.printStackTrace();
			return;
		}

		mMobileNetworkRequester = NetworkRouterFactory.getNetworkRouter(this, 30000);
		//The router keeps the mobile route until this signal is released.
		mReleaseSignal = new CountDownLatch(1);
		// The latch is handed over before the route is requested, so a failure at any later step
		// can still release it through fail.
		mMobileNetworkRequester.awaitMode(mReleaseSignal);
		mMobileNetworkRequester.registerListener(new NetworkRouter.NetworkRouterListener() {
			@Override
			public void onMobileNetworkReady() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						performAutomaticLogin();
					}
				});
			}

			@Override
			public void onRouteToMobileNetworkFailed() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						fail("Failed to get mobile connection");
					}
				});
			}
		});

		try {
			mMobileNetworkRequester.routeToMobileNetwork();
		} catch (SecurityException e) {
			fail("Not allowed to change network state");
		}
	}
	private void fail(String string) {
		if (mReleaseSignal != null) {
			mReleaseSignal.countDown();
		}

		Log.error(TAG, "fail(): "+string);
		finish();
	}

	private void performAutomaticLogin() {

		new Thread(new Runnable() {
			@Override
			public void run() {
				// A fresh thread keeps the session's login off the UI thread, whichever path
				// called performAutomaticLogin.
				mSsoSession.login("", "");
			}
		}).start();
	}

	private void dismissDialog() {
		// Posted behind the show runnable from onLoginStarting, so a pending dialog is shown first.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mLoggingInDialog != null) {
					try {
						// Dismissing after the window is gone can throw; it is ignored.
						mLoggingInDialog.dismiss();
					} catch (RuntimeException e) {

					}
				}
			}
		});
	}

	@Override
	public void onLoginStarting() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mLoggingInDialog = ProgressDialog.show(SSOActivity.this, "", getString(R.string.app_logging_in), true);
			}
		});
	}

	@Override
	public void onLoginComplete() {
		dismissDialog();
		setResult(Activity.RESULT_OK);

		//Remove Mobile requester
		if (mReleaseSignal != null) {
			mReleaseSignal.countDown();
		}

		finish();
	}

	@Override
	public void onLoginFailed(int reason) {
		// No setResult here, so the caller receives RESULT_CANCELED and StartupActivity falls back
		// to manual login.
		dismissDialog();

		//Remove Mobile requester
		if (mReleaseSignal != null) {
			mReleaseSignal.countDown();
		}

		finish();
	}
}
