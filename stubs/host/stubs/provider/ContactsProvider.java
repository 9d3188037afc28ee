package stubs.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;

/**
 * Stand-in for Android's contacts provider (authority com.android.contacts, ContactsContract), which
 * Robolectric lacks. Only what the app calls: raw contacts, data (mimetype, data1..data15, is_primary,
 * is_super_primary; data15 keeps a photo's bytes as a blob; read with its raw contact's account),
 * groups, the raw contact entity view (raw_contact_entities and raw_contacts/#/entity) and the MIME
 * types of contacts/# and raw_contacts/#.
 * There is no aggregation: each raw contact is its own contact (contact_id = _id).
 * <p>
 * Sync rules as on the device: a write with CALLER_IS_SYNCADAPTER leaves dirty as written and its
 * deletes remove rows (a raw contact with its data); any other write sets dirty=1 on the raw contact or
 * group it touches, and its deletes of raw contacts or groups only mark them deleted=1, dirty=1.
 */
public class ContactsProvider extends StandInProvider {

	public static ContactsProvider install() {
		return install(ContactsProvider.class, ContactsContract.AUTHORITY);
	}

	private static final int RAW_CONTACTS = 1, RAW_CONTACT = 2, RAW_CONTACT_ENTITY = 3, ENTITIES = 4,
			DATA = 5, DATUM = 6, GROUPS = 7, GROUP = 8, CONTACT = 9;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		String a = ContactsContract.AUTHORITY;
		MATCHER.addURI(a, "raw_contacts", RAW_CONTACTS);
		MATCHER.addURI(a, "raw_contacts/#", RAW_CONTACT);
		MATCHER.addURI(a, "raw_contacts/#/entity", RAW_CONTACT_ENTITY);
		MATCHER.addURI(a, "raw_contact_entities", ENTITIES);
		MATCHER.addURI(a, "data", DATA);
		MATCHER.addURI(a, "data/#", DATUM);
		MATCHER.addURI(a, "groups", GROUPS);
		MATCHER.addURI(a, "groups/#", GROUP);
		MATCHER.addURI(a, "contacts/#", CONTACT);
	}

	private static final String SYNC_COLUMNS = "sourceid TEXT, dirty INTEGER NOT NULL DEFAULT 0,"
			+ " deleted INTEGER NOT NULL DEFAULT 0, sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT";

	@Override
	protected String[] schema() {
		StringBuilder data = new StringBuilder(), entityData = new StringBuilder();
		for (int i = 1; i <= 15; i++) {
			data.append(", data").append(i).append(" TEXT");
			entityData.append(", d.data").append(i);
		}
		return new String[] {
			"CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT,"
					+ " account_type TEXT, " + SYNC_COLUMNS + ")",
			"CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
					+ " mimetype TEXT NOT NULL, is_primary INTEGER NOT NULL DEFAULT 0,"
					+ " is_super_primary INTEGER NOT NULL DEFAULT 0" + data + ")",
			"CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT,"
					+ " account_type TEXT, title TEXT, " + SYNC_COLUMNS + ")",
			"CREATE VIEW v_raw_contacts AS SELECT *, _id AS contact_id FROM raw_contacts",
			// group_sourceid: the source id of a membership row's group, and the raw contact's account,
			// as the device's data view has them
			"CREATE VIEW v_data AS SELECT data.*, CASE WHEN mimetype='" + GroupMembership.CONTENT_ITEM_TYPE
					+ "' THEN (SELECT sourceid FROM groups WHERE groups._id=data.data1) END AS group_sourceid,"
					+ " r.account_name, r.account_type FROM data LEFT JOIN raw_contacts r ON r._id=data.raw_contact_id",
			// one row per data row of each raw contact, or one with null data for a raw contact without
			"CREATE VIEW v_entities AS SELECT r._id AS _id, r._id AS contact_id, r.account_name,"
					+ " r.account_type, r.sourceid, r.dirty, r.deleted, r.sync1, r.sync2, r.sync3, r.sync4,"
					+ " d._id AS data_id, d.mimetype, d.is_primary, d.is_super_primary" + entityData
					+ " FROM raw_contacts r LEFT JOIN data d ON d.raw_contact_id=r._id",
		};
	}

	@Override
	public String getType(Uri uri) {
		switch (MATCHER.match(uri)) {
		case CONTACT:
			return ContactsContract.Contacts.CONTENT_ITEM_TYPE;
		case RAW_CONTACT:
			return ContactsContract.RawContacts.CONTENT_ITEM_TYPE;
		default:
			return null;
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		int match = MATCHER.match(uri);
		Where where = new Where(itemId(match, uri), selection, selectionArgs);
		return db.query(view(match), projection, where.sql, where.args, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		boolean sync = flag(uri, ContactsContract.CALLER_IS_SYNCADAPTER);
		int match = MATCHER.match(uri);
		String table = table(match);
		if (match == DATA) {
			if (!sync) {
				markDirty(values.getAsString(ContactsContract.Data.RAW_CONTACT_ID));
			}
		} else if (!sync) {
			values = new ContentValues(values);
			values.put("dirty", 1);
		}
		return ContentUris.withAppendedId(Uri.withAppendedPath(ContactsContract.AUTHORITY_URI, table),
				db.insertOrThrow(table, null, values));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		boolean sync = flag(uri, ContactsContract.CALLER_IS_SYNCADAPTER);
		int match = MATCHER.match(uri);
		Where where = new Where(itemId(match, uri), selection, selectionArgs);
		if (match == DATA || match == DATUM) {
			if (!sync) {
				markDirtyOwners(where);
			}
		} else if (!sync) {
			values = new ContentValues(values);
			values.put("dirty", 1);
		}
		return db.update(table(match), values, where.in("_id", view(match)), where.args);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		boolean sync = flag(uri, ContactsContract.CALLER_IS_SYNCADAPTER);
		int match = MATCHER.match(uri);
		Where where = new Where(itemId(match, uri), selection, selectionArgs);
		String table = table(match), view = view(match);
		if (match == DATA || match == DATUM) {
			if (!sync) {
				markDirtyOwners(where);
			}
			return db.delete(table, where.in("_id", view), where.args);
		}
		if (!sync) {
			ContentValues deleted = new ContentValues();
			deleted.put("deleted", 1);
			deleted.put("dirty", 1);
			return db.update(table, deleted, where.in("_id", view), where.args);
		}
		if (match == RAW_CONTACTS || match == RAW_CONTACT) {
			db.delete("data", where.in("raw_contact_id", view), where.args);
		}
		return db.delete(table, where.in("_id", view), where.args);
	}

	/** The row id of an item URI, or null. */
	private static String itemId(int match, Uri uri) {
		boolean item = match == RAW_CONTACT || match == RAW_CONTACT_ENTITY || match == DATUM || match == GROUP;
		return item ? uri.getPathSegments().get(1) : null;
	}

	private void markDirty(String rawContactId) {
		db.execSQL("UPDATE raw_contacts SET dirty=1 WHERE _id=?", new Object[] { rawContactId });
	}

	/** Marks dirty the raw contacts that own the data rows the clause selects. */
	private void markDirtyOwners(Where where) {
		ContentValues dirty = new ContentValues();
		dirty.put("dirty", 1);
		db.update("raw_contacts", dirty,
				"_id IN (SELECT raw_contact_id FROM v_data WHERE " + where.sql + ")", where.args);
	}

	private static String table(int match) {
		switch (match) {
		case RAW_CONTACTS:
		case RAW_CONTACT:
			return "raw_contacts";
		case DATA:
		case DATUM:
			return "data";
		case GROUPS:
		case GROUP:
			return "groups";
		default:
			throw new IllegalArgumentException("Not supported by the stand-in: " + match);
		}
	}

	private static String view(int match) {
		switch (match) {
		case RAW_CONTACT_ENTITY:
		case ENTITIES:
			return "v_entities";
		case RAW_CONTACTS:
		case RAW_CONTACT:
			return "v_raw_contacts";
		case DATA:
		case DATUM:
			return "v_data";
		default:
			return table(match);
		}
	}
}
