/*
 * Turns the grouped rows of one calendar entity into a sync item; subclasses supply the MIME type,
 * id, deleted flag and serialized bytes, and encode() combines them. A null or empty row list
 * yields null, a deleted entity yields a delete marker that carries only its id, and anything else
 * yields a full item whose size is its byte length.
 */
package zaldero.rpc.calendar2;

import android.content.ContentValues;

import java.io.IOException;
import java.util.ArrayList;

import se.melterel.keso.pim.zaldero.VException;

import sync.service.rpc.IItem;

public abstract class AbstractCalendarEncoder implements CalendarEncoder {
	public abstract String mimeType(ArrayList<CalendarHandler.Row> rows);

	public abstract String getId(ArrayList<CalendarHandler.Row> rows);
	
	public abstract boolean isDeleted(ArrayList<CalendarHandler.Row> rows);

	public abstract byte[] serialize(ArrayList<CalendarHandler.Row> rows) throws IOException;

	@Override
	public IItem encode(ArrayList<CalendarHandler.Row> rows) throws VException, IOException {
		IItem item = null;
		if (rows != null && !rows.isEmpty()) {
			if (isDeleted(rows)) {
				item = delete(getId(rows));
			} else {
					item = new IItem();
					item.contentType = mimeType(rows);
					item.first = true;
					item.data = serialize(rows);
					// A null or empty body counts as an encoding failure and is never sent.
					if (item.data == null || item.data.length == 0) {
						throw new VException();
					}
					item.size = item.data.length;
					item.id = getId(rows);
			}
		}
		return item;
	}

	protected IItem delete(String id) {
		IItem item = new IItem();
		item.first = true;
		item.id = id;
		item.delete = true;
		return item;
	}
	
	protected boolean asBoolean(CalendarHandler.Row row, String key) {
		return row != null ? asBoolean(row.values, key) : false;
	}
	
	protected boolean asBoolean(ContentValues cv, String key) {
		// A null ContentValues, a null key, a missing value and 0 all read as false; any other
		// integer reads as true.
		return cv != null && key != null && cv.getAsInteger(key) != null && cv.getAsInteger(key) != 0;
	}
}
