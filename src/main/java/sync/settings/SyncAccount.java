/*
 * Holds one sync account's server settings, its list of per-database settings and three locally
 * kept values as plain fields, which SyncAccountManager fills on load and reads on save.
 * setDatabases sorts the list it is given. The two boolean auto-sync methods work across the
 * databases: one counts and one sets the per-database auto-sync value, and SMS databases are
 * skipped when enabling. toString builds a multi-line dump with passwords masked.
 */
package sync.settings;

import core.util.Log;

import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;

import sync.settings.databases.EverdroidDatabase;
import sync.settings.databases.EverdroidSmsDatabase;

/**
 * Representation of an user account
 */
public class SyncAccount
{
	private static final String TAG = SyncAccount.class.getSimpleName();
	
	// Service settings
	private long mId;
	
	private String mName;
	private String mUsername;
	private String mPassword;
	private String mUrl;
	private long mRepeatEnabled;
	private long mRepeatType;
	private long mRepeatStart;
	private long mServerAlertedSync;
	private long mAutoSync;
	private long mRoaming;
	private long mLastSynchronized;
	
	// Databases
	private Vector<EverdroidDatabase> mDatabases = new Vector<EverdroidDatabase>();
	
	// Local settings
	private long mMinSyncInterval;
	private int  mNbrFailedSyncs = 0;
	private int  mLastSyncResult;
	
	public long getId() 
	{
		return mId;
	}
	
	public String getName() 
	{
		return mName;
	}
	
	public String getUsername() 
	{
		return mUsername;
	}
	
	public String getPassword() 
	{
		return mPassword;
	}
	
	public String getUrl() 
	{
		return mUrl;
	}
	
	public long getRepeatEnabled() 
	{
		return mRepeatEnabled;
	}
	
	public long getRepeatType() 
	{
		return mRepeatType;
	}
	
	public long getRepeatStart() 
	{
		return mRepeatStart;
	}
	
	public long getServerAlertedSync() 
	{
		return mServerAlertedSync;
	}
	
	/**
	 * Account-level value from the _autosync column; it is separate from the per-database values
	 * that the boolean auto-sync methods read and write.
	 */
	public long getAutoSync() 
	{
		return mAutoSync;
	}
	
	public long getRoaming() 
	{
		return mRoaming;
	}
		
	public long getLastSynchronized() 
	{
		return mLastSynchronized;
	}

	/**
	 * Returns the live list, not a copy, so changes made by callers alter this account's
	 * databases.
	 */
	public Vector<EverdroidDatabase> getDatabases()
	{
		return mDatabases;
	}	

	public long getMinSyncInterval()
	{
		return mMinSyncInterval;
	}
	
	public int getNbrFailedSyncs() 
	{
		return mNbrFailedSyncs;
	}
	
	public int getLastSyncResult() 
	{
		return mLastSyncResult;
	}
	
	public void setId(long id) 
	{
		mId = id;
	}

	public void setName(String name) 
	{
		mName = name;
	}

	public void setUsername(String username) 
	{
		mUsername = username;
	}

	public void setPassword(String password) 
	{
		mPassword = password;
	}
	
	public void setUrl(String url) 
	{
		mUrl = url;
	}

	public void setRepeatEnabled(long repeatEnabled) 
	{
		mRepeatEnabled = repeatEnabled;
	}
	
	public void setRepeatType(long repeatType) 
	{
		mRepeatType = repeatType;
	}
	
	public void setRepeatStart(long repeatStart) 
	{
		mRepeatStart = repeatStart;
	}
	
	public void setServerAlertedSync(long serverAlertedSync) 
	{
		mServerAlertedSync = serverAlertedSync;
	}
	
	public void setAutoSync(long autoSync) 
	{
		mAutoSync = autoSync;
	}
	
	public void setRoaming(long roaming) 
	{
		mRoaming = roaming;
	}
	
	public void setLastSynchronized(long lastSynchronized) 
	{
		mLastSynchronized = lastSynchronized;
	}

	/**
	 * Sorts the caller's vector in place by the databases' natural ordering and then keeps that
	 * same object. A null argument fails inside Collections.sort.
	 */
	public void setDatabases(Vector<EverdroidDatabase> databases)
	{
		// Sort alphabetically
		Collections.sort(databases);
		
		mDatabases = databases;
	}
	
	public void setMinSyncInterval(long minSyncInterval)
	{
		mMinSyncInterval = minSyncInterval;		
	}
	
	public void setNbrFailedSyncs(int nbrFailedSyncs)
	{
		mNbrFailedSyncs = nbrFailedSyncs;
	}
	
	public void setLastSyncResult(int lastResult)
	{
		mLastSyncResult = lastResult;
	}
	
	@Override
	public String toString()
	{
		String s = "[SYNC ACCOUNT " + mId + "/" + mName + "]";
		StringBuffer buf = new StringBuffer();
		// A null password prints as null and any other password as ***, so the secret never
		// appears in the text.
		buf.append(s + " User: " + mUsername + ", Pass: " + (mPassword == null ? null : "***") + "\n");
		buf.append(s + " URL: " + mUrl + "\n");
		buf.append(s + " RepeatEnabled: " + mRepeatEnabled + ", RepeatType: " + mRepeatType + ", RepeatStart: " + mRepeatStart + "\n");
		buf.append(s + " ServerAlertedSync: " + mServerAlertedSync + ", AutoSync: " + mAutoSync + "\n");
		buf.append(s + " Roaming: " + mRoaming + ", LastSynchronized: " + mLastSynchronized + "\n");
		buf.append(s + " MinInterval: " + mMinSyncInterval + ", NbrFailedSyncs: " + mNbrFailedSyncs + "\n");
		buf.append(s + " LastSyncResult: " + mLastSyncResult + "\n");
		
		Iterator<EverdroidDatabase> it = mDatabases.iterator();
		while (it.hasNext())
		{
			EverdroidDatabase db = it.next();
			s = "[SYNC ACCOUNT " + mId + "/" + mName + "][DB " + db.getId() + "/" + db.getName() + "]";
			buf.append(s + " Enabled: " + db.enabled() + ", Changed: " + db.changed() + "\n");
			buf.append(s + " User: " + db.getUsername() + ", Pass: " + (db.getPassword() == null ? null : "***") + "\n");
			buf.append(s + " ServerURI: " + db.getServerUri() + ", Description: " + db.getDescription() + "\n");
			buf.append(s + " AutoSync: " + db.getAutoSync() + "\n");
		}
		
		return buf.toString();
	}

	/**
	 * True when at least one non-SMS database has auto-sync value 2, the value setAutoSync(true)
	 * writes. For example, contacts 2, calendar 0 and SMS 2 give true, while SMS alone at 2 gives
	 * false.
	 */
	public boolean getAggregateAutoSync()
	{
		int nbrEnabled = 0;
		Iterator<EverdroidDatabase> it = mDatabases.iterator();
		while (it.hasNext())
		{
			EverdroidDatabase db = it.next();
			// Ignore sms as it's special (no PIM conflicts exist for sms..)
			if ((!(db instanceof EverdroidSmsDatabase)) && (db.getAutoSync() == 2))
				nbrEnabled++;
		}		
		
		return (nbrEnabled > 0) ? true : false;
	}
	
	/**
	 * Overloads setAutoSync(long) but changes only the databases, never mAutoSync. Enabling sets 2
	 * on each non-SMS database and leaves SMS as it is; disabling sets 0 on every database, SMS
	 * included.
	 */
	public void setAutoSync(boolean autoSync)
	{
		Log.debug(TAG, "setAutoSync(): " + autoSync);

		Iterator<EverdroidDatabase> it = mDatabases.iterator();
		while (it.hasNext())
		{
			EverdroidDatabase db = it.next();
			if (autoSync)
			{
				// Ignore sms as it's special (no PIM conflicts exist for sms..)
				if (!(db instanceof EverdroidSmsDatabase))
				{
					db.setAutoSync(2);
				}
			}
			else
			{
				db.setAutoSync(0);
			}
		}		 
	}
}
