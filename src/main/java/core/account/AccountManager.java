/*
 * Keeps an in-memory map from account name to SyncAccount, filled from SyncAccountManager when the
 * singleton is first built and again on each loadAccounts call. createSyncAccount adds the account
 * named "Mobitel" once valid server settings arrive, and getDefaultSyncAccount looks that same
 * name up. Entries are only added or replaced by name, never removed.
 */
package core.account;

import android.content.Context;

import core.net.mobical.MobicalAPIManager;
import core.util.Log;

import java.util.Hashtable;
import java.util.Vector;

import sync.settings.SyncAccount;
import sync.settings.SyncAccountManager;

public class AccountManager {
	
	private static final String TAG = "AccountManager";
	
	/**
	 * Keyed by SyncAccount.getName(); Hashtable returns null for a missing name, and a null name
	 * would make put throw.
	 */
	private Hashtable<String, SyncAccount> mSyncAccounts = new Hashtable<String, SyncAccount>();
	
	private SyncAccountManager mSyncAccountManager;
	
	//singleton
	private static AccountManager sInstance;
	
	private AccountManager(Context context) {
		mSyncAccountManager = new SyncAccountManager(context);
		Log.debug(TAG, "First use of account manager, loading accounts...");	
		loadAccounts();
	}
	
	/**
	 * Gets the instance, creating it and loading the accounts on first use.
	 * @param context
	 * @return
	 */
	public static AccountManager getInstance(Context context) {
		// Only the first call's context reaches SyncAccountManager; later contexts are ignored.
		if (sInstance == null) {
			sInstance = new AccountManager(context);
		}
		return sInstance;
	}
	
	/**
	 * Loads all accounts into application state.
	 */
	public void loadAccounts() {
		Vector<SyncAccount> accounts = mSyncAccountManager.loadAccounts();		
		initSyncAccounts(accounts);
	}
		
	/**
	 * @param accountName
	 * @return SyncAccount setting for given account name 
	 */
	public SyncAccount getSyncAccount(String accountName) {
		return mSyncAccounts.get(accountName);
	}
	
	public void saveSyncAccount(SyncAccount syncSettings) {
		// Writes through SyncAccountManager only and does not touch mSyncAccounts.
		mSyncAccountManager.saveAccount(syncSettings);
	}
	
	/**
	 * @return default {@link SyncAccount} preset for MOBITEL.
	 */
	public SyncAccount getDefaultSyncAccount() {
		return getSyncAccount("Mobitel");
	}
		
	public void createSyncAccount(MobicalAPIManager.ServerSettings settings, String mobileNumber) {
		Vector<SyncAccount> accounts = null;
		
		// Does nothing unless the server marked the token valid and no "Mobitel" account is loaded
		// yet, so repeated calls do not create a second one.
		if (settings != null && settings.validToken && mSyncAccounts.get("Mobitel") == null) {
			//create the account
			accounts = mSyncAccountManager.createAccount("Mobitel", mobileNumber, settings.syncToken, settings.syncUrl, settings.minTimeBetweenSyncsMs);
		}
		
		if (accounts != null) {
			initSyncAccounts(accounts);
		}
	}
	
	private void initSyncAccounts(Vector<SyncAccount> accounts) {
		if (accounts == null) {
			return;
		}
		
	    for (SyncAccount syncSettings : accounts) {
	    	mSyncAccounts.put(syncSettings.getName(), syncSettings);
	    	Log.debug(TAG, "initSyncAccounts(): Loaded account: " + syncSettings.getName());
	    }
	}
	
	public void logout() {
	}
	
}
