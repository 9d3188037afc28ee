/*
 * Implements CursorWrapper over any Cursor by passing reads, movement and close straight through.
 * The four type tests are derived from Cursor.getType(), which is why the class is marked for the
 * Honeycomb API level.
 */
package zaldero.rpc.contacts.cursor;

import android.annotation.TargetApi;
import android.database.Cursor;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class CursorWrapperImpl implements CursorWrapper {

	private Cursor mCursor;

	public CursorWrapperImpl(Cursor cursor) {
		mCursor = cursor;
	}

	@Override
	public long getLong(int column) {
		return mCursor.getLong(column);
	}

	@Override
	public float getFloat(int column) {
		return mCursor.getFloat(column);
	}

	@Override
	public String getString(int column) {
		return mCursor.getString(column);
	}

	@Override
	public byte[] getBlob(int column) {
		return mCursor.getBlob(column);
	}

	@Override
	public boolean isNull(int column) {
		return mCursor.isNull(column);
	}

	/**
	 * getType() yields exactly one FIELD_TYPE constant per column, so a NULL column answers false
	 * to isLong, isFloat, isString and isBlob alike and only isNull() is true.
	 */
	@Override
	public boolean isLong(int column) {
		return mCursor.getType(column) == Cursor.FIELD_TYPE_INTEGER;
	}

	@Override
	public boolean isFloat(int column) {
		return mCursor.getType(column) == Cursor.FIELD_TYPE_FLOAT;
	}

	@Override
	public boolean isString(int column) {
		return mCursor.getType(column) == Cursor.FIELD_TYPE_STRING;
	}

	@Override
	public boolean isBlob(int column) {
		return mCursor.getType(column) == Cursor.FIELD_TYPE_BLOB;
	}

	@Override
	public boolean moveToFirst() {
		return mCursor.moveToFirst();
	}

	/**
	 * Closes the wrapped cursor itself, so any later read or move through this wrapper fails in
	 * the cursor.
	 */
	@Override
	public void close() {
		mCursor.close();
	}

	@Override
	public boolean isAfterLast() {
		return mCursor.isAfterLast();
	}

	@Override
	public boolean moveToNext() {
		return mCursor.moveToNext();
	}

}
