/*
 * Exposes an account authenticator to the Android account framework as a bound service. onBind
 * hands out the authenticator's binder only for the authenticator intent action. The single static
 * authenticator is created lazily and dropped in onDestroy. It creates an account directly when
 * the options carry "_accountid" and "_name"; otherwise it returns an intent for an add-account
 * activity. It refuses removal while a server row for the account's "_accountid" has a nonzero
 * delete lock; hasFeatures reports false and the other operations log and return null.
 */
package sync.service.accounts;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import java.util.HashSet;

import sync.service.SyncConstants;
import sync.service.log.Log;

/**
 * Service to handle Account authentication. It instantiates the authenticator
 * and returns its IBinder.
 */
public class SynchronizationAuthenticatorService extends Service {
    /**
     * Log tag shared by the service and the nested authenticator.
     */
    protected static final String TAG = "SYNCML/AUTHENTICATOR";
 
    /**
     * Static, so every instance of the service shares it; built on first bind and cleared in
     * onDestroy.
     */
    private static SynchronizationAccountAuthenticator sAccountAuthenticator = null;
 
    @Override
    public IBinder onBind(Intent intent) {
    	// Any other action leaves this null, so the bind is answered with no binder.
    	IBinder ret = null;
    	
        if (android.accounts.AccountManager.ACTION_AUTHENTICATOR_INTENT.equals(intent.getAction())) {
            ret = getAccountAuthenticator().getIBinder();
        	Log.debug(TAG, "Returning IBinder of AbstractAccountAuthenticator");
        }
        return ret;
    }
 
    /**
     * Creates the authenticator on first use with this service as its Context, then reuses it on
     * later binds.
     */
    protected AbstractAccountAuthenticator getAccountAuthenticator() {
    	if (sAccountAuthenticator == null) {
        	Log.debug(TAG, "Creating new instance of SynchronizationAccountAuthenticator");
        	sAccountAuthenticator = new SynchronizationAccountAuthenticator(this);
    	}
    	return sAccountAuthenticator;
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// Clearing the shared instance makes the next bind build an authenticator around the new
    	// service rather than this destroyed one.
    	sAccountAuthenticator = null;
    	Log.debug(TAG, "#onDestroy()");
    }
    
    protected static class SynchronizationAccountAuthenticator extends AbstractAccountAuthenticator {    
		protected final Context mContext;
	    /**
	     * Matches a server row by id only while its delete lock column is nonzero;
	     * getAccountRemovalAllowed uses the match count.
	     */
	    private static final String DELETE_LOCK_SELECTION = "_id=? AND _deletelock!=0";
	    /**
	     * Only the row count matters, so the query fetches just the id column.
	     */
	    private static final String[] ID_PROJECTION = new String[] { "_id" };

        public SynchronizationAccountAuthenticator(Context context) {
            super(context);
            mContext = context;
        }
     
        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
        		String[] requiredFeatures, Bundle options) throws NetworkErrorException {
			Log.debug(TAG, "#addAccount(.., " + accountType + ", " + authTokenType + ", ..., "
					+ (options != null ? options.keySet() : null) + ")");
        	try {
        		Bundle bundle = new Bundle();
    			// Both keys must be present for direct creation; if either is missing, the caller
    			// gets an intent for the add-account activity instead.
    			if (options != null && options.containsKey("_accountid")
    					&& options.containsKey("_name")) {
                	AccountManager manager = AccountManager.get(mContext);
                	// Names of existing accounts of the same type, used below to pick a name not
                	// already taken.
                	HashSet<String> accountNames = new HashSet<String>();
                	for (Account account : manager.getAccountsByType(accountType)) {
                		accountNames.add(account.name);
                	}

                	String minimalname = options.getString("_name");
                	String serverpassword = options.getString("_serverpassword");
	                int accnum = 1;
	                String accountName = minimalname;
	                // Appends 1, 2, … until the name is free; e.g. with "Work" and "Work1" taken,
	                // it tries "Work1" and then settles on "Work2".
	                while (accountNames.contains(accountName)) {
	                	accountName = minimalname + String.valueOf(accnum);
	                	accnum++;
	                }
	                Account account = new Account(accountName, accountType);
	            	// A null or empty password is replaced by a fixed fallback value before the
	            	// account is stored.
	            	if (TextUtils.isEmpty(serverpassword)) {
	            		serverpassword = "nn";
	            	}
	                // Runs addAccountExplicitly under this process's identity instead of the
	                // binder caller's, then restores the caller's identity right after.
	                long identity = Binder.clearCallingIdentity();
	                // The whole options bundle becomes the account's user data, which is how
	                // getAccountRemovalAllowed later reads "_accountid".
	                manager.addAccountExplicitly(account, serverpassword, options);
	            	Binder.restoreCallingIdentity(identity);
	            	// Reports the name actually used, which may carry a numeric suffix and so
	            	// differ from "_name".
	            	bundle.putString(AccountManager.KEY_ACCOUNT_NAME, accountName);
	                bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);
    			} else {
	                // The response travels with the intent so the launched activity can report its
	                // result back to the account manager.
	                Intent i = new Intent(SyncConstants.ACTION_ADD_ACTIVITY);
	                i.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
	                bundle.putParcelable(AccountManager.KEY_INTENT, i);
    			}
                return bundle;
        	} catch (RuntimeException e) {
        		Log.warn(TAG, "Exception caught in authenticator", e);
        		throw e;
        	}
        }
     
        @Override
        public String getAuthTokenLabel(String authTokenType) {
            Log.debug(TAG, "#getAuthTokenLabel(" + authTokenType + ")");
            return null;
        }
                 
        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) 
        		throws NetworkErrorException {
        	Log.debug(TAG, "#confirmCredentials(.." + "," + account + ", " + options + ")");
        	return null;
        }
 
        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        	Log.debug(TAG, "#editProperties(.., " + accountType + ")");
            return null;
        }
 
        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) 
        		throws NetworkErrorException {
        	Log.debug(TAG, "#getAuthToken(.., " + account + ", " + authTokenType + ", " + options + ")");
            return null;
        }
        
        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) 
        		throws NetworkErrorException {
        	Log.debug(TAG, "#hasFeatures(.." + "," + account + ", ..)");
        	// Answers false for every requested feature list.
        	Bundle result = new Bundle();
        	result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        	return result;
        }
 
        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
        		Bundle options) throws NetworkErrorException {
        	Log.debug(TAG, "#updateCredentials(.." + "," + account + ", " + authTokenType + ", " + options + ")");
        	return null;
        }
        
    	@Override
    	public Bundle getAccountRemovalAllowed(AccountAuthenticatorResponse response, Account account) 
    			throws NetworkErrorException {
			Bundle result = new Bundle();
    		// Removal stays allowed when the account has no "_accountid" user data or the query
    		// returns no cursor.
    		Boolean isAllowed = true;
    		AccountManager accManager = AccountManager.get(mContext);
    		
    		String sAccountId = accManager.getUserData(account, "_accountid");
    		if (!TextUtils.isEmpty(sAccountId)) {
        		ContentResolver resolver = mContext.getContentResolver();
        		Cursor cur = resolver.query(sync.service.provider.Account.Server.CONTENT_URI, ID_PROJECTION,
    					DELETE_LOCK_SELECTION, new String[] { sAccountId }, null);
    			if (cur != null) {
    				try {
    					// Any matching row blocks removal; e.g. a count of 1 gives false.
    					isAllowed = cur.getCount() == 0;
    				} finally {
    					cur.close();
    				}
    			}
    		}
    		result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, isAllowed);
    		return result;
    	}   
    }
}
