package zaldero.rpc;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Reads and writes the rows of one data source's main table; implementations fix the table and
 * the selection that limits the rows seen.
 */
public interface RowCreator {

	int delete(ContentResolver resolver, long id);

	int deleteAll(ContentResolver resolver);

	Uri insert(ContentResolver resolver, ContentValues values);

	Cursor queryAll(ContentResolver resolver, String[] projection);

	Cursor queryDelta(ContentResolver resolver, String[] projection);

	Cursor query(ContentResolver resolver, String[] projection, long id);

	int update(ContentResolver resolver, long id, ContentValues values);
}
