package zaldero.rpc.contacts;

import android.content.ContentValues;

/**
 * An entity built in memory: a folder, a delete marker, or a copy of another entity tagged with
 * extra values.
 */
public class REntityItem extends ContactsContractDataSource.REntity {

	public REntityItem() {
		super(new ContentValues());
	}

	/**
	 * Copies the values and the sub-values of the given entity.
	 */
	public REntityItem(ContactsContractDataSource.REntity entity) {
		super(new ContentValues(entity.getEntityValues()));
		for (RNamedContentValues values : entity.getSubValues()) {
			addSubValue(values.uri, values.values);
		}
	}

	public void setParam(String key, String value) {
		getEntityValues().put(key, value);
	}

	public void setParam(String key, int value) {
		getEntityValues().put(key, value);
	}
}
