/*
 * Stores calendars, events and their child rows in in-memory SQLite and routes each matched URI to
 * a table or the v_events view, applying the sync flags when events or their children are written.
 */
package stubs.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

/**
 * Stand-in for Android's calendar provider (authority com.android.calendar, CalendarContract), which
 * Robolectric lacks. Only what CalendarContractHandler and CalendarContractSyncAdapter call: calendars
 * (insert, query), events and their entity view event_entities (events with their calendar's account
 * name and type), reminders, attendees and extended properties, each with the columns those classes
 * read or write.
 * <p>
 * Sync rules as on the device: a write with CALLER_IS_SYNCADAPTER (the handler adds the account name
 * and type too) leaves dirty as written and its deletes remove rows (an event with its reminders,
 * attendees and extended properties); any other write sets dirty=1 on the event it touches, and its
 * deletes of events only mark them deleted=1, dirty=1. Nothing expands recurrences into instances.
 */
public class CalendarProvider extends StandInProvider {

	public static CalendarProvider install() {
		return install(CalendarProvider.class, CalendarContract.AUTHORITY);
	}

	private static final int CALENDARS = 1, CALENDAR = 2, EVENTS = 3, EVENT = 4, ENTITIES = 5,
			REMINDERS = 6, REMINDER = 7, ATTENDEES = 8, ATTENDEE = 9, PROPERTIES = 10, PROPERTY = 11;
	private static final String[] TABLES = { null, "calendars", "calendars", "events", "events",
			"events", "reminders", "reminders", "attendees", "attendees", "extendedproperties",
			"extendedproperties" };
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		String a = CalendarContract.AUTHORITY;
		MATCHER.addURI(a, "calendars", CALENDARS);
		MATCHER.addURI(a, "calendars/#", CALENDAR);
		MATCHER.addURI(a, "events", EVENTS);
		MATCHER.addURI(a, "events/#", EVENT);
		MATCHER.addURI(a, "event_entities", ENTITIES);
		MATCHER.addURI(a, "reminders", REMINDERS);
		MATCHER.addURI(a, "reminders/#", REMINDER);
		MATCHER.addURI(a, "attendees", ATTENDEES);
		MATCHER.addURI(a, "attendees/#", ATTENDEE);
		MATCHER.addURI(a, "extendedproperties", PROPERTIES);
		MATCHER.addURI(a, "extendedproperties/#", PROPERTY);
	}

	@Override
	protected String[] schema() {
		StringBuilder syncData = new StringBuilder();
		for (int i = 1; i <= 10; i++) {
			syncData.append(", sync_data").append(i).append(" TEXT");
		}
		return new String[] {
			"CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT,"
					+ " account_type TEXT, name TEXT, calendar_displayName TEXT, calendar_color INTEGER,"
					+ " ownerAccount TEXT, sync_events INTEGER, visible INTEGER, calendar_access_level INTEGER,"
					+ " calendar_timezone TEXT)",
			"CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER NOT NULL,"
					+ " title TEXT, description TEXT, eventLocation TEXT, eventStatus INTEGER,"
					+ " selfAttendeeStatus INTEGER NOT NULL DEFAULT 0, dtstart INTEGER, dtend INTEGER,"
					+ " duration TEXT, eventTimezone TEXT, eventEndTimezone TEXT, eventColor INTEGER,"
					+ " allDay INTEGER NOT NULL DEFAULT 0, hasAlarm INTEGER NOT NULL DEFAULT 0,"
					+ " hasExtendedProperties INTEGER NOT NULL DEFAULT 0, rrule TEXT, rdate TEXT, exrule TEXT,"
					+ " exdate TEXT, original_id INTEGER, original_sync_id TEXT, originalInstanceTime INTEGER,"
					+ " originalAllDay INTEGER, availability INTEGER NOT NULL DEFAULT 0,"
					+ " accessLevel INTEGER NOT NULL DEFAULT 0, lastDate INTEGER,"
					+ " hasAttendeeData INTEGER NOT NULL DEFAULT 0, guestsCanInviteOthers INTEGER NOT NULL DEFAULT 1,"
					+ " guestsCanModify INTEGER NOT NULL DEFAULT 0, guestsCanSeeGuests INTEGER NOT NULL DEFAULT 1,"
					+ " organizer TEXT, _sync_id TEXT" + syncData + ", dirty INTEGER NOT NULL DEFAULT 0,"
					+ " deleted INTEGER NOT NULL DEFAULT 0)",
			"CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER NOT NULL,"
					+ " minutes INTEGER, method INTEGER NOT NULL DEFAULT 0)",
			"CREATE TABLE attendees (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER NOT NULL,"
					+ " attendeeName TEXT, attendeeEmail TEXT, attendeeStatus INTEGER,"
					+ " attendeeRelationship INTEGER, attendeeType INTEGER)",
			"CREATE TABLE extendedproperties (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ " event_id INTEGER NOT NULL, name TEXT, value TEXT)",
			"CREATE VIEW v_events AS SELECT events.*, calendars.account_name AS account_name,"
					+ " calendars.account_type AS account_type FROM events"
					+ " LEFT JOIN calendars ON calendars._id=events.calendar_id",
		};
	}

	/**
	 * This returns null for every URI, whereas the device's calendar provider returns MIME types
	 * for its events, reminders and similar URIs.
	 */
	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		int match = MATCHER.match(uri);
		Where where = new Where(itemId(match, uri), selection, selectionArgs);
		return db.query(view(match), projection, where.sql, where.args, null, null, sortOrder);
	}

	/**
	 * Only calendar_id is required on an event here, whereas the device's provider also rejects an
	 * event without dtstart or eventTimezone.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		boolean sync = flag(uri, CalendarContract.CALLER_IS_SYNCADAPTER);
		int match = MATCHER.match(uri);
		if (match != CALENDARS && match != EVENTS && !isChild(match)) {
			throw new IllegalArgumentException("Not supported by the stand-in: " + uri);
		}
		if (match == EVENTS && !sync) {
			values = new ContentValues(values);
			values.put("dirty", 1);
		} else if (isChild(match) && !sync) {
			markDirty("_id=?", new String[] { values.getAsString("event_id") });
		}
		String table = TABLES[match];
		return ContentUris.withAppendedId(Uri.withAppendedPath(CalendarContract.CONTENT_URI, table),
				db.insertOrThrow(table, null, values));
	}

	/**
	 * Calendar URIs throw IllegalArgumentException here on update and delete, whereas the device's
	 * provider updates and deletes calendars.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		boolean sync = flag(uri, CalendarContract.CALLER_IS_SYNCADAPTER);
		int match = MATCHER.match(uri);
		Where where = new Where(itemId(match, uri), selection, selectionArgs);
		if (match == EVENTS || match == EVENT) {
			if (!sync) {
				values = new ContentValues(values);
				values.put("dirty", 1);
			}
		} else if (!isChild(match)) {
			throw new IllegalArgumentException("Not supported by the stand-in: " + uri);
		} else if (!sync) {
			markDirtyOwners(match, where);
		}
		return db.update(TABLES[match], values, where.in("_id", view(match)), where.args);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		boolean sync = flag(uri, CalendarContract.CALLER_IS_SYNCADAPTER);
		int match = MATCHER.match(uri);
		Where where = new Where(itemId(match, uri), selection, selectionArgs);
		if (match == EVENTS || match == EVENT) {
			String events = where.in("_id", "v_events");
			if (!sync) {
				ContentValues deleted = new ContentValues();
				deleted.put("deleted", 1);
				deleted.put("dirty", 1);
				return db.update("events", deleted, events, where.args);
			}
			for (String child : new String[] { "reminders", "attendees", "extendedproperties" }) {
				db.delete(child, where.in("event_id", "v_events"), where.args);
			}
			return db.delete("events", events, where.args);
		}
		if (!isChild(match)) {
			throw new IllegalArgumentException("Not supported by the stand-in: " + uri);
		}
		if (!sync) {
			markDirtyOwners(match, where);
		}
		return db.delete(TABLES[match], where.in("_id", TABLES[match]), where.args);
	}

	private void markDirty(String where, String[] args) {
		ContentValues dirty = new ContentValues();
		dirty.put("dirty", 1);
		db.update("events", dirty, where, args);
	}

	/** Marks dirty the events that own the reminders, attendees or extended properties selected. */
	private void markDirtyOwners(int match, Where where) {
		markDirty("_id IN (SELECT event_id FROM " + TABLES[match] + " WHERE " + where.sql + ")", where.args);
	}

	private static boolean isChild(int match) {
		return match >= REMINDERS;
	}

	/** The row id of an item URI, or null. */
	private static String itemId(int match, Uri uri) {
		boolean item = match == CALENDAR || match == EVENT || match == REMINDER || match == ATTENDEE
				|| match == PROPERTY;
		return item ? uri.getPathSegments().get(1) : null;
	}

	private static String view(int match) {
		if (match == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Not supported by the stand-in");
		}
		return match == EVENTS || match == EVENT || match == ENTITIES ? "v_events" : TABLES[match];
	}
}
