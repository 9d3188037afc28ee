/*
 * Exposes the calendar provider's table URIs under nested classes named after the tables,
 * mirroring Calendar's layout for the old provider. Each constant is taken directly from the
 * matching CalendarContract class, so it follows the platform's values.
 */
package zaldero.rpc.calendar2;

import android.net.Uri;
import android.provider.CalendarContract;

/**
 * The URIs of the calendar provider (authority "com.android.calendar"), as CalendarContract
 * names them.
 */
public final class Calendar2 {

	/**
	 * No instances; only the nested constants are used.
	 */
	private Calendar2() {
	}

	public static final class Attendees {
		public static final Uri CONTENT_URI = CalendarContract.Attendees.CONTENT_URI;
	}

	public static final class Calendars {
		public static final Uri CONTENT_URI = CalendarContract.Calendars.CONTENT_URI;
	}

	public static final class Events {
		public static final Uri CONTENT_URI = CalendarContract.Events.CONTENT_URI;
	}

	/**
	 * EventsEntity is read for an event together with the rows that belong to it.
	 */
	public static final class EventsEntity {
		public static final Uri CONTENT_URI = CalendarContract.EventsEntity.CONTENT_URI;
	}

	public static final class ExtendedProperties {
		public static final Uri CONTENT_URI = CalendarContract.ExtendedProperties.CONTENT_URI;
	}

	public static final class Reminders {
		public static final Uri CONTENT_URI = CalendarContract.Reminders.CONTENT_URI;
	}
}
