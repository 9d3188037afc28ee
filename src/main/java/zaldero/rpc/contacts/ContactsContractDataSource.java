package zaldero.rpc.contacts;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import sync.service.rpc.ICTType;
import sync.service.rpc.IDataSource;
import sync.service.rpc.IItem;

/**
 * The raw contacts of the app account whose "_accountid" user data matches the account URI, as
 * vCards, with the change log that {@link SingleContactsHandler} keeps in the provider.
 */
public class ContactsContractDataSource extends IDataSource.Stub {

	private static final String TAG = "SYNCML/CONTACTSCONTRACT";

	/**
	 * Anchors are UTC time stamps, as in {@link ContactsFolderDataSource}.
	 */
	private static final SimpleDateFormat ANCHOR_FORMAT = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");

	static {
		ANCHOR_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * Turns a raw contact with its data rows into an item.
	 */
	public static abstract class ContactsContractEncoder {

		public abstract IItem encode(REntity entity) throws RemoteException;
	}

	/**
	 * Turns an item into the operations that store it.
	 */
	public static abstract class ContactsContractDecoder {

		/**
		 * @param item
		 *            the item; an item with an id updates that raw contact, one without is inserted
		 * @param recursive
		 *            whether the operations are made as the sync adapter (
		 *            {@link android.provider.ContactsContract#CALLER_IS_SYNCADAPTER})
		 * @return the operations, of which the first inserts or updates the raw contact
		 */
		public abstract ArrayList<ContentProviderOperation> decode(IItem item, boolean recursive) throws RemoteException;
	}

	/**
	 * A row with the rows that belong to it, like {@link android.content.Entity}.
	 */
	public static class REntity {

		/**
		 * A row of a sub-table and the table's URI
		 */
		public static class RNamedContentValues {
			public final Uri uri;
			public final ContentValues values;

			public RNamedContentValues(Uri uri, ContentValues values) {
				this.uri = uri;
				this.values = values;
			}
		}

		private final ContentValues mValues;
		private final ArrayList<RNamedContentValues> mSubValues = new ArrayList<RNamedContentValues>();

		public REntity(ContentValues values) {
			mValues = values;
		}

		public ContentValues getEntityValues() {
			return mValues;
		}

		public ArrayList<RNamedContentValues> getSubValues() {
			return mSubValues;
		}

		public void addSubValue(Uri uri, ContentValues values) {
			mSubValues.add(new RNamedContentValues(uri, values));
		}
	}

	public interface REntityIterator {

		boolean hasNext() throws RemoteException;

		REntity next() throws RemoteException;

		void reset() throws RemoteException;

		void close() throws RemoteException;
	}

	private final SingleContactsHandler mHandler;
	private final ContactsContractEncoder mEncoder;
	private ContactEntityIterator mIterator;
	private String mAnchor;

	/**
	 * @throws IllegalArgumentException
	 *             if no app account has the id of accountUri, or the content type is not a vCard
	 */
	public ContactsContractDataSource(Context context, Uri accountUri, ICTType ctType) {
		Account account = ContactsFolderDataSource.getAccount(context, accountUri);
		mHandler = new SingleContactsHandler(context, account, ctType, account);
		mEncoder = mHandler.getEncoder(ctType);
	}

	@Override
	public String anchor(String lastAnchor) throws RemoteException {
		synchronized (ANCHOR_FORMAT) {
			mAnchor = ANCHOR_FORMAT.format(new Date(System.currentTimeMillis()));
		}
		return mAnchor;
	}

	@Override
	public void known(String[] ids) throws RemoteException {
		mHandler.known(ids);
	}

	@Override
	public IItem first(ICTType type, int available, boolean delta) throws RemoteException {
		// The handler closes the iterator of an earlier enumeration itself.
		mIterator = delta ? mHandler.delta(mAnchor) : mHandler.all(mAnchor);
		return next(type, available);
	}

	@Override
	public IItem next(ICTType type, int available) throws RemoteException {
		if (mIterator == null) {
			Log.w(TAG, "Call #first(ICTType, int, boolean) before calling #next(ICTType, int)");
			throw new RemoteException();
		}
		return mIterator.hasNext() ? mEncoder.encode(mIterator.next()) : null;
	}

	@Override
	public IItem get(String id) throws RemoteException {
		return mHandler.get(id);
	}

	@Override
	public String insert(IItem item) throws RemoteException {
		return mHandler.insert(item);
	}

	@Override
	public boolean update(IItem item) throws RemoteException {
		return mHandler.update(item);
	}

	@Override
	public boolean delete(String id) throws RemoteException {
		return mHandler.delete(id);
	}

	@Override
	public boolean clear() throws RemoteException {
		return mHandler.clear();
	}

	@Override
	public boolean commit() throws RemoteException {
		return mHandler.commit(mAnchor);
	}

	@Override
	public void destroy() throws RemoteException {
		mIterator = null;
		mHandler.destroy();
	}
}
