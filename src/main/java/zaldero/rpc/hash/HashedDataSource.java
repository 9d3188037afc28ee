/*
 * Wraps an IDataSource so that a HashStrategy's stored per-item hashes for one database stay in
 * step with it. Reads go through a HashedIItemIterator that first() rebuilds on every call and
 * next() keeps consuming, so first() must come before next(). Writes are forwarded to the wrapped
 * source and, only when it reports success, the matching hashes are rewritten or deleted. commit()
 * commits through the current iterator, which commits the hashes and then the wrapped source.
 */
package zaldero.rpc.hash;

import android.content.ContentUris;
import android.net.Uri;
import android.os.RemoteException;

import sync.service.log.Log;
import sync.service.provider.HashStrategy;
import sync.service.rpc.ICTType;
import sync.service.rpc.IDataInformation;
import sync.service.rpc.IDataSource;
import sync.service.rpc.IItem;

import zaldero.rpc.DbgTool;
import zaldero.rpc.IItemIterator;

public class HashedDataSource extends IDataSource.Stub {
	
	protected final String TAG = getClass().getSimpleName();
	
	protected final IDataSource mDataSource;
	
	protected final HashStrategy mStrategy;
	
	protected final long mDatabaseId;

	/**
	 * Null until the first call to first(); each later first() closes the old iterator and
	 * replaces it.
	 */
	protected IItemIterator mChangeLog;
	
	protected final boolean mRepeatsModifications;
	
	/**
	 * Set only by first(); next() refuses to run until it is true, which keeps next() from
	 * touching a null change log.
	 */
	protected boolean mFirst;

	/**
	 * information must not be null, and a source with a change log must also repeat modifications.
	 * The database id is the number in the last path segment of uri, as parsed by
	 * ContentUris.parseId.
	 */
	public HashedDataSource(Uri uri, HashStrategy strategy, IDataInformation information, IDataSource dataSource) {
		if(information == null){
			throw new NullPointerException("IDataInformation is required");
		}
		
		if(information.supportsChangeLog && !information.repeatsModifications){
			throw new IllegalArgumentException("IDataSource supports a change-log and does not repeat modifications");
		}
		
		// True only when both flags are set; the iterator then runs its partial delta, otherwise
		// its merge against the stored hashes.
		mRepeatsModifications = information.supportsChangeLog && information.repeatsModifications;
		mFirst = false;
		mDataSource = dataSource;
		mStrategy = strategy;
		mDatabaseId = ContentUris.parseId(uri);
	}
	
	@Override
	public void destroy() throws RemoteException {
		mDataSource.destroy();
		if(mChangeLog != null){
			mChangeLog.close();
		}
	}
	
	@Override
	public IItem first(ICTType c, int props, boolean delta) throws RemoteException {
		mFirst = true;
		// The iterator is rebuilt before the type is applied, so the filter lands on the new
		// iterator and not on the one just closed.
		resetChangelog(delta);
		if(c != null){
			mChangeLog.type(c);
		}
		return nextChange();
	}
	
	@Override
	public IItem next(ICTType c, int props) throws RemoteException {
		Log.debug(TAG, "next(" + props + ") called");
		
		if(!mFirst) {
			throw new UnsupportedOperationException("You have not called #firstItem(int, boolean)");
		}
		
		if(c != null){
			mChangeLog.type(c);
		}
		
		return nextChange();
	}
	
	/**
	 * The change log's next item, or null at its end.
	 */
	private IItem nextChange() throws RemoteException {
		try {
			// hasNext() fills the iterator's one-item lookahead and next() hands it out (hashing
			// it unless it is a deletion), so each call reads at most one item from the wrapped
			// source.
			return mChangeLog.hasNext() ? mChangeLog.next() : null;
		} catch (IllegalStateException e) {
			// The change log fails this way when the wrapped source threw RemoteException.
			throw new RemoteException();
		}
	}
	
	@Override
	public boolean commit() throws RemoteException {
		// With no change log yet this returns false without committing the wrapped source.
		return mChangeLog != null && mChangeLog.commit();
	}
	
	// Due to how the iterator works, this should be called by firstItem only
	// But nothing prevents it from being called otherwise
	protected void resetChangelog(boolean delta){
		// Closing the old iterator also closes the HashStrategy and, in merge mode, its hash
		// cursor.
		if(mChangeLog != null){
			mChangeLog.close();
		}
		
		mChangeLog = delta ? delta() : all();
		// The built-in all() and delta() always return a new object, so only a subclass override
		// can leave the change log null here.
		if(mChangeLog == null){
			Log.error(TAG, DbgTool.D("failed to produce an IItemIterator instance!"));
		}
	}
	
	protected IItemIterator all(){
		return new HashedIItemIterator(mDataSource, mStrategy, false, mRepeatsModifications, mDatabaseId);
	}
	
	protected IItemIterator delta() {
		return new HashedIItemIterator(mDataSource, mStrategy, true, mRepeatsModifications, mDatabaseId);
	}
	
	@Override
	public String anchor(String anchor) throws RemoteException {
		return mDataSource.anchor(anchor);
	}
	
	@Override
	public void known(String[] ids) throws RemoteException {
		mDataSource.known(ids);
	}
	
	@Override
	public boolean clear() throws RemoteException {
		// Hashes are wiped only when the wrapped source reports success; a failed clear leaves
		// them as they were.
		boolean success = mDataSource.clear();
		if(success){
			// data source has cleared its data, clear the hashes
			mStrategy.deleteAll(mDatabaseId);
		}
		return success;
	}
	
	@Override
	public boolean delete(String id) throws RemoteException {
		boolean success = mDataSource.delete(id);
		if(success){
			mStrategy.delete(mDatabaseId, id);
		}
		return success;
	}
	
	@Override
	public IItem get(String id) throws RemoteException {
		return mDataSource.get(id);
	}
	
	@Override
	public String insert(IItem item) throws RemoteException {
		// A null id means the insert failed and nothing is hashed. Otherwise the item is read back
		// by id, so the hash covers the data as the source stored it rather than the caller's
		// copy.
		String id = mDataSource.insert(item);
		if(id != null){
			IItem insertedItem = get(id);
			if(insertedItem != null) {
				// TODO reuse item
				mStrategy.hash(mDatabaseId, id, insertedItem.data);
			}
			
		}
		return id;
	}
	
	@Override
	public boolean update(IItem item) throws RemoteException {
		// As with insert, the hash is taken from a fresh read of the item after the update and not
		// from the argument.
		boolean success = mDataSource.update(item);
		if(success){
			// TODO re-fetch or keep item?
			IItem modifiedItem = get(item.id);
			if(modifiedItem != null){
				// TODO write simple update to DAO
				mStrategy.hash(mDatabaseId, modifiedItem.id, modifiedItem.data);
			}
		}
		return success;
	}
}
