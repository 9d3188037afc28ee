package zaldero.rpc.contacts;

import android.database.Cursor;
import android.provider.BaseColumns;

import java.util.List;

import se.melterel.keso.pim.zaldero.VNode;
import se.melterel.keso.pim.zaldero.VProducerBase;

/**
 * Abstract base class for walking a Cursor of rows joined to a person
 * and for each row of that person calling a method that produces any number of properties
 */
public abstract class ContactPropertyJoiner
{
	protected Cursor cursor;
	protected final int id_idx;
	protected final int people_idx;

	public ContactPropertyJoiner(Cursor c)
	{
		this(c, "person");
	}

	/**
	 * The cursor must hold _ID and the person column, ordered so each person's rows are
	 * consecutive.
	 */
	public ContactPropertyJoiner(Cursor c, String person_id_column)
	{
		this.cursor = c;
		this.id_idx = cursor.getColumnIndex(BaseColumns._ID);
		this.people_idx = cursor.getColumnIndex(person_id_column);
		if (id_idx == -1 || people_idx == -1)
			throw new IllegalArgumentException();
	}

	/**
	 * Call with ids in the cursor's person order; it consumes only the rows matching id and stops
	 * on the next person's first row, so a mismatched id consumes nothing.
	 */
	public void next(long id, VProducerBase<?> producer, List<VNode> nodes)
	{
		if (cursor.isBeforeFirst() && !cursor.moveToFirst()) return;
		if (cursor.isAfterLast()) return;

		// The cache is fresh for each person.
		Object cache = null;

		// consume the consecutive rows belonging to this person
		while (true)
		{
			long person = cursor.getLong(people_idx);
			if (person != id) break;

			cache = nodes(producer, nodes, cursor.getLong(id_idx), cursor, cache);
			if (!cursor.moveToNext()) break;
		}
	}

	/**
	 * Iterate properties for a Contact
	 * @param cache an optional Object managed by each subinstance,
	 * passed on between the rows of one person
	 */
	abstract protected Object nodes(VProducerBase<?> p, List<VNode> nodes, long id, Cursor c, Object cache);

	/**
	 * Can be called repeatedly; later calls do nothing.
	 */
	public void close()
	{
		if (cursor != null)
		{
			cursor.close();
			cursor = null;
		}
	}
}
