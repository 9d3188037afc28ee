package zaldero.rpc.contacts;

import android.content.ContentValues;
import android.content.Entity;

/**
 * An entity refilled from each {@link Entity} that {@link ReflectionEntityIterator} reads.
 */
public class ReflectionEntity extends ContactsContractDataSource.REntity {

	public ReflectionEntity() {
		super(new ContentValues());
	}

	/**
	 * @param entity an {@link Entity}
	 */
	public void setEntity(Object entity) {
		Entity source = (Entity) entity;
		getEntityValues().clear();
		getEntityValues().putAll(source.getEntityValues());
		getSubValues().clear();
		for (Entity.NamedContentValues values : source.getSubValues()) {
			addSubValue(values.uri, values.values);
		}
	}
}
