package zaldero.rpc.contacts;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.util.NoSuchElementException;

import zaldero.rpc.contacts.ContactsContractDataSource.REntity;
import zaldero.rpc.contacts.cursor.CursorWrapper;
import zaldero.rpc.contacts.cursor.CursorWrapperImpl;

/**
 * Iterates the raw contacts a query selects, each with its data rows, which are read when the raw
 * contact is reached. Values keep the types the provider stored them with.
 */
public class RawContactIterator implements ContactEntityIterator {

	private static final String DATA_SELECTION = Data.RAW_CONTACT_ID + "=?";

	private final ContentResolver mResolver;
	private final String[] mColumns;
	private final CursorWrapper mCursor;
	private boolean mHasNext;

	/**
	 * @param sortOrder
	 *            the order of the raw contacts; <code>null</code> orders them by _ID
	 * @throws RemoteException
	 *             if the provider returns no cursor
	 */
	public RawContactIterator(ContentResolver resolver, Uri queryUri, String selection, String[] selectionArgs,
			String sortOrder) throws RemoteException {
		mResolver = resolver;
		Cursor cursor = resolver.query(queryUri, null, selection, selectionArgs,
				sortOrder == null ? RawContacts._ID : sortOrder);
		if (cursor == null) {
			throw new RemoteException();
		}
		mColumns = cursor.getColumnNames();
		mCursor = new CursorWrapperImpl(cursor);
		mHasNext = mCursor.moveToFirst();
	}

	@Override
	public boolean hasNext() {
		return mHasNext;
	}

	@Override
	public REntity next() throws RemoteException {
		if (!mHasNext) {
			throw new NoSuchElementException();
		}
		REntity entity = new REntity(copy(mCursor, mColumns));
		Cursor data = mResolver.query(Data.CONTENT_URI, null, DATA_SELECTION,
				new String[] { entity.getEntityValues().getAsString(RawContacts._ID) }, Data._ID);
		if (data == null) {
			throw new RemoteException();
		}
		try {
			String[] columns = data.getColumnNames();
			CursorWrapper rows = new CursorWrapperImpl(data);
			for (boolean more = rows.moveToFirst(); more; more = rows.moveToNext()) {
				// The encoder takes data rows by exactly this URI.
				entity.addSubValue(Data.CONTENT_URI, copy(rows, columns));
			}
		} finally {
			data.close();
		}
		mHasNext = mCursor.moveToNext();
		return entity;
	}

	@Override
	public void reset() {
		mHasNext = mCursor.moveToFirst();
	}

	@Override
	public void close() {
		mCursor.close();
	}

	@Override
	public int getType() {
		return 0;
	}

	private static ContentValues copy(CursorWrapper cursor, String[] columns) {
		ContentValues values = new ContentValues(columns.length);
		for (int i = 0; i < columns.length; i++) {
			if (cursor.isNull(i)) {
				values.putNull(columns[i]);
			} else if (cursor.isLong(i)) {
				values.put(columns[i], cursor.getLong(i));
			} else if (cursor.isFloat(i)) {
				values.put(columns[i], cursor.getFloat(i));
			} else if (cursor.isBlob(i)) {
				values.put(columns[i], cursor.getBlob(i));
			} else {
				values.put(columns[i], cursor.getString(i));
			}
		}
		return values;
	}
}
