/*
 * Wraps another contacts handler and keeps a hash per item beside it, so that a later sync can
 * tell which items changed. Both all() and delta() pass the wrapped handler's full listing to a
 * HashedContactItemIterator and differ only in the delta flag. The newest iterator is kept so that
 * commit() can store its hashes and then commit the wrapped handler. Writes go to the wrapped
 * handler first, and the hash table is updated only when that succeeds.
 */
package zaldero.rpc.contacts;

import android.content.ContentUris;
import android.net.Uri;
import android.os.RemoteException;

import sync.service.provider.HashStrategy;
import sync.service.rpc.ICTType;
import sync.service.rpc.IItem;
import zaldero.rpc.contacts.ContactsContractDataSource.ContactsContractDecoder;
import zaldero.rpc.contacts.ContactsContractDataSource.ContactsContractEncoder;

/**
 * A {@link ContactsHandler} implementation which uses a
 * {@link HashedContactItemIterator} for synchronized fetch
 * of all data from another {@link ContactsHandler}
 *
 */
public class HashedContactsHandler implements ContactsHandler {

	private HashStrategy mStrategy;

	private ContactsHandler mHandler;

	private long mDatabaseId;

	private String mSubDatabaseId;

	private HashedContactItemIterator mChangeLog;

	private ICTType mICTType;

	public HashedContactsHandler(Uri database, String type, HashStrategy strategy, ContactsHandler handler, ICTType ctType) {

		mHandler = handler;
		mStrategy = strategy;

		// The database URI must end in a numeric segment, so a URI ending in /42 gives id 42; with
		// the type string it keys the hash rows this handler writes.
		mDatabaseId  = ContentUris.parseId(database);

		mSubDatabaseId = type;

		mICTType = ctType;
	}

	@Override
	public boolean clear() throws RemoteException {
		return mHandler.clear();
	}

	@Override
	public ContactEntityIterator all(String database) throws RemoteException {
		return this.mChangeLog = new HashedContactItemIterator(mHandler, mStrategy, mHandler.all(database), false, false, mDatabaseId, mSubDatabaseId, getEncoder(mICTType));
	}

	@Override
	public boolean commit(String database) throws RemoteException {
		// Only the iterator from the latest all() or delta() call is committed; before either call
		// this returns false without touching the wrapped handler.
		return mChangeLog != null && mChangeLog.commit(database);
	}

	@Override
	public ContactEntityIterator delta(String database)
	throws RemoteException {
		return this.mChangeLog = new HashedContactItemIterator(mHandler, mStrategy, mHandler.all(database), true, false, mDatabaseId, mSubDatabaseId, getEncoder(mICTType));
	}

	@Override
	public boolean delete(String id) throws RemoteException {
		boolean result = mHandler.delete(id);
		if(result){
			mStrategy.delete(mDatabaseId, id, mSubDatabaseId); //Hash Table UPDATE
		}
		return result;
	}

	@Override
	public boolean update(IItem entity) throws RemoteException {
		boolean result = mHandler.update(entity);
		if(result){
			// Hashes the item as read back from the wrapped handler, not the incoming entity, so
			// the hash reflects the stored form rather than what the caller sent.
			IItem entry = get(entity.id);	
			if(entry != null){
				mStrategy.hash(mDatabaseId, entry.id, entry.data, mSubDatabaseId); //Hash Table UPDATE
			}
		}
		return result;
	}

	@Override
	public String insert(IItem entity) throws RemoteException {
		
		String result = mHandler.insert(entity);
		if (result != null) {
			IItem insertedItem = get(result);
			if(insertedItem != null){
				mStrategy.hash(mDatabaseId, result, insertedItem.data, mSubDatabaseId); //Hash Table INSERT
			}
		}
		return result;
	}

	@Override
	public ContactsContractDecoder getDecoder(ICTType type) {
		return mHandler.getDecoder(type);
	}

	@Override
	public ContactsContractEncoder getEncoder(ICTType type) {
		return mHandler.getEncoder(type);
	}

	@Override
	public IItem get(String id) throws RemoteException {
		return mHandler.get(id);
	}

}
