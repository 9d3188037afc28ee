/*
 * Adapts a subclass-supplied item iterator to the first/next protocol of DataSource. firstItem
 * opens a fresh iterator for a full or delta pass, nextItem keeps pulling from it, and commit and
 * destroy pass through to the current iterator.
 */
package zaldero.rpc;

import android.content.Context;
import android.os.RemoteException;

import sync.service.rpc.ICTType;
import sync.service.rpc.IItem;

public abstract class BasicDataSource extends DataSource {
	
	protected IItemIterator items;
	/**
	 * Set by firstItem so that nextItem can reject calls made before any pass has started.
	 */
	protected boolean first = false;
	
	protected abstract IItemIterator getIItemIterator(boolean delta);

	public BasicDataSource(Context context, ICTType ctType) {
		super(context, ctType);
	}
	
	@Override
	protected IItem firstItem(ICTType ctType, int available, boolean delta) {
		this.first = true;
		// The iterator of an earlier pass is closed before it is replaced.
		if(items != null) {
			items.close();
			items = null;
		}
		items = getIItemIterator(delta);
		// A missing iterator and an empty one both report that no item exists.
		if(items == null || !items.hasNext())
			return null;
		IItem item = items.next();
		return item;
	}

	@Override
	protected IItem nextItem(ICTType ctType, int available) {
		if(!first)
			throw new UnsupportedOperationException("You have not called through to #firstItem(int, boolean)");
		if(items == null || !items.hasNext())
			return null;
		IItem item = items.next();
		return item;
	}

	@Override
	public void destroy() throws RemoteException {
		if(items != null)
			items.close();
		items = null;
	}

	@Override
	public boolean commit() throws RemoteException {
		// When no pass has started there is nothing to commit, so the result is false.
		if(items == null)
			return false;
		return items.commit();
	}

}
