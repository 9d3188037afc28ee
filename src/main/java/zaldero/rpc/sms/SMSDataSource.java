/*
 * Connects sync requests to the SMS content provider. The data source makes every provider call
 * through a RowCreator, and a Format chosen by content type turns cursor rows into vMessage
 * producers and incoming items into consumers. The three vMessage type spellings all map to one
 * XVMessageFormatter and are looked up case-insensitively, so "TEXT/X-VMESSAGE" matches too. A
 * content type with no formatter yields a null iterator, producer or consumer.
 */
package zaldero.rpc.sms;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;

import java.util.Map;
import java.util.TreeMap;

import se.melterel.keso.pim.zaldero.VConsumer;
import se.melterel.keso.pim.zaldero.VProducer;

import sync.service.rpc.ICTType;
import sync.service.rpc.IItem;

import zaldero.rpc.BasicDataSource;
import zaldero.rpc.BasicIItemIterator;
import zaldero.rpc.IItemIterator;
import zaldero.rpc.RowCreator;

public class SMSDataSource extends BasicDataSource {
	/**
	 * VMessageProducer needs address, body, date, read and type from these columns, and uses
	 * status and service_center only when they are present.
	 */
	protected static final String[] PROJECTION = {
			"_id",
			"address",
			"body",
			"date",
			"person",
			"read",
			"status",
			"subject",
			"type",
			"service_center",
			};

	/**
	 * The optional selection and its arguments are added to every call, which narrows the source
	 * to a subset of rows; the no-argument form leaves the whole table in scope.
	 */
	public static class DefaultCreator implements RowCreator {
		private final String[] mSelectionArgs;
		private final String mSelection;

		public DefaultCreator() {
			this(null, null);
		}

		public DefaultCreator(String selection, String[] selectionArgs) {
			mSelection = selection;
			mSelectionArgs = selectionArgs;
		}

		public int delete(ContentResolver cr, long id) {
			return cr.delete(ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, id), mSelection, mSelectionArgs);
		}

		public int deleteAll(ContentResolver cr) {
			return cr.delete(Telephony.Sms.CONTENT_URI, mSelection, mSelectionArgs);
		}

		public Uri insert(ContentResolver cr, ContentValues values) {
	    // A row without a type is refused; VMessageConsumer.results always puts a type before it
	    // inserts.
	    if (!values.containsKey("type")) {
        	throw new IllegalArgumentException();
	    }
			return cr.insert(Telephony.Sms.CONTENT_URI, values);
		}

		public Cursor queryAll(ContentResolver cr, String[] projection) {
			// Rows come back in ascending _id order.
			return cr.query(Telephony.Sms.CONTENT_URI, projection, mSelection, mSelectionArgs, "_id");
		}

		@Override
		public Cursor queryDelta(ContentResolver cr, String[] projection) {
			// Query delta is not supported
			return queryAll(cr, projection);
		}

		public Cursor query(ContentResolver cr, String[] projection, long id) {
			return cr.query(ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, id), projection, mSelection, mSelectionArgs, null);
		}

		public int update(ContentResolver cr, long id, ContentValues values) {
			return cr.update(ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, id), values, mSelection, mSelectionArgs);
		}
	}

	private final RowCreator mCreator;
	private final Map<String, Format> mFormatters;

	public SMSDataSource(Context context, ICTType type) {
		this(context, type, new DefaultCreator());
	}

	public SMSDataSource(Context context, ICTType type, RowCreator creator) {
		super(context, type);
		if (creator == null) {
			throw new NullPointerException();
		}
		mCreator = creator;
		XVMessageFormatter xvmessage = new XVMessageFormatter(context.getContentResolver(), null);
		mFormatters = new TreeMap<String, Format>(String.CASE_INSENSITIVE_ORDER);
		mFormatters.put("text/x-vmessage", xvmessage);
		mFormatters.put("text/vmessage", xvmessage);
		mFormatters.put("text/xvmessage", xvmessage);
	}

	@Override
	protected boolean clearItems() {
		mCreator.deleteAll(getContentResolver());
		return true;
	}

	@Override
	protected boolean deleteItem(String id) {
		// The id must be a decimal row id, or NumberFormatException is thrown; the result is true
		// only if at least one row was deleted.
		return mCreator.delete(getContentResolver(), Long.parseLong(id)) > 0;
	}

	@Override
	protected IItemIterator getIItemIterator(boolean delta) {
		Format format = mFormatters.get(mCTType.ctType);
		BasicIItemIterator res = null;
		if (format != null) {
			Cursor cursor = mCreator.queryAll(getContentResolver(), PROJECTION);
			// With single set to false, the producer reads whichever row the cursor is on and
			// never closes it; the cursor is passed to the iterator along with the producer.
			res = new BasicIItemIterator(cursor, format.marshall(cursor, false), mCTType.ctType, "UTF-8");
		}
		return res;
	}

	@Override
	protected VConsumer<String> getConsumer(IItem item) {
		// The item's own content type takes precedence; the source's type is used only when the
		// item has none.
		String ct = item.contentType == null ? mCTType.ctType : item.contentType;
		Format format = mFormatters.get(ct);
		return format == null ? null : format.unmarshall(mCreator, item);
	}

	@Override
	protected VProducer getProducer(IItem item) {
		String ct = item.contentType == null ? mCTType.ctType : item.contentType;
		Format format = mFormatters.get(ct);
		// The cursor holds only the item's row; the single-mode producer moves it to the first row
		// and closes it once the nodes are built.
		return format == null ? null : format.marshall(mCreator.query(getContentResolver(), PROJECTION, Long.parseLong(item.id)), true);
	}

	protected RowCreator getRowCreator() {
		return mCreator;
	}

	protected Map<String, Format> getFormatters() {
		return mFormatters;
	}

	/**
	 * Converts between vMessage text and SMS rows: marshall reads rows from a cursor, and
	 * unmarshall returns a consumer that writes through the given RowCreator.
	 */
	protected static interface Format {
		VProducer marshall(Cursor cursor, boolean single);
		VConsumer<String> unmarshall(RowCreator creator, IItem item);
	}

}
