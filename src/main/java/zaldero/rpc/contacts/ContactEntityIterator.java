package zaldero.rpc.contacts;

/**
 * Entities of one contacts folder.
 */
public interface ContactEntityIterator extends ContactsContractDataSource.REntityIterator {

	/**
	 * @return 1 for folder entities (encoded as OMA DS folders), 0 for raw contacts
	 */
	int getType();
}
