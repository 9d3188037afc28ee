package zaldero.rpc.calendar2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static zaldero.rpc.DataServices.added;
import static zaldero.rpc.DataServices.export;
import static zaldero.rpc.DataServices.ids;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.provider.CalendarProvider;
import sync.service.SyncConstants;
import sync.service.rpc.IDataService;
import sync.service.rpc.IDataSource;
import sync.service.rpc.IItem;
import zaldero.rpc.DataServices;

/** The calendar job's data source as the app binds it: EverdroidCalendar2DataService over CalendarContract. */
@RunWith(RobolectricTestRunner.class)
public class CalendarDataServiceTest {

	/** Event columns compared; eventTimezone is not, as vCalendar 1.0 carries an offset (TZ), not a zone. */
	private static final String[] EVENT = { "title", "description", "eventLocation", "dtstart", "dtend", "duration",
			"allDay", "rrule", "exdate", "exrule", "accessLevel", "availability", "eventStatus" };

	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
	private Uri database;
	private IDataService service;
	private long calendar;
	private final TimeZone zone = TimeZone.getDefault();

	@Before
	public void bind() throws Exception {
		// A device zone other than UTC, as all-day events are then written as local dates.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Ljubljana"));
		CalendarProvider.install();
		database = DataServices.database(SyncConstants.URI_CALENDAR, "text/x-vcalendar");
		service = DataServices.bind(EverdroidCalendar2DataService.class);
		source();
		try (Cursor c = resolver.query(Calendars.CONTENT_URI, new String[] { "_id" }, null, null, null)) {
			c.moveToFirst();
			calendar = c.getLong(0);
		}
	}

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	/** A session's source; each is bound anew, and building it prepares the account's calendar. */
	private IDataSource source() throws Exception {
		IDataSource source = DataServices.source(service, database);
		source.anchor(null);
		return source;
	}

	@Test
	public void eventsComeBackAsTheyWentOut() throws Exception {
		long lunch = event("Lunch", "Table for two", "Kavarna", 1700049600000L, 1700053200000L, null, 0, null, null);
		long standup = event("Standup", null, null, 1704700800000L, null, "PT0H15M", 0, "FREQ=WEEKLY;INTERVAL=1;BYDAY=MO",
				"20240115T080000Z");
		event("Holiday", null, null, 1703462400000L, 1703548800000L, null, 1, null, null);
		insert(Reminders.CONTENT_URI, "event_id", standup, "minutes", 10, "method", Reminders.METHOD_ALERT);
		insert(Attendees.CONTENT_URI, "event_id", lunch, "attendeeName", "Bor", "attendeeEmail", "bor@example.com",
				"attendeeStatus", Attendees.ATTENDEE_STATUS_ACCEPTED, "attendeeRelationship", Attendees.RELATIONSHIP_ATTENDEE,
				"attendeeType", Attendees.TYPE_REQUIRED);
		IDataSource source = source();
		List<String> before = rows();
		List<IItem> items = export(source, false);
		assertEquals(3, items.size());

		assertTrue(source.clear());
		assertEquals(0, rows().size());
		for (IItem item : items) {
			assertNotNull(source.insert(added(item)));
		}
		assertEquals(before, rows());
	}

	/** Summer and winter events go out with the offset in effect at their start, and come back at the same instants. */
	@Test
	public void summerTimeKeepsItsInstants() throws Exception {
		// 1 April 2024 10:00 UTC, 12:00 summer time in Ljubljana, with a reminder 45 minutes before
		long summer = event("Summer", null, null, 1711965600000L, 1711969200000L, null, 0, null, null);
		insert(Reminders.CONTENT_URI, "event_id", summer, "minutes", 45, "method", Reminders.METHOD_ALERT);
		event("Winter", null, null, 1700049600000L, 1700053200000L, null, 0, null, null);
		IDataSource source = source();
		List<String> before = rows();
		List<IItem> items = export(source, false);
		Map<String, String> sent = new HashMap<String, String>();
		for (IItem item : items) {
			String text = new String(item.data, "UTF-8");
			sent.put(field(text, "SUMMARY"), text);
		}
		assertEquals("+02", field(sent.get("Summer"), "TZ"));
		assertEquals(1711965600000L, instant(sent.get("Summer"), "DTSTART"));
		assertEquals(1711965600000L - 45 * 60000L, instant(sent.get("Summer"), "AALARM"));
		assertEquals("+01", field(sent.get("Winter"), "TZ"));
		assertEquals(1700049600000L, instant(sent.get("Winter"), "DTSTART"));

		// the server sends them back
		assertTrue(source.clear());
		for (IItem item : items) {
			assertNotNull(source.insert(added(item)));
		}
		assertEquals(before, rows());
	}

	/** An event west of UTC goes out with its negative offset, at the same instant. */
	@Test
	public void westOfUtcKeepsItsOffset() throws Exception {
		// 15 November 2023 12:00 UTC, 07:00 in New York
		insert(Events.CONTENT_URI, "calendar_id", calendar, "title", "West", "dtstart", 1700049600000L, "dtend",
				1700053200000L, "allDay", 0, "eventTimezone", "America/New_York");
		String sent = new String(export(source(), false).get(0).data, "UTF-8");
		assertEquals("-05", field(sent, "TZ"));
		assertEquals(1700049600000L, instant(sent, "DTSTART"));
	}

	/** A recurring all-day event from the server keeps a duration and no end. */
	@Test
	public void recurringAllDayEventStoresNoEnd() throws Exception {
		IItem item = new IItem();
		item.contentType = "text/x-vcalendar";
		item.data = ("BEGIN:VCALENDAR\r\nVERSION:1.0\r\nBEGIN:VEVENT\r\nSUMMARY:Birthday\r\n"
				+ "DTSTART:20240315T000000\r\nDTEND:20240315T235900\r\nRRULE:YM1 #0\r\n"
				+ "END:VEVENT\r\nEND:VCALENDAR\r\n").getBytes("UTF-8");
		item.first = true;
		long id = Long.parseLong(source().insert(item));
		assertTrue(TextUtils.isEmpty(column(id, Events.DTEND)));
		assertEquals("P1D", column(id, Events.DURATION));
	}

	/** A moved first instance sorts before its master; preparing again leaves the master's EXDATE as it is. */
	@Test
	public void exceptionBeforeItsMasterKeepsOneExdate() throws Exception {
		long master = event("m", null, null, 1704700800000L, null, "PT1H", 0, "FREQ=WEEKLY", null);
		ContentValues syncId = new ContentValues();
		syncId.put(Events._SYNC_ID, "sync" + master);
		resolver.update(ContentUris.withAppendedId(Events.CONTENT_URI, master), syncId, null, null);
		// The user moved the 2024-01-08 08:00 UTC instance an hour earlier.
		insert(Events.CONTENT_URI, "calendar_id", calendar, "original_sync_id", "sync" + master, "originalInstanceTime",
				1704700800000L, "dtstart", 1704697200000L, "duration", "PT1H", "eventTimezone", "UTC");
		source();
		source();
		assertEquals("20240108T080000Z", column(master, Events.EXDATE));
	}

	/** A property's value as the server reads it: the text after the name's colon up to a ';' or the line's end. */
	private static String field(String vcalendar, String name) {
		Matcher m = Pattern.compile("(?m)^" + name + "[^:\\r\\n]*:([^;\\r\\n]*)").matcher(vcalendar);
		assertTrue(name, m.find());
		return m.group(1);
	}

	/** A local date-time property read with the vCalendar's TZ offset. */
	private static long instant(String vcalendar, String name) throws Exception {
		SimpleDateFormat local = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
		local.setTimeZone(TimeZone.getTimeZone("GMT" + field(vcalendar, "TZ")));
		return local.parse(field(vcalendar, name)).getTime();
	}

	@Test
	public void deltaAfterChangeDeleteAndAdd() throws Exception {
		long a = event("A", null, null, 1700049600000L, 1700053200000L, null, 0, null, null);
		long b = event("B", null, null, 1700136000000L, 1700139600000L, null, 0, null, null);
		event("C", null, null, 1700222400000L, 1700226000000L, null, 0, null, null);
		IDataSource source = source();
		assertEquals(3, export(source, false).size());
		assertTrue(source.commit());

		ContentValues title = new ContentValues();
		title.put(Events.TITLE, "A2");
		resolver.update(ContentUris.withAppendedId(Events.CONTENT_URI, a), title, null, null);
		resolver.delete(ContentUris.withAppendedId(Events.CONTENT_URI, b), null, null);
		long d = event("D", null, null, 1700308800000L, 1700312400000L, null, 0, null, null);
		source = source();
		assertEquals(Arrays.asList(a + "", "-" + b, d + ""), ids(export(source, true)));
		assertTrue(source.commit());
		assertEquals(0, export(source(), true).size());
	}

	@Test
	public void deletedExceptionsLeaveTheirMastersExdate() throws Exception {
		long both = event("m1", null, null, 1704700800000L, null, "PT1H", 0, "FREQ=WEEKLY", "20240115T080000Z,20240122T080000Z");
		long one = event("m2", null, null, 1704700800000L, null, "PT1H", 0, "FREQ=WEEKLY", "20240122T080000Z");
		for (long master : new long[] { both, one }) {
			ContentValues syncId = new ContentValues();
			syncId.put(Events._SYNC_ID, "sync" + master);
			resolver.update(ContentUris.withAppendedId(Events.CONTENT_URI, master), syncId, null, null);
			// The user deleted the exception that moved the 2024-01-22 instance.
			insert(Events.CONTENT_URI, "calendar_id", calendar, "original_sync_id", "sync" + master, "originalInstanceTime",
					1705910400000L, "dtstart", 1705914000000L, "eventTimezone", "UTC", "deleted", 1);
		}
		source();
		assertEquals("20240115T080000Z", column(both, Events.EXDATE));
		assertNull(column(one, Events.EXDATE));
	}

	private long event(String title, String description, String location, long start, Long end, String duration,
			int allDay, String rrule, String exdate) {
		return insert(Events.CONTENT_URI, "calendar_id", calendar, "title", title, "description", description,
				"eventLocation", location, "dtstart", start, "dtend", end, "duration", duration, "allDay", allDay,
				"eventTimezone", allDay == 1 ? "UTC" : "Europe/Ljubljana", "rrule", rrule, "exdate", exdate);
	}

	/** Inserts as the user would, from name, value pairs. */
	private long insert(Uri uri, Object... pairs) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < pairs.length; i += 2) {
			values.put((String) pairs[i], pairs[i + 1] == null ? null : String.valueOf(pairs[i + 1]));
		}
		return ContentUris.parseId(resolver.insert(uri, values));
	}

	private String column(long event, String column) {
		try (Cursor c = resolver.query(ContentUris.withAppendedId(Events.CONTENT_URI, event), new String[] { column },
				null, null, null)) {
			c.moveToFirst();
			return c.getString(0);
		}
	}

	/** The live events in start order, then reminders and attendees, one string per row. */
	private List<String> rows() {
		List<String> rows = new ArrayList<String>();
		rows(rows, Events.CONTENT_URI, "deleted=0", "dtstart", EVENT);
		rows(rows, Reminders.CONTENT_URI, null, null, "minutes", "method");
		rows(rows, Attendees.CONTENT_URI, null, null, "attendeeName", "attendeeEmail", "attendeeStatus",
				"attendeeRelationship", "attendeeType");
		return rows;
	}

	private void rows(List<String> rows, Uri uri, String selection, String order, String... columns) {
		try (Cursor c = resolver.query(uri, columns, selection, null, order)) {
			while (c.moveToNext()) {
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < columns.length; i++) {
					// A provider keeps "" where the decoder clears a column, as null means the same.
					sb.append(columns[i]).append('=').append(c.isNull(i) ? "" : c.getString(i)).append(' ');
				}
				rows.add(sb.toString());
			}
		}
	}
}
