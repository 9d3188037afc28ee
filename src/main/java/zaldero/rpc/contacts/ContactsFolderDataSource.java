/*
 * Exposes device contacts over the sync RPC interface as folders: a root folder "/" and one folder
 * per device account, keyed "con-<account name>". Calls route by the item id's prefix or by its
 * parentId to one ContactsHandler in mContactFolders. A session must call anchor() first, because
 * first() refuses to run without an anchor. first() then chains one iterator per folder, and
 * next() drains that chain, choosing an encoder by iterator type. commit() hands the same anchor
 * to every handler.
 */
package zaldero.rpc.contacts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.os.Binder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParserException;

import se.melterel.keso.sync.util.Pair;

import sync.service.provider.HashStrategy;
import sync.service.rpc.ICTType;
import sync.service.rpc.IDataSource;
import sync.service.rpc.IItem;

public class ContactsFolderDataSource extends IDataSource.Stub
{
	private static final String TAG = "SYNCML/CONTACTSFOLDER";
	/**
	 * Anchors are UTC timestamps in basic ISO form: date digits, 'T', time digits and a literal
	 * 'Z'.
	 */
	private static final SimpleDateFormat ANCHOR_FORMAT = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'"); 

	static {
		// Without this the formatter would use the device time zone while still printing the 'Z'
		// suffix.
		ANCHOR_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC")); 
	}
	
	private static final String ROOT_FOLDER = "/";
	private static final String PREFIX_DELIMINATOR = "-";

	private static final String CONTACTS_PREFIX = "con";

	private HashStrategy mStrategy;
	private final Context mContext;
	private final Account mAccount;
	/**
	 * Maps each folder key ("/" or "con-<account name>") to the handler that serves it; the
	 * constructor fills it.
	 */
	private Map<String, ContactsHandler> mContactFolders;

	private ICTType mCTType;
	/**
	 * Holds the anchor that anchor() produced last. It is null until then, and first() rejects a
	 * null anchor. It is passed to commit() and to each handler's all() or delta().
	 */
	private String mAnchor;

	/**
	 * This is the root handler, also stored under "/"; only ids carrying the "con" prefix are sent
	 * to it.
	 */
	private ContactsHandler mContactFolderHandler;
	
	public Context getContext() {
		return mContext;
	}

	public Account getAccount() {
		return mAccount;
	}

	@Override
	public String anchor(String lastAnchor) throws RemoteException {
		synchronized (ANCHOR_FORMAT) {
			return mAnchor = ANCHOR_FORMAT.format(new Date(System.currentTimeMillis()));
		}
	}

	@Override
	public boolean clear() throws RemoteException {
		// |= does not short-circuit, so every handler is cleared; the result is true if at least
		// one handler reported true.
		boolean ret = false;
		
		for (ContactsHandler handler : mContactFolders.values()) 
			ret |= handler.clear();

		return ret;
	}

	@Override
	public boolean commit() throws RemoteException {
		// &= does not short-circuit, so every handler commits even after one fails; the result is
		// true only if all of them succeed.
		boolean ret = true;
		
		for (ContactsHandler handler : mContactFolders.values()) 
			ret &= handler.commit(mAnchor);

		return ret;
	}

	@Override
	public boolean delete(String id) throws RemoteException {
		boolean ret = false;
		// For "con-42" the prefix is "con" and only the root handler is asked. An id without '-'
		// gives a null prefix and falls into the search below.
		String prefix = getPrefix(id);
		
		if (!CONTACTS_PREFIX.equals(prefix)) {
			// apply to all 
			for (ContactsHandler handler: mContactFolders.values()) { 
				if (! mContactFolderHandler.equals(handler)) {
					ret = handler.delete(id);
					if (ret) break;
				}
			}
		} else {
			ret = mContactFolderHandler.delete(id);
		}
		return ret;
	}

	@Override
	public void destroy() throws RemoteException {
		destroyIterator();
	}

	@Override
	public IItem first(ICTType type, int start, boolean delta) throws RemoteException {
		// Any iterator left from an earlier pass is closed before a new one is built.
		destroyIterator();
		
		if (mAnchor == null) {
			Log.w(TAG, "Call #anchor(String) before calling #first(ICTType, int, boolean)");
			throw new RemoteException();
		}

		List<Pair<String, ContactEntityIterator>> iters = new ArrayList<Pair<String, ContactEntityIterator>>(mContactFolders.size());

		// The root folder is always put first, so its entries come out before those of any account
		// folder. delta asks handlers for changes since mAnchor; the other branch asks for every
		// entry.
		if (delta) {
			iters.add(new Pair<String, ContactEntityIterator>(ROOT_FOLDER, mContactFolders.get(ROOT_FOLDER).delta(mAnchor)));
			for (String name: mContactFolders.keySet()) {
				if (! ROOT_FOLDER.equals(name)) {
					iters.add(new Pair<String, ContactEntityIterator>(name, mContactFolders.get(name).delta(mAnchor)));
				}
			}
		} else {
			iters.add(new Pair<String, ContactEntityIterator>(ROOT_FOLDER, mContactFolders.get(ROOT_FOLDER).all(mAnchor)));
			for (String name: mContactFolders.keySet()) {
				if (! ROOT_FOLDER.equals(name)) {
					iters.add(new Pair<String, ContactEntityIterator>(name, mContactFolders.get(name).all(mAnchor)));
				}
			}
		}

		// Java cannot create generic arrays directly, so a raw Pair array is handed to toArray.
		Pair<String, ContactEntityIterator>[] tmp = new Pair[iters.size()]; 
		mContactEntityIterator = new MuxREntityIterator(iters.toArray(tmp));

		// Returns the first encoded item, or null when every folder is empty.
		return next(type, start);
	}

	@Override
	public IItem get(String id) throws RemoteException {
		IItem ret = null;
		// Routes like delete(): a "con" id goes to the root handler, and any other id is searched
		// in each account handler until one returns non-null.
		String prefix = getPrefix(id);

		if (!CONTACTS_PREFIX.equals(prefix)) {
			// apply to all 
			for (ContactsHandler vCard : mContactFolders.values()) { 
				if (! mContactFolderHandler.equals(vCard)) {
					ret = vCard.get(id);
					if (ret != null) break;
				}
			}
		} else {
			ret = mContactFolderHandler.get(id);
		}
		return ret;
	}

	@Override
	public String insert(IItem item) throws RemoteException {
		Log.d(TAG, "insert");

		Log.d(TAG, "item id = " + item.id);
		Log.d(TAG, "parent id = " + item.parentId);

		String id = null;
		// parentId must be a folder key such as "/" or "con-<account name>". An unknown key, or a
		// handler that returns no id, ends in UnsupportedOperationException.
		ContactsHandler handler = mContactFolders.get(item.parentId);
		
		if (handler != null) {
			id = handler.insert(item);
		}

		if (id == null) {
			throw new UnsupportedOperationException();
		}

		return id;
	}

	@Override
	public void known(String[] knownId) throws RemoteException {
		// Always fails, because this source does not use the caller's list of known ids.
		Log.e(TAG, "#known(..) called, this data source does not care about gathered identifiers!");
		throw new RemoteException();
	}

	@Override
	public IItem next(ICTType type, int start) throws RemoteException {
		// first() must have run since the last destroy(); otherwise there is no iterator to read.
		if (mContactEntityIterator == null) {
			throw new RemoteException();
		}

		IItem item = null;
		
		try {
			// hasNext() moves the chain past exhausted folders, so getType() below describes the
			// entity just read. Returns null once all folders are exhausted.
			if (mContactEntityIterator.hasNext()) {
				ContactsContractDataSource.REntity entity = mContactEntityIterator.next();
				item = getEncoder(mContactEntityIterator.getType()).encode(entity);
			}
		} catch (RuntimeException ex) {
			Log.w(TAG, "Error encoding entity", ex);
			throw ex;
		}

		return item;
	}

	/**
	 * Builds a new encoder for every item. If the folder encoder's XML setup throws, the vCard
	 * encoder is used instead.
	 */
	private ContactsContractDataSource.ContactsContractEncoder getEncoder(int type) {
	
		ContactsContractDataSource.ContactsContractEncoder encoder = null;
		// type 1 selects the folder encoder, anything else is encoded as vCard
		if (type == 1) {
			try {
				encoder = new ContactsFolderEncoder();
			} catch (XmlPullParserException e) {
				Log.e(TAG, "Initializing the XML PULL API failed.");
				e.printStackTrace();
				encoder = null;
			}
			
		}
		
		if (encoder == null)
			encoder = new ContactsContractVCardEncoder(mCTType, getAccount(), getContext().getContentResolver());
		
		return encoder;
		
	}
	

	@Override
	public boolean update(IItem item) throws RemoteException {
		if (TextUtils.isEmpty(item.contentType)) {
			String ctType = mCTType.ctType;
		}

		// Routes by parentId to that folder's handler; returns false when no handler holds the
		// key.
		ContactsHandler handler = mContactFolders.get(item.parentId);
		if (handler != null) {
			return handler.update(item);
		}

		return false;
	}

	/**
	 * Holds the chained iterator built by first(); it is null before first() and after
	 * destroyIterator().
	 */
	private ContactEntityIterator mContactEntityIterator;

	/**
	 * Because isSynchronizingAllAccounts() returns true, every device account gets a folder. The
	 * account resolved from uri is served by a plain SingleContactsHandler, while every other
	 * account's handler is wrapped in a HashedContactsHandler that shares mStrategy. The root
	 * handler is added last, under "/".
	 */
	public ContactsFolderDataSource(Context context, Uri uri, ICTType cttype) throws NoSuchAlgorithmException {
		mContext = context;
		mAccount = getAccount(context, uri);
		mContactFolders = new HashMap<String, ContactsHandler>();
		mStrategy = new HashStrategy(context);

		mCTType = cttype;

		for (Account a: AccountManager.get(context).getAccounts()) {
			a = new Account(a.name, a.type);
			if (a.equals(getAccount())) { 
				ContactsHandler ch = new SingleContactsHandler(getContext(), a, cttype, getAccount());
				mContactFolders.put(addPrefix(CONTACTS_PREFIX, a.name), ch);
			} else if (isSynchronizingAllAccounts()) {
				mContactFolders.put(addPrefix(CONTACTS_PREFIX, a.name), new HashedContactsHandler(uri,
						a.name, mStrategy, new SingleContactsHandler(getContext(), a, cttype, getAccount()), cttype));
			}
		}

		// The root is a MultipleContactsHandler wrapped in a HashedContactsHandler named "con",
		// then in a PrefixContactHandler that adds "con-" to outgoing ids and strips it from
		// incoming ones.
		ContactsHandler ch = new MultipleContactsHandler(getContext(), getAccount(), CONTACTS_PREFIX);
		mContactFolderHandler = new PrefixContactHandler(CONTACTS_PREFIX, new HashedContactsHandler(uri,
				CONTACTS_PREFIX, mStrategy, ch, cttype));
		mContactFolders.put(ROOT_FOLDER, mContactFolderHandler);
	}

	private boolean isSynchronizingAllAccounts() {
		return true;
	}

	/**
	 * Finds the account whose "_accountid" user data equals the numeric id at the end of uri; a
	 * uri ending in "/7" matches "_accountid" "7". Only accounts of one fixed type are searched,
	 * and the first match wins. Returns null when uri is null or nothing matches.
	 */
	protected static Account getAccount(Context context, Uri uri) {
		Account ret = null; 
		if (uri != null) {
			String sAid = String.valueOf(ContentUris.parseId(uri)); 

			// Drops the binder caller's identity so the AccountManager calls run as this process;
			// the finally block restores it even if a lookup throws.
			long cid = Binder.clearCallingIdentity();
			try {
				AccountManager mgr = AccountManager.get(context);
				Account[] accounts = mgr.getAccountsByType("si.meldalio.rokovnik");
				for (int i = 0; ret == null && i < accounts.length; i++) {
					try {
						if (sAid.equals(mgr.getUserData(accounts[i], "_accountid"))) {
							ret = accounts[i]; 
						}
					} catch (SecurityException e) {
						// An account whose user data cannot be read is logged and skipped rather
						// than ending the search.
						Log.w(TAG, "Error fetching user data, account=" + accounts[i]+", cid="+cid+", uid="+android.os.Process.myUid(), e);
					}
				}
			} finally {
				Binder.restoreCallingIdentity(cid);
			}
		}
		return ret;
	}

	protected void destroyIterator() throws RemoteException {
		// The field is cleared after closing, so a second call does nothing.
		if (mContactEntityIterator != null) {
			mContactEntityIterator.close();
			mContactEntityIterator = null;
		}
	}


	protected boolean isHierarchicalSyncSupported() {
		return true;
	}
	

	/**
	 * Returns the part before the first '-': "con-42" gives "con", and "42" gives null.
	 */
	private static String getPrefix(String name) {
		if (name != null && name.contains(PREFIX_DELIMINATOR)) {
			return name.split(PREFIX_DELIMINATOR)[0];
		}
		
		return null;
	}

	/**
	 * Returns the part after the last '-', or the identifier unchanged when it has no '-':
	 * "con-42" gives "42".
	 */
	private static String removePrefix(String identifier) {
		if (identifier != null && identifier.contains(PREFIX_DELIMINATOR)) {
			String[] parts = identifier.split(PREFIX_DELIMINATOR);
			return parts[parts.length - 1];
		}
		
		return identifier;
	}
	
	/**
	 * "con" and "42" give "con-42"; a null prefix leaves the identifier as it is.
	 */
	private static String addPrefix(String prefix, String identifier) {
		return (prefix != null)? prefix + PREFIX_DELIMINATOR + identifier : identifier;
	}
	

	// --------------------- Inner class(es) follow --------------------------


	public static class PrefixContactHandler implements ContactsHandler {

		private String mPrefix;
		private ContactsHandler mHandler;

		/**
		 * Incoming ids lose mPrefix before reaching the wrapped handler, and ids it returns gain
		 * mPrefix. Clear, commit, codecs and iterators pass through unchanged.
		 */
		public PrefixContactHandler(String prefix, ContactsHandler handler) {
			mPrefix = prefix;
			mHandler = handler;
		}
		@Override
		public boolean clear() throws RemoteException {
			return mHandler.clear();
		}

		@Override
		public boolean commit(String anchorString) throws RemoteException {
			return mHandler.commit(anchorString);
		}

		@Override
		public boolean delete(String identifier) throws RemoteException {
			// For example, "con-42" reaches the wrapped handler as "42".
			identifier = removePrefix(identifier);
			return mHandler.delete(identifier);
		}

		@Override
		public IItem get(String identifier) throws RemoteException {
			identifier = removePrefix(identifier);
			return mHandler.get(identifier);
		}

		@Override
		public ContactsContractDataSource.ContactsContractDecoder getDecoder(ICTType cttype) {
			return mHandler.getDecoder(cttype);
		}

		@Override
		public ContactsContractDataSource.ContactsContractEncoder getEncoder(ICTType cttype) {
			return mHandler.getEncoder(cttype);
		}

		@Override
		public String insert(IItem item) throws RemoteException {
			String id = mHandler.insert(item);
			// An id "42" from the wrapped handler is returned as "con-42", the form that get() and
			// delete() route back here.
			return addPrefix(mPrefix, id);
		}

		@Override
		public boolean update(IItem item) throws RemoteException {
			// Changes the caller's item in place, so its id stays unprefixed after the call.
			item.id = removePrefix(item.id);
			return mHandler.update(item);
		}

		@Override
		public ContactEntityIterator all(String anchor)
				throws RemoteException {
			return mHandler.all(anchor);
		}

		@Override
		public ContactEntityIterator delta(String anchor)
				throws RemoteException {
			return mHandler.delta(anchor);
		}

	}
	
	/**
	 * Chains folder iterators into one, reading each to its end before moving on. Each returned
	 * entity is tagged with its folder's name. mPosition indexes the pair in use and mCurrent
	 * holds it.
	 */
	static class MuxREntityIterator implements ContactEntityIterator {

		private Pair<String, ContactEntityIterator>[] mIterators;
		private Pair<String, ContactEntityIterator> mCurrent;
		private int mPosition;
		private boolean mClosed;

		/**
		 * At least one iterator is required, because mCurrent starts at the first one.
		 */
		public MuxREntityIterator(Pair<String, ContactEntityIterator>... iterators) {
			if (iterators == null) {
				throw new NullPointerException();
			}

			if (iterators.length < 1 ) {
				throw new IllegalArgumentException();
			}

			mIterators = iterators;
			mCurrent = iterators[0];
			mPosition = 0;
			mClosed = false;
		}

		@Override
		public boolean hasNext() {
			boolean ret = false;
			if (!mClosed) {
				try {
					// Skips exhausted iterators until one has an element or none are left; after
					// the last one, mCurrent stays on the final iterator. A RemoteException ends
					// iteration with false.
					while (mPosition < mIterators.length) {
						ret = mCurrent.getSecond().hasNext();
						if (ret) break;
						
						mPosition++;

						// check that another iterator is accessible !
						if (mPosition < mIterators.length) {
							mCurrent = mIterators[mPosition];
						}
					}
				} catch (RemoteException e) {
					ret = false;
					e.printStackTrace();
				}
			}
			return ret;
		}

		@Override
		public ContactsContractDataSource.REntity next() {
			ContactsContractDataSource.REntity ret = null;
			try {
				if (!mClosed) {
					// Reads from the current iterator without advancing the chain, so hasNext()
					// must be called first to move past exhausted folders.
					ret = mCurrent.getSecond().next();

					// tag non-empty entities with the folder they came from
					if (ret != null && ret.getEntityValues() != null 
							&& ret.getEntityValues().size() > 0) {
						REntityItem reit= new REntityItem(ret);
						reit.setParam("parent_id", mCurrent.getFirst());
						ret = reit;
					} else {
						// A null or empty entity becomes null rather than an untagged entity.
						ret = null;
					}
				}
			} catch (Exception e) {
				// Any failure, from the wrapped iterator or from tagging, surfaces as
				// NoSuchElementException.
				throw new NoSuchElementException();
			}
			return ret;
		}

		@Override
		public void close() {
			// Runs once. It closes every wrapped iterator, logs a RemoteException from one without
			// stopping the rest, and releases the array.
			if (!mClosed) {
				mClosed = true;

				for (Pair<String, ContactEntityIterator> it: mIterators) {
					try {
						it.getSecond().close();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				mIterators = null;
			}
		}

		@Override
		public void reset() throws RemoteException {
			if (!mClosed) {
				// Resets only the current wrapped iterator; the position in the chain is kept.
				mCurrent.getSecond().reset();
			}
		}

		@Override
		public int getType() {
			// Returns the type of the iterator now in use; the data source's next() maps this type
			// to an encoder.
			return mCurrent.getSecond().getType();
		}
	}

}
