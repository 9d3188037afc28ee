/*
 * Logs in without typed credentials: the server is asked to create a user automatically, and the
 * generated user id and password are used to fetch server settings. When the first settings lack a
 * valid token, this device is registered and the settings are fetched again. Outcomes go to the
 * LoginSessionListener, with ERROR_NO_CONNECTION when no user could be created and
 * ERROR_WRONG_CREDENTIALS when no valid settings arrive. An ApnRequester path resolves the REST
 * host, requests the APN connection and reruns the login once its listener reports the APN ready.
 */
package core.net.mobical.login;

import android.content.Context;
import android.net.Uri;

import core.net.mobical.ApnListener;
import core.net.mobical.ApnRequester;
import core.net.mobical.DeviceInfoImpl;
import core.net.mobical.MobicalAPIManager;
import core.net.mobical.request.CreateUserResponse;
import core.net.util.InetAddressHelper;
import core.util.Log;

import java.net.UnknownHostException;

import se.melterel.httpclient.message.BasicNameValuePair;

import si.meldalio.rokovnik.R;

import sync.service.Network;
import sync.service.SyncApplication;

public class SSOSession extends AbstractLoginSession {
	
	private static final String TAG = SSOSession.class.getSimpleName();

	private Context mContext;
	private LoginSessionListener mListener;

	private ApnRequester mApnRequester;

	private MobicalAPIManager.ServerSettings mServerSettings;
	private String mUserName;
	private String mPassword;
	
	public SSOSession(Context context, LoginSessionListener listener) {
		mContext = context;
		mListener = listener;
	}
	
	/**
	 * The userName and password arguments are ignored; credentials always come from
	 * createUserAuto. With no listener the call only logs and returns, because every outcome is
	 * reported through the listener.
	 */
	public void login(String userName, String password) {
		// TODO Use login() params!? If so, do we have a separate method to create user automatically?
		if (mListener == null) {
			Log.debug(TAG, "StartupSessionListener not registered");
			return;
		}
		mListener.onLoginStarting();
		tryApnLogin();
	}
	
	
	/* APN */
	
	private class ApnListenerImpl implements ApnListener {

		@Override
		public void apnReady() {
			Log.debug(TAG, "apnReady()");
			// Once the APN is up, the whole automatic login runs again, starting from user
			// creation.
			tryApnLogin();
		}

		@Override
		public void failure(Context context, int apnRC) {
			mListener.onLoginFailed(LoginSessionListener.ERROR_NO_CONNECTION);
		}
		
	}
	
	/**
	 * Resolves the host of the REST user URL to an address for the ApnRequester; if the host
	 * cannot be resolved, the login fails with ERROR_NO_CONNECTION and no APN request is made.
	 */
	private void switchToAPN() {
		String restURL = mContext.getResources().getString(R.string.restURL) + "user/";
        Uri apiUri = Uri.parse(restURL);
        int address = 0;
        try {
			address = InetAddressHelper.resolve(apiUri.getHost());
		} catch (UnknownHostException e) {
			mListener.onLoginFailed(LoginSessionListener.ERROR_NO_CONNECTION);
			e.printStackTrace();
			return;
		}
        mApnRequester = new ApnRequester(mContext, address, 30000, restURL);
        mApnRequester.registerListener(new ApnListenerImpl());
        mApnRequester.useAPN();
	}
	
	/**
	 * Picks a route by network state: on Wi-Fi the APN is requested first and the login waits for
	 * apnReady, on an active APN it logs in straight away, and with neither it fails with
	 * ERROR_NO_CONNECTION.
	 */
	private void login() {
		Network network = new Network(mContext);
        if (network.isWifiEnabled()) {
            switchToAPN();
        } else if (network.isApnEnabled()) {
            // Automatic login only allowed if not on WiFi
        	tryApnLogin();
        } else {
            mListener.onLoginFailed(LoginSessionListener.ERROR_NO_CONNECTION);
        }
	}

	
	private void tryApnLogin() {
    	BasicNameValuePair user = createUserAuto();
    	if (user == null) {
    		mListener.onLoginFailed(LoginSessionListener.ERROR_NO_CONNECTION);
    		return;
    	}
    	// The pair carries the generated user id as its name and the password as its value.
    	mUserName = user.getName();
    	mPassword = user.getValue();
        Log.debug(TAG, "login(): Getting settings...");
        
        DeviceInfoImpl deviceInfo = new DeviceInfoImpl(SyncApplication.getSyncResources(mContext)); // TODO Inject this
        MobicalAPIManager apiManager = new MobicalAPIManager(mContext, deviceInfo);
        mServerSettings = apiManager.getSettings(mUserName, mPassword);
        if (mServerSettings == null || !mServerSettings.validToken) {
        	Log.debug(TAG, "No valid settings from server, creating new device...");
        	String apiRC = apiManager.createDevice(mUserName, mPassword, "");
            if (apiRC != null) {
                if (apiRC.startsWith("CREATED-")) {
                    mServerSettings = apiManager.getSettings(mUserName, mPassword);
                } else if (apiRC.startsWith("FAILED-")) {
                    Log.debug(TAG, "FAILED: " + apiRC);
                }
            }
        }        
        if (mServerSettings != null && mServerSettings.validToken) {
        	createAccounts(mContext, mServerSettings, mUserName);
            mListener.onLoginComplete();
        } else {
            Log.debug(TAG, "getSettingsAuto() failed, launching manual login...");
            mListener.onLoginFailed(LoginSessionListener.ERROR_WRONG_CREDENTIALS);
        }
	}

    /**
     * Empty credentials with auto set to true request an automatically generated user; the
     * generated id and password are read back from this same manager instance, and null is
     * returned for any code other than 201.
     */
    private BasicNameValuePair createUserAuto() {
        BasicNameValuePair user = null;
        DeviceInfoImpl deviceInfo = new DeviceInfoImpl(SyncApplication.getSyncResources(mContext)); // TODO Inject this
        MobicalAPIManager apiManager = new MobicalAPIManager(mContext, deviceInfo);
        int apiRC = apiManager.createUser("", "", "", "", "", true);
        if (apiRC == CreateUserResponse.REQUEST_OK_USER_CREATED) {
            user = new BasicNameValuePair(apiManager.getUserId(), apiManager.getPassword());
        }
        return user;
    }

	
}
