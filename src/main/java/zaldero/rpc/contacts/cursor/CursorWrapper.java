/*
 * Hides a database row cursor behind typed column reads, per-column type tests, forward-only
 * movement and close, so rows can be read without depending on one cursor class.
 */
package zaldero.rpc.contacts.cursor;

public interface CursorWrapper {

	long getLong(int column);

	float getFloat(int column);

	String getString(int column);

	byte[] getBlob(int column);

	boolean isNull(int column);

	boolean isLong(int column);

	boolean isFloat(int column);

	boolean isString(int column);

	boolean isBlob(int column);

	boolean moveToFirst();

	boolean moveToNext();

	boolean isAfterLast();

	void close();
}
