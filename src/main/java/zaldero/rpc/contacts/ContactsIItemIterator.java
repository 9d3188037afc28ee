/*
 * Base for iterators that turn each row of a contacts cursor into one sync item. A VEncoder, using
 * the VProducer the subclass picks for the content type, writes the row into a byte stream that
 * becomes the item's data. The flag first records that the cursor already stands on row 0: the
 * first next() encodes without moving, and each later call moves one row. This class owns the
 * cursor and property joiners, and close() closes them.
 */
package zaldero.rpc.contacts;

import android.database.Cursor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.NoSuchElementException;

import se.melterel.keso.pim.zaldero.VEncoder;
import se.melterel.keso.pim.zaldero.VProducer;

import sync.service.log.Log;
import sync.service.rpc.ICTType;
import sync.service.rpc.IItem;

import zaldero.rpc.IItemIterator;

public abstract class ContactsIItemIterator implements IItemIterator {

	private final static String TAG = "ContactsIItemIterator";

	/**
	 * True while row 0 has been reached by moveToFirst() but not yet returned; false from the
	 * start for an empty cursor.
	 */
	protected boolean first;
	protected String charset;
	protected String mimeType;
	protected VEncoder encoder;
	protected Cursor cursor;
	protected ContactPropertyJoiner[] mProperties;
	protected ByteArrayOutputStream stream;
	protected IItem item;

	protected final int id_idx;
	protected final int name_idx;
	protected final int note_idx;

	public ContactsIItemIterator(Cursor cursor, ContactPropertyJoiner[] properties, String mimeType, String charset) {

		this.cursor = cursor;
		this.mProperties = properties;
		this.encoder = new VEncoder();

		this.mimeType = mimeType;
		// A null charset falls back to UTF-8 when encoding.
		this.charset = (charset == null ? "UTF-8" : charset);

		this.first = this.cursor.moveToFirst();
		this.encoder.setProducer(getProducer(mimeType, charset));

		// "_id" and "name" are required, and a missing one throws IllegalArgumentException;
		// "notes" is optional and stays -1 when absent.
		id_idx = cursor.getColumnIndex("_id");
		if (id_idx == -1) {
			throw new IllegalArgumentException("Illegal cursor, missing _id column in Cursor");
		}

		name_idx = cursor.getColumnIndex("name");
		if (name_idx == -1) {
			throw new IllegalArgumentException("Illegal cursor, missing name column in Cursor");
		}

		note_idx = cursor.getColumnIndex("notes");

	}

	protected abstract VProducer getProducer(String mimeType, String charset);

	protected String getMimeType() {
		return mimeType;
	}

	@Override
	public void close() {
		Log.debug(TAG, "Closing ContactsIItemIterator");
		if (cursor != null) {
			cursor.close();
			cursor = null;
		}

		if (mProperties != null) {
			for (int i = 0; i < mProperties.length; i++) {
				mProperties[i].close();
			}
			mProperties = null;
		}
	}

	@Override
	public void type(ICTType type) {
		// Only the producer changes; items still carry the content type given to the constructor.
		this.encoder.setProducer(getProducer(type.ctType, charset));
	}

	@Override
	public boolean hasNext() {
		// On an empty cursor first is false and the cursor stays before the first row, so this is
		// false. Otherwise it stays true until the last row has been returned.
		boolean ret = this.first || !this.cursor.isLast() && !this.cursor.isBeforeFirst();
		Log.debug(TAG, "hasNext(); first=" + first + "; isLast=" + cursor.isLast() + "; isBeforeFirst=" + cursor.isBeforeFirst() + " returns " + ret);
		return ret;
	}

	@Override
	public IItem next() {
		if (!first) {
			// Past the last row moveToNext() fails, so NoSuchElementException is thrown.
			if (!cursor.moveToNext()) {
				throw new NoSuchElementException();
			}
			Log.debug(TAG, "cursor#moveToNext() returns true, encode next contact in Cursor");
		} else {
			Log.debug(TAG, "first is true, encode first contact in Cursor");
		}

		first = false;
		this.item = encode();
		return this.item;
	}

	protected IItem encode() {
		// The stream is created once and reset for each row, so each item holds only its own row.
		if (this.stream == null) {
			this.stream = new ByteArrayOutputStream(512);
		} else {
			this.stream.reset();
		}

		try {
			this.encoder.encode(this.stream, this.charset);
		} catch (IOException ex) {
			Log.warn(TAG, "Error encoding contact", ex);
			// next() cannot declare IOException, so it is rethrown unchecked.
			throw new RuntimeException(ex);
		}

		IItem item = new IItem();
		item.id = cursor.getString(this.id_idx);
		item.data = stream.toByteArray();
		item.size = stream.size();
		// The whole contact goes out in one chunk: first is set and moreData is false.
		item.first = true;
		item.moreData = false;
		item.contentType = getMimeType();

		Log.debug(TAG, "New IItem created, mimeType=" + item.contentType + "; id=" + item.id);

		return item;
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Nothing is buffered here, so commit always succeeds.
	 */
	@Override
	public boolean commit() {
		return true;
	}
}
