package zaldero.rpc.calendar;

import android.net.Uri;

/**
 * The URIs of the old calendar provider (authority "calendar"), which Android has not had since
 * 2.2; only the legacy calendar classes use them.
 */
public final class Calendar {

	private static final Uri AUTHORITY_URI = Uri.parse("content://calendar");

	private Calendar() {
	}

	public static final class Calendars {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "calendars");
	}

	public static final class Events {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "events");
	}

	public static final class Reminders {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "reminders");
	}
}
