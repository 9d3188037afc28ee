package se.melterel.keso.sync.store;

/**
 * A database taking part in a synchronization. first, next and resume hand out the items to
 * send, the changed ones only when changelog is true; insert, update and delete apply the
 * server's changes.
 */
public interface Store<T extends Item> {

	interface StoreCallback<I extends Item, R> {
	}

	T first(int maxSize, boolean changelog) throws StoreException;

	T next(int maxSize, boolean changelog) throws StoreException;

	T resume(int maxSize, boolean changelog) throws StoreException;

	/**
	 * Called when the server has confirmed the items sent.
	 */
	void end(boolean changelog) throws StoreException;

	<R> R forEach(StoreCallback<T, R> callback) throws StoreException;

	String getAnchor() throws StoreException;

	void setAnchor(String anchor) throws StoreException;

	void commitAnchor() throws StoreException;

	void finalNotification(boolean success) throws StoreException;

	int getNumberOfItems() throws StoreException;

	/**
	 * @return the id of the new item, or null while chunks of it are still to come
	 */
	String insert(T item) throws StoreException;

	void update(T item) throws StoreException;

	boolean delete(String id) throws StoreException;

	void deleteAll() throws StoreException;

	/**
	 * Reports the server's status for an item sent.
	 */
	void notifyItem(String id, int status, boolean deleted);
}
