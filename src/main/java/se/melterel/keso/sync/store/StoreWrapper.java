/*
 * Forwards each Store call unchanged to the wrapped store, so a subclass overrides only the calls
 * it alters. Exceptions from the wrapped store pass through as they are.
 */
package se.melterel.keso.sync.store;

/**
 * A store passing every call to the store it wraps; subclasses change what they need.
 */
public abstract class StoreWrapper<T extends Item> implements Store<T> {

	/**
	 * Protected and not final, so a subclass may call the wrapped store directly or swap it.
	 */
	protected Store<T> mStore;

	/**
	 * The store is not checked, so a null one fails with NullPointerException on the first
	 * forwarded call.
	 */
	public StoreWrapper(Store<T> store) {
		mStore = store;
	}

	@Override
	public T first(int maxSize, boolean changelog) throws StoreException {
		// first, next and resume pass maxSize and changelog on as given, so changing what gets
		// sent means overriding all three.
		return mStore.first(maxSize, changelog);
	}

	@Override
	public T next(int maxSize, boolean changelog) throws StoreException {
		return mStore.next(maxSize, changelog);
	}

	@Override
	public T resume(int maxSize, boolean changelog) throws StoreException {
		return mStore.resume(maxSize, changelog);
	}

	@Override
	public void end(boolean changelog) throws StoreException {
		mStore.end(changelog);
	}

	@Override
	public <R> R forEach(StoreCallback<T, R> callback) throws StoreException {
		return mStore.forEach(callback);
	}

	@Override
	public String getAnchor() throws StoreException {
		return mStore.getAnchor();
	}

	@Override
	public void setAnchor(String anchor) throws StoreException {
		mStore.setAnchor(anchor);
	}

	@Override
	public void commitAnchor() throws StoreException {
		mStore.commitAnchor();
	}

	@Override
	public void finalNotification(boolean success) throws StoreException {
		mStore.finalNotification(success);
	}

	@Override
	public int getNumberOfItems() throws StoreException {
		return mStore.getNumberOfItems();
	}

	@Override
	public String insert(T item) throws StoreException {
		return mStore.insert(item);
	}

	@Override
	public void update(T item) throws StoreException {
		mStore.update(item);
	}

	@Override
	public boolean delete(String id) throws StoreException {
		return mStore.delete(id);
	}

	@Override
	public void deleteAll() throws StoreException {
		mStore.deleteAll();
	}

	@Override
	public void notifyItem(String id, int status, boolean deleted) {
		// The only forwarded call that declares no StoreException.
		mStore.notifyItem(id, status, deleted);
	}
}
