/*
 * Writes a list of ContentValues rows to a content provider URI, tying each row to a parent row
 * through a foreign-key column. insert adds every row; update reconciles the parent's existing
 * child rows with the pending values. update takes a fast path when there is no projection or
 * nothing to write: it clears the existing children and then inserts. Otherwise it queries the
 * children and pairs them with pending values through match and onMatch, then deletes unpaired
 * rows, updates paired ones and inserts the rest. match removes paired entries from the shared
 * contentValues list.
 */
package zaldero.rpc.contacts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * Abstract dual-use Content Creator/Updater
 */
abstract class AbstractCreator extends ContactPropertyCreator
{
	/**
	 * Column position of _ID in projection, which match reads to get row ids; the constructor
	 * rejects a non-null projection that lacks it.
	 */
	protected final int id_idx;
	protected final String fk;
	protected final String[] projection;
	protected final Uri uri;
	private final static String[] ID_PROJECTION = new String[] { BaseColumns._ID };
	/**
	 * When false, existing child rows that no pending value pairs with are kept instead of
	 * deleted.
	 */
	protected boolean deleteMissing;
	/**
	 * Chooses between querying the child ids and deleting each row by its own URI, and a single
	 * delete by selection.
	 */
	protected boolean convolutedDelete;

	AbstractCreator(String fk, String[] projection, Uri uri)
	{
		if (fk == null || uri == null)
			throw new NullPointerException();

		this.fk = fk;
		this.projection = projection;
		this.id_idx = projection(projection, BaseColumns._ID);
		if (projection != null && id_idx == -1)
			throw new IllegalArgumentException();

		this.uri = uri;
		deleteMissing = true;
		convolutedDelete = true;
	}
	
	@Override
	protected void insert(ContentResolver cr, long parentId)
	{
		onValidate(cr);
		Long id = parentId;
		for (int i = 0, n = contentValues.size(); i < n; i++)
		{
			ContentValues values = contentValues.get(i);
			if (fk != null)
				values.put(fk, id);
			Uri row = cr.insert(uri, values);
			// A null URI aborts the loop with an exception, and rows inserted before it stay in
			// place.
			if (row == null)
				throw new SQLException("ContentResolver#insert(" + uri + "," + values + ") returns null");
			onInsert(cr, values, row);
		}
	}

	@Override
	protected void update(ContentResolver cr, long parentId)
	{
		onValidate(cr);

		// rows WHERE ${fk}=${id}
		final String select = fk + "=?";
		String[] selectParam = new String[] { String.valueOf(parentId) };

		// With no projection, existing rows cannot be compared, so they are all removed (if
		// deleteMissing) and the values are written fresh.
		if (projection == null || contentValues.isEmpty()) // faster
		{
			if (deleteMissing)
			{
				if (convolutedDelete)
				{
					Cursor cursor = cr.query(uri, ID_PROJECTION, select, selectParam, null);
					if (cursor != null)
					try {
						for (boolean row = cursor.moveToFirst(); row; row = cursor.moveToNext())
							cr.delete(ContentUris.withAppendedId(this.uri, cursor.getLong(0)), null, null);
					} finally {
						cursor.close();
					}
				}
				else
				{
					cr.delete(uri, select, selectParam);
				}
			}
			insert(cr, parentId);
		}
		else // slowest
		{
			Long id = parentId;
			HashMap<Long, ContentValues> update = new HashMap<Long, ContentValues>();
			HashSet<Long> delete = new HashSet<Long>();
			ArrayList<ContentValues> insert = new ArrayList<ContentValues>();

			// Sorting by _ID makes rows claim pending values in id order.
			Cursor cursor = cr.query(uri, projection, select, selectParam, BaseColumns._ID);
			try {
				match(cursor, cr, update, delete, insert);
			} finally {
				cursor.close();
			}

			if (deleteMissing)
			{
				for (Long key : delete)
				{
					Uri uri = ContentUris.withAppendedId(this.uri, key);
					cr.delete(uri, null, null);
				}
			}

			for (Map.Entry<Long, ContentValues> entry : update.entrySet())
			{
				Long key = entry.getKey();
				ContentValues values = entry.getValue();
				if (fk != null)
					values.put(fk, id);
				Uri uri = ContentUris.withAppendedId(this.uri, key);
				// If no row was updated, the values are queued for insertion instead, with the
				// foreign key already set.
				if (cr.update(uri, values, null, null) == 0)
				{
					insert.add(values);
				}
				else
				{
					onUpdate(cr, values, uri);
				}

			}
			for (ContentValues values : insert)
			{
				if (fk != null)
					values.put(fk, id);
				Uri uri = cr.insert(this.uri, values);
				// Unlike insert(), a null result here is skipped rather than thrown.
				if (uri != null)
					onInsert(cr, values, uri);
			}
		}
	}


	/**
	 * Each cursor row takes the first pending value that onMatch accepts. For example, with two
	 * rows and three values where only one pair matches, the result is one update, one delete and
	 * two inserts.
	 */
	protected void match(Cursor c, ContentResolver cr,
		HashMap<Long, ContentValues> update,
		HashSet<Long> delete,
		ArrayList<ContentValues> insert)
	{
		for (boolean next = c.moveToFirst(); next; next = c.moveToNext())
		{
			Long key = c.getLong(id_idx);
			if (contentValues.isEmpty())
			{
				delete.add(key);
				continue;
			}
			boolean found = false;
			for (Iterator<ContentValues> iter = contentValues.iterator(); !found && iter.hasNext();)
			{
				ContentValues values = iter.next();
				if (onMatch(cr, values, c))
				{
					found = true;
					update.put(key, values);
					iter.remove();
				}
			}
			if (!found)
			{
				delete.add(key);
			}
		}
		insert.addAll(contentValues);
	}

	/**
	 * By default nothing matches, so the slow path deletes every existing row and reinserts all
	 * values.
	 */
	protected boolean onMatch(ContentResolver cr, ContentValues values, Cursor c)
	{
		return false;
	}

	protected void onInsert(ContentResolver cr, ContentValues cv, Uri uri)
	{
	}

	protected void onUpdate(ContentResolver cr, ContentValues cv, Uri uri)
	{
	}

	protected void onUnchanged(ContentResolver cr, ContentValues cv, Uri uri)
	{
	}

	protected void onValidate(ContentResolver cr)
	{
	}

	//
	// helpers
	//

	protected final boolean equals(Object o1, Object o2)
	{
		return o1 == o2 || (o1 != null && o2 != null && o1.equals(o2));
	}

	protected final int projection(String[] projection, String column)
	{
		if (projection == null || column == null)
			return -1;
		// Returns the first index whose name equals column; idx stays -1, so the loop ends only on
		// a hit or at the end of the array.
		for (int i = 0, n = projection.length, idx = -1; idx == -1 && i < n; i++)
			if (column.equals(projection[i]))
				return i;
		return -1;
	}

	protected final int projectionOrThrow(String[] projection, String column)
	{
		int idx = projection(projection, column);
		if (idx == -1)
			throw new IllegalArgumentException("Missing " + column + " in projection");
		return idx;
	}
}
