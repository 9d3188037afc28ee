package stubs.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.EventsEntity;
import android.provider.CalendarContract.Reminders;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.RawContactsEntity;
import android.provider.Telephony;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The provider stand-ins, used the way the app's handlers, import and editor use them. */
@RunWith(RobolectricTestRunner.class)
public class ProviderStandInsTest {

	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	private static Uri asSyncAdapter(Uri uri) {
		return uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
	}

	@Test
	public void contacts() throws Exception {
		ContactsProvider.install();
		assertNotNull(RuntimeEnvironment.getApplication().getPackageManager()
				.resolveContentProvider(ContactsContract.AUTHORITY, 0));
		String[] account = { "Mobitel", "si.meldalio.rokovnik" };
		ContentValues group = new ContentValues();
		group.put(Groups.ACCOUNT_NAME, account[0]);
		group.put(Groups.ACCOUNT_TYPE, account[1]);
		group.put(Groups.TITLE, "Friends");
		group.put(Groups.SOURCE_ID, "g1");
		long groupId = ContentUris.parseId(resolver.insert(asSyncAdapter(Groups.CONTENT_URI), group));

		// a sync adapter inserts a raw contact with back-referenced data rows in one batch
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ops.add(ContentProviderOperation.newInsert(asSyncAdapter(RawContacts.CONTENT_URI))
				.withValue(RawContacts.ACCOUNT_NAME, account[0]).withValue(RawContacts.ACCOUNT_TYPE, account[1]).build());
		ops.add(ContentProviderOperation.newInsert(asSyncAdapter(Data.CONTENT_URI)).withValueBackReference(Data.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.GIVEN_NAME, "Ana").build());
		ops.add(ContentProviderOperation.newInsert(asSyncAdapter(Data.CONTENT_URI)).withValueBackReference(Data.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE).withValue(Photo.PHOTO, new byte[] { 1, 2, 3 }).build());
		ops.add(ContentProviderOperation.newInsert(asSyncAdapter(Data.CONTENT_URI)).withValueBackReference(Data.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE).withValue(GroupMembership.GROUP_ROW_ID, groupId).build());
		ContentProviderResult[] results = resolver.applyBatch(ContactsContract.AUTHORITY, ops);
		String raw = results[0].uri.getLastPathSegment();
		assertEquals(RawContacts.CONTENT_URI.getPath() + "/" + raw, results[0].uri.getPath());
		assertEquals("0", rawContact(RawContacts.DIRTY, raw));
		assertEquals(raw, rawContact(RawContacts.CONTACT_ID, raw));
		assertEquals(ContactsContract.Contacts.CONTENT_ITEM_TYPE,
				resolver.getType(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 7)));

		// data by raw contact and MIME type: the photo as a blob, the membership with its group's source id
		Cursor c = resolver.query(Data.CONTENT_URI, null, Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
				new String[] { raw, Photo.CONTENT_ITEM_TYPE }, null);
		assertTrue(c.moveToFirst());
		assertArrayEquals(new byte[] { 1, 2, 3 }, c.getBlob(c.getColumnIndexOrThrow(Photo.PHOTO)));
		c.close();
		assertEquals("g1", value(Data.CONTENT_URI, GroupMembership.GROUP_SOURCE_ID,
				Data.MIMETYPE + "='" + GroupMembership.CONTENT_ITEM_TYPE + "'"));
		// the entity view: one row per data row, keyed by the raw contact id
		c = resolver.query(RawContactsEntity.CONTENT_URI, new String[] { RawContactsEntity._ID, Data.MIMETYPE },
				RawContactsEntity._ID + " IN (?) AND deleted!=1", new String[] { raw }, RawContactsEntity._ID);
		assertEquals(3, c.getCount());
		c.close();
		c = resolver.query(Uri.withAppendedPath(ContentUris.withAppendedId(RawContacts.CONTENT_URI, Long.parseLong(raw)),
				RawContacts.Entity.CONTENT_DIRECTORY), null, null, null, null);
		assertEquals(3, c.getCount());
		c.close();

		// a user's edit of a data row marks its raw contact dirty
		resolver.update(Data.CONTENT_URI, values(StructuredName.GIVEN_NAME, "Ana Marija"),
				Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?", new String[] { raw, StructuredName.CONTENT_ITEM_TYPE });
		assertEquals("1", rawContact(RawContacts.DIRTY, raw));

		// a batch that fails leaves nothing behind
		ops.clear();
		ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI).withValue(RawContacts.ACCOUNT_NAME, "x").build());
		ops.add(ContentProviderOperation.newUpdate(RawContacts.CONTENT_URI).withValue(RawContacts.SYNC1, "a")
				.withExpectedCount(5).build());
		try {
			resolver.applyBatch(ContactsContract.AUTHORITY, ops);
			fail();
		} catch (OperationApplicationException expected) {
		}
		assertEquals(1, count(RawContacts.CONTENT_URI, null));

		// a user's delete only marks the raw contact; the sync adapter's delete removes it with its data
		String selection = RawContacts.ACCOUNT_NAME + "=? AND " + RawContacts.ACCOUNT_TYPE + "=?";
		assertEquals(1, resolver.delete(Uri.withAppendedPath(RawContacts.CONTENT_URI, raw), selection, account));
		assertEquals("1", rawContact(RawContacts.DELETED, raw));
		assertEquals(1, resolver.delete(asSyncAdapter(RawContacts.CONTENT_URI), selection + " AND deleted!=0", account));
		assertEquals(0, count(RawContacts.CONTENT_URI, null));
		assertEquals(0, count(Data.CONTENT_URI, null));
	}

	@Test
	public void calendar() throws Exception {
		CalendarProvider.install();
		Uri calendars = adapter(Calendars.CONTENT_URI);
		ContentValues calendar = values(Calendars.ACCOUNT_NAME, "Mobitel");
		calendar.put(Calendars.ACCOUNT_TYPE, "si.meldalio.rokovnik");
		calendar.put(Calendars.CALENDAR_TIME_ZONE, "Europe/Ljubljana");
		String calendarId = resolver.insert(calendars, calendar).getLastPathSegment();

		// the handler's insert: the event, then a reminder back-referencing it, as sync adapter
		ContentValues event = values(Events.TITLE, "Meeting");
		event.put(Events.CALENDAR_ID, calendarId);
		event.put(Events.DTSTART, 1000L);
		event.put(Events._SYNC_ID, "s1");
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ops.add(ContentProviderOperation.newInsert(adapter(Events.CONTENT_URI)).withValues(event).build());
		ops.add(ContentProviderOperation.newInsert(adapter(Reminders.CONTENT_URI)).withValue(Reminders.MINUTES, 15)
				.withValueBackReference(Reminders.EVENT_ID, 0).build());
		String id = resolver.applyBatch(CalendarContract.AUTHORITY, ops)[0].uri.getLastPathSegment();
		String[] get = { "Mobitel", "si.meldalio.rokovnik", id };
		assertEquals("0", value(Events.CONTENT_URI, Events.DIRTY, "account_name=? AND account_type=? AND _id=? AND deleted=0", get));
		// the entity view through a provider client, as the handler's iterator reads it
		ContentProviderClient client = resolver.acquireContentProviderClient(EventsEntity.CONTENT_URI);
		Cursor c = client.query(EventsEntity.CONTENT_URI, null, "calendar_id=? AND deleted=0", new String[] { calendarId }, Events._ID);
		assertTrue(c.moveToFirst());
		assertEquals("Meeting", c.getString(c.getColumnIndexOrThrow(Events.TITLE)));
		assertEquals("Mobitel", c.getString(c.getColumnIndexOrThrow(Events.ACCOUNT_NAME)));
		c.close();
		client.release();
		assertEquals(1, count(Reminders.CONTENT_URI, "event_id=" + id));

		// a user's edit marks the event dirty, a user's delete only marks it deleted
		resolver.update(ContentUris.withAppendedId(Events.CONTENT_URI, Long.parseLong(id)), values(Events.TITLE, "Lunch"), null, null);
		assertEquals("1", value(Events.CONTENT_URI, Events.DIRTY, "_id=?", id));
		resolver.delete(Uri.withAppendedPath(Events.CONTENT_URI, id), null, null);
		assertEquals("1", value(Events.CONTENT_URI, Events.DELETED, "_id=?", id));
		// the sync adapter's delete by account removes the event with its reminders
		assertEquals(1, resolver.delete(adapter(Events.CONTENT_URI), "account_name=? AND account_type=?",
				new String[] { "Mobitel", "si.meldalio.rokovnik" }));
		assertEquals(0, count(Reminders.CONTENT_URI, null));
	}

	@Test
	public void sms() throws Exception {
		SmsProvider.install();
		ContentValues message = values("address", "+38640111222");
		message.put("body", "Hi");
		message.put("date", 1234L);
		message.put("type", 1);
		Uri uri = resolver.insert(Telephony.Sms.CONTENT_URI, message);
		Cursor c = resolver.query(uri, new String[] { "_id", "address", "body", "date", "person", "read", "status",
				"subject", "type", "service_center" }, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals("Hi", c.getString(2));
		assertEquals(0, c.getInt(5));
		assertEquals(-1, c.getInt(6));
		c.close();
		assertEquals(1, resolver.update(uri, values("body", "Hello"), null, null));
		assertEquals(1, resolver.delete(uri, null, null));
		assertFalse(resolver.query(Telephony.Sms.CONTENT_URI, null, null, null, "_id").moveToFirst());
	}

	private static Uri adapter(Uri uri) {
		return uri.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
				.appendQueryParameter(Calendars.ACCOUNT_NAME, "Mobitel")
				.appendQueryParameter(Calendars.ACCOUNT_TYPE, "si.meldalio.rokovnik").build();
	}

	private static ContentValues values(String column, String value) {
		ContentValues values = new ContentValues();
		values.put(column, value);
		return values;
	}

	private String rawContact(String column, String id) {
		return value(RawContacts.CONTENT_URI, column, RawContacts._ID + "=?", id);
	}

	private String value(Uri uri, String column, String selection, String... args) {
		Cursor c = resolver.query(uri, new String[] { column }, selection, args.length == 0 ? null : args, null);
		try {
			assertTrue(c.moveToFirst());
			return c.getString(0);
		} finally {
			c.close();
		}
	}

	private int count(Uri uri, String selection) {
		Cursor c = resolver.query(uri, null, selection, null, null);
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}
}
