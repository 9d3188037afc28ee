package stubs.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;

/**
 * Stand-in for Android's SMS provider (content://sms, Telephony.Sms), which Robolectric lacks. Only
 * what SMSDataSource and its vMessage producer and consumer call: content://sms and content://sms/#,
 * with the columns _id, address, person, date, read, status, type, subject, body and service_center
 * (defaults as on the device: read 0, status -1).
 */
public class SmsProvider extends StandInProvider {

	public static SmsProvider install() {
		return install(SmsProvider.class, Telephony.Sms.CONTENT_URI.getAuthority());
	}

	private static final int MESSAGES = 1, MESSAGE = 2;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI(Telephony.Sms.CONTENT_URI.getAuthority(), null, MESSAGES);
		MATCHER.addURI(Telephony.Sms.CONTENT_URI.getAuthority(), "#", MESSAGE);
	}

	@Override
	protected String[] schema() {
		return new String[] {
			"CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT, person INTEGER,"
					+ " date INTEGER, read INTEGER NOT NULL DEFAULT 0, status INTEGER NOT NULL DEFAULT -1,"
					+ " type INTEGER, subject TEXT, body TEXT, service_center TEXT)",
		};
	}

	/**
	 * This returns null for every URI, unlike the device's SMS provider, which returns MIME types.
	 */
	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		Where where = where(uri, selection, selectionArgs);
		return db.query("sms", projection, where.sql, where.args, null, null, sortOrder);
	}

	/**
	 * Inserted rows get no thread_id and no default date, both of which the device's provider
	 * fills in.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (MATCHER.match(uri) != MESSAGES) {
			throw new IllegalArgumentException("Not supported by the stand-in: " + uri);
		}
		return ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, db.insertOrThrow("sms", null, values));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		Where where = where(uri, selection, selectionArgs);
		return db.update("sms", values, where.sql, where.args);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		Where where = where(uri, selection, selectionArgs);
		return db.delete("sms", where.sql, where.args);
	}

	private static Where where(Uri uri, String selection, String[] selectionArgs) {
		switch (MATCHER.match(uri)) {
		case MESSAGES:
			return new Where(null, selection, selectionArgs);
		case MESSAGE:
			return new Where(uri.getLastPathSegment(), selection, selectionArgs);
		default:
			throw new IllegalArgumentException("Not supported by the stand-in: " + uri);
		}
	}
}
