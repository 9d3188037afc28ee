/*
 * Groups a list of raw contact entities by account name once, at construction. Callers then ask
 * for the account names present and for the entities under each name.
 */
package core.service.contactsimport.search;

import core.service.contactsimport.RawContactEntity;

import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

public class ContactsSearchResult {
	private Hashtable<String, Vector<RawContactEntity>> mEntitiesByAccountName;

	public ContactsSearchResult(Vector<RawContactEntity> rawContactingEntities) {
		build(rawContactingEntities);
	}

	public Vector<String> getAccountNames() {
		Vector<String> result = new Vector<String>();

		// Hashtable keeps no key order, so the returned names come in no particular order.
		Set<String> names = mEntitiesByAccountName.keySet();
		if (names != null) {
			result.addAll(names);
		}

		return result;
	}

	public Vector<RawContactEntity> getEntitiesForAccountName(String name) {
		// A known name returns the stored vector itself, and an unknown name returns a fresh empty
		// vector.
		Vector<RawContactEntity> result = mEntitiesByAccountName.get(name);
		if (result != null) {
			return result;
		} else {
			return new Vector<RawContactEntity>();
		}
	}

	private void build(Vector<RawContactEntity> rawContactingEntities) {
		mEntitiesByAccountName = new Hashtable<String, Vector<RawContactEntity>>();

		Vector<RawContactEntity> entities;
		for (RawContactEntity e : rawContactingEntities) {
			String name = e.getAccountName();
			// Hashtable forbids null keys, so an entity whose account name is null throws
			// NullPointerException here.
			if (!mEntitiesByAccountName.containsKey(name)) {
				entities = new Vector<RawContactEntity>();
				mEntitiesByAccountName.put(name, entities);
			}
			mEntitiesByAccountName.get(name).add(e);
		}
	}
}
