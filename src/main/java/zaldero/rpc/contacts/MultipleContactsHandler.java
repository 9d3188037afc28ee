/*
 * Presents each account on the device as one folder entity and can wipe the raw contacts of the
 * one account it is bound to. Listing, delta and get all build an AccountIterator over the
 * AccountManager accounts, sorted by name. Each entity carries the account name and type, plus an
 * id made of the prefix, a dash and the name. Inserts and updates are unsupported, delete ignores
 * its id and clears the bound account, and commit has nothing to store.
 */
package zaldero.rpc.contacts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.util.Log;

import java.util.Arrays;
import java.util.Comparator;
import java.util.NoSuchElementException;

import org.xmlpull.v1.XmlPullParserException;

import sync.service.rpc.ICTType;
import sync.service.rpc.IItem;
import zaldero.rpc.contacts.ContactsContractDataSource.ContactsContractDecoder;
import zaldero.rpc.contacts.ContactsContractDataSource.ContactsContractEncoder;
import zaldero.rpc.contacts.ContactsContractDataSource.REntity;

/**
 * This handler exposes the device accounts as folder entities, using the prefix and the account name as id
 *
 */
public class MultipleContactsHandler implements ContactsHandler {

	private static final String TAG = MultipleContactsHandler.class.getSimpleName();
	
	/**
	 * The two placeholders are filled from mAccountSelectionArgs in the same order, name then
	 * type, so only the bound account's raw contacts match.
	 */
	protected static final String ACCOUNT_SELECTION =
			"account_name=? AND account_type=?";

	private final Account mAccount;
	protected final String[] mAccountSelectionArgs;
	
	private final ContactsFolderDecoder mFolderDecoder;
	private final ContactsFolderEncoder mFolderEncoder;
	
	private String mPrefix;
	
	private final Context mContext;
	
	/**
	 * Creates a new MultipleContactsHandler bound to only one account
	 */
	public MultipleContactsHandler(Context context, Account account, String prefix) {

		mContext = context;
		this.mAccount = account;
		mPrefix = prefix;
		this.mAccountSelectionArgs = new String[]{
				mAccount.name, mAccount.type
		};
		
		try {
			mFolderEncoder = new ContactsFolderEncoder();
			mFolderDecoder = new ContactsFolderDecoder();
		} catch (XmlPullParserException e) {
			// Encoder or decoder setup can fail with an XML parser error, which is rethrown
			// unchecked so a handler is never built without both.
			throw new RuntimeException(e);
		}
	}

	public boolean clear() throws RemoteException {
		Log.d(TAG, "Clearing all contacts and group information from " + mAccount);
		
		// Deletes through the sync-adapter URI, so the provider treats this as a sync change
		// rather than a local edit; the deleted row count is ignored and the method always reports
		// true.
		mContext.getContentResolver().delete(addCallerIsSyncAdapterParameter(ContactsContract.RawContacts.CONTENT_URI),
				ACCOUNT_SELECTION, mAccountSelectionArgs);

		return true;
	}

	public boolean delete(String id) throws RemoteException {
		// The id is not used: deleting any entity removes every raw contact of the bound account.
		return clear();
	}

	public IItem get(String id) throws RemoteException {
		Log.d(TAG, "get()");	
		AccountManager accountManager = AccountManager.get(mContext);
		
		AccountIterator it = new AccountIterator(accountManager.getAccounts());
		
		try {
			// Returns the first account by name, whatever id is asked for; the iterator
			// constructor throws if the device has no accounts.
			return it.hasNext() ? mFolderEncoder.encode(it.next()) : null;
		} finally {
			it.close();
		}
	}

	public ContactsContractDecoder getDecoder(ICTType arg0) {
		Log.d(TAG, "getDecoder()");
		return mFolderDecoder;
	}

	public ContactsContractEncoder getEncoder(ICTType arg0) {
		Log.d(TAG, "getEncoder()");
		return mFolderEncoder;
	}

	public String insert(IItem entity) throws RemoteException {
		
		Log.d(TAG, "insert()");	
		throw new UnsupportedOperationException();
	}

	public boolean update(IItem entity) throws RemoteException {

		Log.d(TAG, "update()");	
		throw new UnsupportedOperationException();
	}



	public ContactEntityIterator all(String id) throws RemoteException {

		Log.d(TAG, "all()");	
		AccountManager accountManager = AccountManager.get(mContext);
		
		AccountIterator it = new AccountIterator(accountManager.getAccounts());
		return it;
	}

	public ContactEntityIterator delta(String id) throws RemoteException {

		Log.d(TAG, "delta()");	
		AccountManager accountManager = AccountManager.get(mContext);
		
		AccountIterator it = new AccountIterator(accountManager.getAccounts());
		return it;
	}

	public class AccountIterator
	implements ContactEntityIterator {

		
		private Account[] mAccounts;
		private int mPosition;
		private Account mCurrent;
		private boolean mClosed;
		
		public AccountIterator(Account[] accounts) {
			if (accounts == null)
				throw new NullPointerException();
			if (accounts.length < 1)
				throw new IllegalArgumentException();

			// Sorts the caller's array itself, by name only, which fixes the order in which the
			// entities are reported.
			Arrays.sort(accounts, new Comparator<Account>() {
				public int compare(Account a, Account b) {
					return a.name.compareTo(b.name);
				}
			});

			mAccounts = accounts;
			mCurrent = mAccounts[0];
			// Starts before the first slot, because next() advances before reading, so the first
			// call yields index 0 and overwrites mCurrent.
			mPosition = -1;
			mClosed = false;
		}
		
		public void close() throws RemoteException {
			if(!mClosed){
				mClosed = true;
				mAccounts = null;
			}
		}

		public boolean hasNext() throws RemoteException {
			// mClosed is checked first so that a closed iterator, whose array is null, answers
			// false instead of failing. With three accounts, positions -1, 0 and 1 report true and
			// position 2 reports false.
			return !mClosed && mPosition < mAccounts.length && mPosition + 1 < mAccounts.length;
		}

		@Override
		public REntity next() throws RemoteException {
			try {
				if (!mClosed && hasNext()) {
					mPosition++;
					mCurrent = mAccounts[mPosition];
					REntityItem item = new REntityItem();
					item.setParam("name",  mCurrent.name);
					// For example, prefix contacts and account work give the id contacts-work.
					item.setParam("id",   mPrefix + "-" + mCurrent.name);
					item.setParam("X-SYNC-ACCOUNT",   mCurrent.name);
					item.setParam("X-SYNC-ACCOUNT-TYPE",   mCurrent.type);

					return item;
				} else {
					// Running out returns null rather than throwing; only an unexpected exception
					// becomes NoSuchElementException.
					return null;
				}
			} catch (Exception e) {
				throw new NoSuchElementException();
			}
		}

		@Override
		public void reset() throws RemoteException {
			// NOP
		}

		@Override
		public int getType() {
			return 1;
		}
		
	}

	/**
	 * Provides a static method to add the caller is sync adapter flag to a URI.
	 * This method should be used on all URIs given to the provider that are
	 * part of a synchronization operation. This ensures that your client
	 * application can distinguish between updates that are local modifications
	 * and those that are results of a sync operation.
	 */
	protected static Uri addCallerIsSyncAdapterParameter(Uri uri) {
		return uri.buildUpon()
				.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER,
						"true")
						.build();
	}

	@Override
	public boolean commit(String arg0) throws RemoteException {
		// THIS is not a change log, so there is nothing to commit
		return true;
	}

}
