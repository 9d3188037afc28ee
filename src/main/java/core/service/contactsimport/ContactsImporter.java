/*
 * Coordinates a contacts import in two phases: load() starts a RawContactsLoader whose callbacks
 * arrive here, and migrate() starts a RawContactsWriter for the chosen entities. Each callback is
 * relayed to every registered ContactsImportListener. The search result is kept only once
 * notifyRawContactsLoaded has run, so the account and entity queries return empty vectors before
 * then. Each load or migrate replaces the previous loader or writer, and the cancel and count
 * methods act only on the latest one.
 */
package core.service.contactsimport;

import android.content.Context;

import core.service.contactsimport.search.ContactsSearchResult;
import core.service.contactsimport.search.RawContactsLoader;
import core.service.contactsimport.writer.RawContactsWriter;

import java.util.Vector;

/**
 * Coordination of loading and saving of contacts. If Activity restarts the
 * importing process it must then re-read the progress through the methods.
 * 
 */
public class ContactsImporter implements RawContactsLoader.RawContactsLoaderListener, 
		RawContactsWriter.RawContactsWriterListener {

	private static final String TAG = ContactsImporter.class.getSimpleName();
	private ContactsSearchResult mSearchResult;
	/**
	 * Registered listeners in insertion order; a listener added twice is notified twice.
	 */
	private Vector<ContactsImportListener> mListeners;
	private RawContactsWriter mWriter;
	private RawContactsLoader mLoader;
	private Context mContext;
	
	public ContactsImporter(Context context) {
		this.mContext = context;
		this.mListeners = new Vector<ContactsImportListener>();
	}
	
	public ContactsImporter(Context context, ContactsImportListener listener) {
		this(context);
		this.addContactsImportListener(listener);
	}

	/**
	 * Request account names from search result.
	 */
	public Vector<String> getAccountNames() {
		if(this.mSearchResult != null) {
			return this.mSearchResult.getAccountNames();
		}
		return new Vector<String>();
	}
	
	/**
	 * Request entries for an account from search result.
	 */
	public Vector<RawContactEntity> getEntitiesForAccountName(String accountName) {
		if(this.mSearchResult != null) {
			return this.mSearchResult.getEntitiesForAccountName(accountName);
		}
		return new Vector<RawContactEntity>();
	}
	
	/**
	 * Migrate given RawContactEntities.
	 */
	public void migrate(Vector<RawContactEntity> entities, boolean withContactOwner) {
		// Copies the vector into an array that is handed to the writer; a null vector throws
		// NullPointerException here.
		RawContactEntity[] restored =  new RawContactEntity[entities.size()];
		entities.copyInto(restored);
				
		// Write the entities to database
		this.mWriter = new RawContactsWriter(this.mContext);
		// The writer reports back through this object, which forwards each event to the listeners.
		this.mWriter.addRawContactsWriterListener(this);
		this.mWriter.execute(restored);
		
	}

	public void cancelSearch() {
		if(this.mLoader != null) {
			this.mLoader.cancelSearch();
		}
	}

	public void cancelImport() {
		if(this.mWriter != null) {
			this.mWriter.cancelImport();
		}
	}

	/**
	 * Both counts are 0 until load() has been called; after that they come from the current
	 * loader.
	 */
	public int getNbrTotalExternal() {
		if(this.mLoader != null) {
			return this.mLoader.getTotalCount();
		}
		return 0;
	}

	public int getNbrProcessedExternal() {
		if(this.mLoader != null) {
			return this.mLoader.getNbrProcessed();
		}
		return 0;
	}
	
	public void addContactsImportListener(ContactsImportListener listener) {
		// Null listeners are ignored, so the fire methods never meet a null entry.
		if(listener != null) {
			this.mListeners.add(listener);
		}
	}
	
	/**
	 * Does not cancel the loader or writer; their later callbacks are still received here but
	 * reach no listener.
	 */
	public void removeAllListeners() {
		this.mListeners.removeAllElements();
	}
	
	public void load() {
		this.mLoader = new RawContactsLoader(this.mContext);
		this.mLoader.addRawContactLoaderListener(this);
		this.mLoader.execute();
	}
	
	@Override
	public void onRawContactFound(RawContactEntity entity) {
		fireContactFound(entity.getName(), entity.getAccountName(), entity.getAccountType());
	}

	/**
	 * Will be called when search is complete and this class can provide the list
	 * of found accounts and contacts.
	 * @param entities
	 */
	@Override
	public void notifyRawContactsLoaded(Vector<RawContactEntity> entities) {
		// Replaces any earlier result, so account names and entities reflect the most recent
		// search.
		this.mSearchResult = new ContactsSearchResult(entities);
		fireSearchComplete();
	}

	/**
	 * Callbacks relayed from the loader (search complete, contact found) and from the writer
	 * (contact imported, migration complete).
	 */
	public interface ContactsImportListener {
		public void onSearchComplete();
		public void onContactFound(String name, String accountName, String accountType);
		public void onContactImported();
		public void onMigrationComplete();
	}

	private void fireSearchComplete() {
		for(ContactsImportListener listener: this.mListeners) {
			listener.onSearchComplete();
		}
	}
	
	private void fireContactFound(String name, String accountName, String accountType) {
		for(ContactsImportListener listener: this.mListeners) {
			listener.onContactFound(name, accountName, accountType);
		}
	}
	
	@Override
	public void onContactImported() {
		fireContactImported();
	}

	private void fireContactImported() {
		for(ContactsImportListener listener: this.mListeners) {
			listener.onContactImported();
		}
	}

	@Override
	public void notifyRawContactsWritten() {
		fireMigrationComplete();
	}

	private void fireMigrationComplete() {
		for(ContactsImportListener listener: this.mListeners) {
			listener.onMigrationComplete();
		}
	}

	
}
