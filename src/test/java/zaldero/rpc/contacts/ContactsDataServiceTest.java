/*
 * Drives the contacts job end to end through ContactsFolderDataService, bound the way the app
 * binds it, on the ContactsProvider the test installs. setUp registers two accounts whose
 * "_accountid" user data ties them to database ids 1 and 8, and installs Registry so the service
 * can resolve a database URI back to that id. Each test fills the provider through the resolver,
 * then reads items out with drain or writes them with insert, and checks the provider's rows or
 * the vCard text. Delta tests depend on commit storing an anchor between drains; the folder test
 * works on the server and registry tables.
 */
package zaldero.rpc.contacts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.provider.ContactsProvider;
import sync.service.SyncConstants;
import sync.service.provider.Account.Database;
import sync.service.provider.AccountDatabaseHelper;
import sync.service.rpc.ICTType;
import sync.service.rpc.IDataService;
import sync.service.rpc.IDataSource;
import sync.service.rpc.IItem;

/**
 * The contacts job through ContactsFolderDataService as the app binds it, on the contacts provider
 * stand-in: export, import, delta; and folder mode.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsDataServiceTest {

	/**
	 * Account type shared by both test accounts; they differ only by name and "_accountid".
	 */
	private static final String TYPE = "si.meldalio.rokovnik";
	private static final ICTType VCARD21 = new ICTType("text/x-vcard", "2.1");
	private static final ICTType VCARD30 = new ICTType("text/vcard", "3.0");
	/**
	 * Small photo payload; the foreign-vCard test splits it at index 6 into two base64
	 * continuation lines and expects the same bytes back.
	 */
	private static final byte[] JPEG = { (byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xe0, 0, 16, 'J', 'F', 'I', 'F', 0 };

	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
	/**
	 * me maps to database 1 and other to database 8, through the user data set in setUp.
	 */
	private final Account me = new Account("me", TYPE), other = new Account("other", TYPE);
	private IDataService service;

	/**
	 * Answers VDataService.getAccountUri in place of the app's account provider: a database row's
	 * "_accountid" is the database id.
	 */
	public static class Registry extends ContentProvider {
		/**
		 * Ignores projection and selection and returns one row whose "_accountid" is the URI's
		 * trailing id, so a URI ending in /8 answers 8.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { "_accountid" });
			cursor.addRow(new Object[] { ContentUris.parseId(uri) });
			return cursor;
		}

		@Override
		public boolean onCreate() {
			// The remaining methods are no-ops, as the service only queries this provider.
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void setUp() {
		ContactsProvider.install();
		// Registers Registry under the account authority so the service's account lookups land
		// here.
		Robolectric.setupContentProvider(Registry.class, sync.service.provider.Account.AUTHORITY);
		AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
		shadowOf(am).addAccount(me);
		shadowOf(am).addAccount(other);
		// Database ids 1 and 8 are the ones source(1, ...) and source(8, ...) pass in their URIs.
		am.setUserData(me, "_accountid", "1");
		am.setUserData(other, "_accountid", "8");
		ContactsFolderDataService bound = Robolectric.setupService(ContactsFolderDataService.class);
		// Going through onBind and Stub.asInterface yields the same IDataService interface a
		// client of the bound service gets.
		service = IDataService.Stub.asInterface(bound.onBind(new Intent(SyncConstants.ACTION_IDATASERVICE)));
	}

	private IDataSource source(long accountId, ICTType type) throws Exception {
		// The database URI is PROTECTED_CONTENT_URI with the account's database id appended; the
		// requested content type picks vCard 2.1 or 3.0 output.
		return service.getDataSourceForCTType(ContentUris.withAppendedId(Database.PROTECTED_CONTENT_URI, accountId).toString(), 200, type);
	}

	private static ContentValues row(String mimeType, Object... keysAndValues) {
		ContentValues values = new ContentValues();
		values.put(Data.MIMETYPE, mimeType);
		// Byte arrays stay blobs for photo data; every other value is stored as its string form,
		// so an int type such as Phone.TYPE_MOBILE goes in as its decimal text.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			Object value = keysAndValues[i + 1];
			if (value instanceof byte[])
				values.put((String) keysAndValues[i], (byte[]) value);
			else
				values.put((String) keysAndValues[i], String.valueOf(value));
		}
		return values;
	}

	/** Adds a raw contact to the account as the user would. */
	private long contact(Account account, ContentValues... rows) throws Exception {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		// The raw contact is inserted first; the back reference to result 0 sets each data row's
		// RAW_CONTACT_ID to that new row, and the method returns its id.
		ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI).withValue(RawContacts.ACCOUNT_NAME, account.name)
				.withValue(RawContacts.ACCOUNT_TYPE, account.type).build());
		for (ContentValues row : rows)
			ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValues(row).withValueBackReference(Data.RAW_CONTACT_ID, 0).build());
		return ContentUris.parseId(resolver.applyBatch(ContactsContract.AUTHORITY, ops)[0].uri);
	}

	private long group(Account account, String title) {
		ContentValues values = new ContentValues();
		values.put(Groups.ACCOUNT_NAME, account.name);
		values.put(Groups.ACCOUNT_TYPE, account.type);
		values.put(Groups.TITLE, title);
		return ContentUris.parseId(resolver.insert(Groups.CONTENT_URI, values));
	}

	private static ArrayList<IItem> drain(IDataSource source, boolean delta) throws Exception {
		ArrayList<IItem> items = new ArrayList<IItem>();
		// The anchor is set before first, and next is called until it returns null; delta asks
		// first for changes since the last commit only.
		source.anchor(null);
		for (IItem item = source.first(null, 0, delta); item != null; item = source.next(null, 0))
			items.add(item);
		return items;
	}

	private static String text(IItem item) {
		return new String(item.data, StandardCharsets.UTF_8);
	}

	/** mimetype -> data row of the raw contact (the last of each kind) */
	private Map<String, ContentValues> rows(String rawContactId) {
		Map<String, ContentValues> rows = new HashMap<String, ContentValues>();
		// Rows come in _ID order, so when a mimetype repeats, the later row overwrites the earlier
		// one in the map.
		Cursor c = resolver.query(Data.CONTENT_URI, null, Data.RAW_CONTACT_ID + "=?", new String[] { rawContactId }, Data._ID);
		while (c.moveToNext()) {
			ContentValues values = new ContentValues();
			// Blob columns are read with getBlob so photo bytes survive; reading them as strings
			// would not return the raw bytes.
			for (int i = 0; i < c.getColumnCount(); i++)
				if (c.getType(i) == Cursor.FIELD_TYPE_BLOB)
					values.put(c.getColumnName(i), c.getBlob(i));
				else
					values.put(c.getColumnName(i), c.getString(i));
			rows.put(values.getAsString(Data.MIMETYPE), values);
		}
		c.close();
		return rows;
	}

	@Test
	public void everyFieldExportedAndImportedIntoAnEmptyAccount() throws Exception {
		long friends = group(me, "Friends"), family = group(me, "Family");
		contact(me,
				row(StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, "Dr. Jöhn Q. Public Jr.", StructuredName.PREFIX, "Dr.",
						StructuredName.GIVEN_NAME, "Jöhn", StructuredName.MIDDLE_NAME, "Q.", StructuredName.FAMILY_NAME, "Public",
						StructuredName.SUFFIX, "Jr."),
				row(Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "+386 41 123 456", Phone.TYPE, Phone.TYPE_MOBILE, Data.IS_PRIMARY, 1),
				row(Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "+386 1 234 567", Phone.TYPE, Phone.TYPE_FAX_WORK),
				row(Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "+386 1 000 000", Phone.TYPE, Phone.TYPE_MAIN),
				row(Email.CONTENT_ITEM_TYPE, Email.DATA, "john@example.com", Email.TYPE, Email.TYPE_HOME),
				row(Email.CONTENT_ITEM_TYPE, Email.DATA, "jp@work.example", Email.TYPE, Email.TYPE_WORK, Data.IS_PRIMARY, 1),
				row(Website.CONTENT_ITEM_TYPE, Website.URL, "http://blog.example.com/", Website.TYPE, Website.TYPE_BLOG),
				row(StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.STREET, "Slovenska 1; 2nd floor", StructuredPostal.CITY, "Ljubljana",
						StructuredPostal.POSTCODE, "1000", StructuredPostal.COUNTRY, "Slovenia", StructuredPostal.TYPE, StructuredPostal.TYPE_HOME),
				row(StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.FORMATTED_ADDRESS, "PO Box 5\nMaribor", StructuredPostal.TYPE,
						StructuredPostal.TYPE_WORK),
				row(Organization.CONTENT_ITEM_TYPE, Organization.COMPANY, "Acme, Inc.", Organization.DEPARTMENT, "R&D", Organization.TITLE,
						"Engineer", Organization.JOB_DESCRIPTION, "Builds things", Organization.TYPE, Organization.TYPE_WORK),
				row(Im.CONTENT_ITEM_TYPE, Im.DATA, "john@jabber.example", Im.PROTOCOL, Im.PROTOCOL_JABBER, Im.TYPE, Im.TYPE_HOME),
				row(Photo.CONTENT_ITEM_TYPE, Photo.PHOTO, JPEG),
				row(Event.CONTENT_ITEM_TYPE, Event.START_DATE, "1970-01-31", Event.TYPE, Event.TYPE_BIRTHDAY),
				row(Nickname.CONTENT_ITEM_TYPE, Nickname.NAME, "Johnny"),
				row(Note.CONTENT_ITEM_TYPE, Note.NOTE, "Line one\nline two, with; marks \\ and ümlauts"),
				row(GroupMembership.CONTENT_ITEM_TYPE, GroupMembership.GROUP_ROW_ID, friends),
				row(GroupMembership.CONTENT_ITEM_TYPE, GroupMembership.GROUP_ROW_ID, family));

		// Runs once per vCard version: export from database 1, check every property, import into
		// the empty database 8, and compare the re-exported text.
		for (ICTType type : new ICTType[] { VCARD21, VCARD30 }) {
			ArrayList<IItem> exported = drain(source(1, type), false);
			assertEquals(1, exported.size());
			String vcard = text(exported.get(0));
			// Matching after a newline and before ';' or ':' keeps, for example, "N" from matching
			// inside "FN".
			for (String property : new String[] { "FN", "N", "TEL", "EMAIL", "URL", "ADR", "LABEL", "ORG", "TITLE", "ROLE", "IMPP", "PHOTO",
					"BDAY", "NICKNAME", "NOTE", "CATEGORIES" })
				assertTrue(property + " in " + vcard, vcard.contains("\n" + property + ";") || vcard.contains("\n" + property + ":"));

			IDataSource empty = source(8, type);
			// insert returns the new item's id, and get with that id must give back the same vCard
			// text as was exported.
			String id = empty.insert(exported.get(0));
			assertEquals(vcard, text(empty.get(id)));
			// Clearing database 8 leaves it empty for the next vCard version.
			assertTrue(empty.clear());
		}
	}

	@Test
	public void vCardOfAnotherClientImported() throws Exception {
		// A 2.1 card as another client writes it: quoted-printable UTF-8 name, a soft line break
		// ending in '=', a base64 photo folded over two continuation lines, and a blank line
		// before END.
		String vcard = "BEGIN:VCARD\r\nVERSION:2.1\r\n"
				+ "N;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:M=C3=BCller;J=C3=BCrgen;;;\r\n"
				+ "TEL;HOME;VOICE:+49 30 1234\r\n"
				+ "TEL;CELL;PREF:+49 170 5555\r\n"
				+ "EMAIL;INTERNET;WORK:Jurgen Muller <jm@example.com>\r\n"
				+ "NOTE;ENCODING=QUOTED-PRINTABLE:First line=0D=0Asecond line, long enough to be folded by a =\r\n"
				+ "soft line break\r\n"
				+ "PHOTO;ENCODING=BASE64;TYPE=JPEG:\r\n"
				+ " " + Base64.getEncoder().encodeToString(Arrays.copyOf(JPEG, 6)) + "\r\n"
				+ " " + Base64.getEncoder().encodeToString(Arrays.copyOfRange(JPEG, 6, JPEG.length)) + "\r\n"
				+ "\r\n"
				+ "END:VCARD\r\n";
		IItem item = new IItem();
		item.id = "server-1";
		item.contentType = "text/x-vcard";
		item.data = vcard.getBytes(StandardCharsets.US_ASCII);
		// The returned id is the new raw contact's id, which rows() then queries.
		String id = source(1, VCARD21).insert(item);

		Map<String, ContentValues> rows = rows(id);
		ContentValues name = rows.get(StructuredName.CONTENT_ITEM_TYPE);
		assertEquals("Jürgen", name.getAsString(StructuredName.GIVEN_NAME));
		assertEquals("Müller", name.getAsString(StructuredName.FAMILY_NAME));
		// With no FN in the card, the display name is built from the given and family names.
		assertEquals("Jürgen Müller", name.getAsString(StructuredName.DISPLAY_NAME));
		// The map keeps the last phone row, here the CELL;PREF number, which must come in as a
		// primary mobile number.
		ContentValues cell = rows.get(Phone.CONTENT_ITEM_TYPE);
		assertEquals("+49 170 5555", cell.getAsString(Phone.NUMBER));
		assertEquals(Phone.TYPE_MOBILE, (int) cell.getAsInteger(Phone.TYPE));
		assertEquals(1, (int) cell.getAsInteger(Data.IS_PRIMARY));
		ContentValues email = rows.get(Email.CONTENT_ITEM_TYPE);
		// The "name <address>" form is split into the address and a display name.
		assertEquals("jm@example.com", email.getAsString(Email.DATA));
		assertEquals("Jurgen Muller", email.getAsString(Email.DISPLAY_NAME));
		assertEquals(Email.TYPE_WORK, (int) email.getAsInteger(Email.TYPE));
		// The encoded CR LF becomes a real line break, and the soft break joins the two lines with
		// nothing between them.
		assertEquals("First line\r\nsecond line, long enough to be folded by a soft line break", rows.get(Note.CONTENT_ITEM_TYPE).getAsString(Note.NOTE));
		assertArrayEquals(JPEG, rows.get(Photo.CONTENT_ITEM_TYPE).getAsByteArray(Photo.PHOTO));
	}

	@Test
	public void exifJpegPhotoExported() throws Exception {
		// A second photo header, which must also be exported as a PHOTO property.
		byte[] exif = { (byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xe1, 0, 16, 'E', 'x', 'i', 'f', 0, 0 };
		contact(me, row(StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, "Pictured"), row(Photo.CONTENT_ITEM_TYPE, Photo.PHOTO, exif));
		assertTrue(text(drain(source(1, VCARD21), false).get(0)).contains("\nPHOTO;"));
	}

	@Test
	public void anniversaryNotExportedAsBirthday() throws Exception {
		contact(me, row(StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, "Wed"),
				row(Event.CONTENT_ITEM_TYPE, Event.START_DATE, "2001-06-30", Event.TYPE, Event.TYPE_ANNIVERSARY));
		// Only a birthday event may turn into BDAY; an anniversary must not.
		assertFalse(text(drain(source(1, VCARD21), false).get(0)).contains("BDAY"));
	}

	@Test
	public void deltaAfterAChangeAndADeletion() throws Exception {
		long kept = contact(me, row(StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, "Kept"));
		long changed = contact(me, row(StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, "Changed"),
				row(Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "111", Phone.TYPE, Phone.TYPE_HOME));
		long deleted = contact(me, row(StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, "Deleted"));
		IDataSource source = source(1, VCARD21);
		// The first full export returns all three contacts, and commit stores the anchor that
		// later deltas count from.
		assertEquals(3, drain(source, false).size());
		assertTrue(source.commit());
		// Straight after a commit nothing has changed, so the delta is empty.
		assertEquals(0, drain(source, true).size());
		assertTrue(source.commit());

		ContentValues phone = new ContentValues();
		phone.put(Phone.NUMBER, "222");
		// Changing the phone number marks "changed" as modified, and deleting the raw contact
		// marks "deleted" for removal.
		resolver.update(Data.CONTENT_URI, phone, Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
				new String[] { String.valueOf(changed), Phone.CONTENT_ITEM_TYPE });
		resolver.delete(ContentUris.withAppendedId(RawContacts.CONTENT_URI, deleted), null, null);

		ArrayList<IItem> delta = drain(source, true);
		// The delta holds the changed contact, then the deleted one flagged delete; "kept" is not
		// included.
		assertEquals(2, delta.size());
		assertEquals(String.valueOf(changed), delta.get(0).id);
		assertFalse(delta.get(0).delete);
		assertTrue(text(delta.get(0)).contains("TEL;TYPE=HOME:222"));
		assertEquals(String.valueOf(deleted), delta.get(1).id);
		assertTrue(delta.get(1).delete);
		assertTrue(source.commit());

		// After this commit the delta is empty again and only two raw contacts remain, so the
		// deleted row is gone from the provider.
		assertEquals(0, drain(source, true).size());
		Cursor c = resolver.query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID }, null, null, RawContacts._ID);
		assertEquals(2, c.getCount());
		c.close();
		assertNull(source.get(String.valueOf(deleted)));
		assertTrue(text(source.get(String.valueOf(kept))).contains("FN:Kept"));
	}

	@Test
	public void folderModeStoresItsAnchorAndSendsARemovedAccountAsDelete() throws Exception {
		contact(me, row(StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, "Mine"));
		contact(other, row(StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, "Theirs"));
		// The folders' hashes are kept under the server id as database id: server 1 has database 1.
		SQLiteDatabase db = AccountDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
		// The registry and server rows give the folder source a place to keep its folder hashes
		// between sessions.
		db.execSQL("INSERT OR IGNORE INTO registry (_name, _packagename, _classname, _clienturi, _mimeType) VALUES ('c', 'p', 'c', 'Contacts', 'text/x-vcard')");
		db.execSQL("INSERT INTO server (_name) VALUES ('s')");
		Uri server = ContentUris.withAppendedId(sync.service.provider.Account.Server.CONTENT_URI, 1);
		// The folder source is built directly on the server URI, without going through the bound
		// service.
		ContactsFolderDataSource source = new ContactsFolderDataSource(RuntimeEnvironment.getApplication(), server, VCARD21);
		ArrayList<IItem> items = drain(source, false);
		// two account folders and two contacts
		assertEquals(4, items.size());
		// Commit stores the folder hashes, and destroy ends the session before a new source reads
		// them.
		assertTrue(source.commit());
		source.destroy();

		// With the other account removed, the next delta must send only that account's folder as a
		// delete, with id "con-other".
		AccountManager.get(RuntimeEnvironment.getApplication()).removeAccountExplicitly(other);
		source = new ContactsFolderDataSource(RuntimeEnvironment.getApplication(), server, VCARD21);
		items = drain(source, true);
		assertEquals(1, items.size());
		// The failure message lists the item's id, parent id and text, to show what came back
		// instead of a delete.
		assertTrue(items.get(0).id + " " + items.get(0).parentId + " " + (items.get(0).data == null ? null : text(items.get(0))), items.get(0).delete);
		assertEquals("con-other", items.get(0).id);
		assertTrue(source.commit());
	}
}
