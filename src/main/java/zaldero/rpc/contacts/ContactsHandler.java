package zaldero.rpc.contacts;

import android.os.RemoteException;

import sync.service.rpc.ICTType;
import sync.service.rpc.IItem;
import zaldero.rpc.contacts.ContactsContractDataSource.ContactsContractDecoder;
import zaldero.rpc.contacts.ContactsContractDataSource.ContactsContractEncoder;

/**
 * One folder of contacts as the contacts data sources see it: it lists its entities, from all or
 * only the changed ones, and reads and writes single items.
 */
public interface ContactsHandler {

	boolean clear() throws RemoteException;

	/**
	 * Ends the enumeration started with the same anchor by {@link #all(String)} or
	 * {@link #delta(String)}.
	 */
	boolean commit(String anchor) throws RemoteException;

	boolean delete(String id) throws RemoteException;

	IItem get(String id) throws RemoteException;

	/**
	 * @return the id of the new item
	 */
	String insert(IItem item) throws RemoteException;

	boolean update(IItem item) throws RemoteException;

	ContactEntityIterator all(String anchor) throws RemoteException;

	ContactEntityIterator delta(String anchor) throws RemoteException;

	ContactsContractDecoder getDecoder(ICTType ctType);

	ContactsContractEncoder getEncoder(ICTType ctType);
}
