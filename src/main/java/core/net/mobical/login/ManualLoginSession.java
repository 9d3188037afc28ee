/*
 * Logs a user in with typed credentials and reports the outcome through a LoginSessionListener.
 * login() optionally creates the user first, per the config_createUserBeforeLogin resource, then
 * fetches server settings. When those are missing or lack a valid token, it registers this device
 * and fetches them once more. A valid token leads to account creation and onLoginComplete,
 * otherwise onLoginFailed. Every listener callback happens inside the login() call itself.
 */
package core.net.mobical.login;

import android.content.Context;

import core.net.mobical.DeviceInfoImpl;
import core.net.mobical.MobicalAPIManager;
import core.net.mobical.request.CreateUserResponse;
import core.util.Log;

import si.meldalio.rokovnik.R;

import sync.service.SyncApplication;

public class ManualLoginSession extends AbstractLoginSession {

	public static final String TAG = ManualLoginSession.class.getSimpleName();
	
	private LoginSessionListener mLoginListener;
	private Context mContext;
	private MobicalAPIManager.ServerSettings mServerSettings;
	private String mUserName;
	private String mPassword;
		
	public ManualLoginSession(Context context, LoginSessionListener listener) {
		mContext = context;
		mLoginListener = listener;
	}
	
	public void login(String userName, String password) {
		mUserName = userName;
        mPassword = password;
        mLoginListener.onLoginStarting();
        Log.debug(TAG, "login(): Getting settings...");
        
        DeviceInfoImpl deviceInfo = new DeviceInfoImpl(SyncApplication.getSyncResources(mContext)); // TODO Inject this
        MobicalAPIManager apiManager = new MobicalAPIManager(mContext, deviceInfo);
        // Reset so that settings left over from an earlier login() call can never be mistaken for
        // this call's result.
        mServerSettings = null;
        
        // per config_createUserBeforeLogin, decide if create user -> get settings
        boolean startByCreatingUser = mContext.getResources().getBoolean(R.bool.config_createUserBeforeLogin);
        if (startByCreatingUser) {
        	// create user with the given credentials - not automatic (false)
        	// only if 201 created, continue with get settings
        	int apiRC = apiManager.createUser(mUserName, mPassword, "", "", "", false);
        	// Any other createUser code, such as 409 for a taken user id, leaves the settings
        	// null, so the device-creation fallback below still runs with the same credentials.
        	if (apiRC == CreateUserResponse.REQUEST_OK_USER_CREATED) {
        		mServerSettings = apiManager.getSettings(userName, password);
        	}
        } else {
            mServerSettings = apiManager.getSettings(userName, password);
        }
        if (mServerSettings == null || !mServerSettings.validToken) {
        	Log.debug(TAG, "No valid settings from server, creating new device...");
        	String apiRC = apiManager.createDevice(mUserName, mPassword, "");
            if (apiRC != null) {
                // createDevice answers with a prefixed string; only a CREATED- result triggers a
                // second settings fetch, while FAILED-, other text or null leave the settings as
                // they were.
                if (apiRC.startsWith("CREATED-")) {
                    mServerSettings = apiManager.getSettings(mUserName, mPassword);
                } else if (apiRC.startsWith("FAILED-")) {
                    Log.debug(TAG, "FAILED: " + apiRC);
                }
            }
        }        
        // Settings that got no answer at all (resultCode -1) report ERROR_NO_CONNECTION; every other
        // failure reports ERROR_WRONG_CREDENTIALS.
        if (mServerSettings != null && mServerSettings.validToken) {
        	// The user name doubles as the address book account name for the new sync account.
        	createAccounts(mContext, mServerSettings, mUserName);
            mLoginListener.onLoginComplete();
        } else if (mServerSettings != null && mServerSettings.resultCode == -1) {
            mLoginListener.onLoginFailed(LoginSessionListener.ERROR_NO_CONNECTION);
        } else {
            mLoginListener.onLoginFailed(LoginSessionListener.ERROR_WRONG_CREDENTIALS);
        }
	}
	
}
