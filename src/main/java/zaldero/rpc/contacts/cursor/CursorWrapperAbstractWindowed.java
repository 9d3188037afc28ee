/*
 * Implements CursorWrapper by passing every call unchanged to an AbstractWindowedCursor, including
 * the column type tests, which that cursor class answers itself.
 */
package zaldero.rpc.contacts.cursor;

import android.database.AbstractWindowedCursor;

public class CursorWrapperAbstractWindowed implements CursorWrapper {

	/**
	 * Owned by this wrapper once passed in: close() closes this cursor, so the caller must not
	 * keep reading it afterwards.
	 */
	private AbstractWindowedCursor mCursor;

	public CursorWrapperAbstractWindowed(AbstractWindowedCursor cursor) {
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
	 * Unlike CursorWrapperImpl, no getType() comparison is made here, because the windowed cursor
	 * has its own isLong/isFloat/isString/isBlob tests.
	 */
	@Override
	public boolean isLong(int column) {
		return mCursor.isLong(column);
	}

	@Override
	public boolean isFloat(int column) {
		return mCursor.isFloat(column);
	}

	@Override
	public boolean isString(int column) {
		return mCursor.isString(column);
	}

	@Override
	public boolean isBlob(int column) {
		return mCursor.isBlob(column);
	}

	@Override
	public boolean moveToFirst() {
		return mCursor.moveToFirst();
	}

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
