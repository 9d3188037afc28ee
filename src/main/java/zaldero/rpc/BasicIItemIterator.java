/*
 * Walks a cursor row by row and turns each row into a complete IItem. The item's id is the row's
 * _id and its data is whatever the encoder writes through the given producer. The constructor
 * positions the cursor on the first row, and hasNext and next use the first flag to serve that row
 * before moving on.
 */
package zaldero.rpc;

import android.database.Cursor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.NoSuchElementException;

import se.melterel.keso.pim.zaldero.VEncoder;
import se.melterel.keso.pim.zaldero.VProducer;

import sync.service.rpc.ICTType;
import sync.service.rpc.IItem;

public class BasicIItemIterator implements IItemIterator {

	protected Cursor cursor;
	protected VEncoder encoder;
	/**
	 * True while the row reached by moveToFirst has not yet been returned; false from the start
	 * when the cursor is empty.
	 */
	protected boolean first;
	protected String mimeType;
	protected String charset;
	protected final int id_idx;

	public BasicIItemIterator(Cursor cursor, VProducer producer, String mimeType, String charset) {
		super();
		if(cursor == null)
			throw new NullPointerException();
		this.cursor = cursor;
		this.mimeType = mimeType;
		// A null charset falls back to UTF-8.
		this.charset = charset != null ? charset : "UTF-8";
		this.first = this.cursor.moveToFirst();
		this.encoder = new VEncoder();
		this.encoder.setProducer(producer);
		// Fails at construction with IllegalArgumentException if the cursor has no _id column.
		id_idx = this.cursor.getColumnIndexOrThrow("_id");
	}

	@Override
	public void close() {
		if(cursor != null)
			cursor.close();
		cursor = null;
	}
	
	@Override
	public boolean hasNext() {
		// After the first row, more rows remain unless the cursor sits on the last row.
		return first || !cursor.isLast() && !cursor.isBeforeFirst();
	}

	@Override
	public IItem next() {
		if(!first && !cursor.moveToNext())
			throw new NoSuchElementException();
		first = false;
		IItem item = new IItem();
		item.id = cursor.getString(id_idx);
		item.contentType = mimeType;
		item.delete = false;
		// Every item carries all its data in one chunk, so it is both the first and the final
		// piece.
		item.first = true;
		item.moreData = false;
		ByteArrayOutputStream baos = new ByteArrayOutputStream(512);
		try {
			encoder.encode(baos, charset);
			item.data = baos.toByteArray();
			item.size = baos.size();
		} catch(IOException e) {
			// next cannot throw checked exceptions, so an encoding failure is wrapped in an
			// unchecked one.
			throw new RuntimeException(e);
		}
		return item;
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean commit() {
		// Nothing is buffered here, so there is nothing to commit and success is reported.
		return true;
	}
	
	@Override
	public void type(ICTType ctType) { }

}
