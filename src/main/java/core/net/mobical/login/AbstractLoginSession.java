/*
 * Base for login sessions: each subclass implements login(), and on success hands the server
 * settings and user name to createAccounts, which registers a sync account through the
 * AccountManager singleton; isLiveActivated reads the config_liveFeatures resource flag.
 */
package core.net.mobical.login;

import android.content.Context;

import core.account.AccountManager;
import core.net.mobical.MobicalAPIManager;

import si.meldalio.rokovnik.R;

public abstract class AbstractLoginSession {

	/**
	 * Log in with provided credentials
	 */
	public abstract void login(String userName, String password);
	
	protected void createAccounts(Context context, MobicalAPIManager.ServerSettings settings, String addressBookAccount) {
		AccountManager am = AccountManager.getInstance(context);
		am.createSyncAccount(settings, addressBookAccount);
	}
	
    protected boolean isLiveActivated(Context context){
        boolean liveActivated = context.getResources().getBoolean(R.bool.config_liveFeatures);
        return liveActivated;
    }
}
