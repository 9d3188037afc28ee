/*
 * Finds or creates the calendar row that a sync database maps to and hands out a data source bound
 * to it. getCalendar builds the account identifier from the database URI, looks up a local-access
 * calendar whose sync account equals it, falls back to one tagged with the orphan marker, and
 * inserts a new orphan-tagged calendar when neither exists. createDataSource uses that id, or
 * disables the URI when no calendar was found or created. SemcCalendarDataSource later moves the
 * calendar from the orphan marker to the real identifier when it commits.
 */
package zaldero.rpc.calendar;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import sync.service.rpc.ICTType;
import sync.service.rpc.IDataSource;

public class SemcCalendarDataService extends CalendarDataService {
    public static final String orphanedCalIdentifier = "SYNCML-ORPHANED";
    private static final int sCalendarDefaultColor = 0xFF060D5E;
    /**
     * The access level 5000 in this selection must stay equal to sLocalCalendar, which
     * createCalendarId writes, or newly created calendars would not be found again.
     */
    private static final String sCalendarsSelectionBySyncAccount = "access_level=5000 AND _sync_account=?";
    private static final int sLocalCalendar = 5000;

    private static final String[] sCalendarsProjection = new String[] {
        "_id"
    };

    public SemcCalendarDataService() {
    }

    @Override
    protected long getCalendar(final Uri uri) {
        final SemcCalendarIdentifier identifier = new SemcCalendarIdentifier(getContentResolver(), uri);
        long id = -1;
        // The identifier is an empty string, not null, when the database or server row lacks data,
        // so the lookups below still run, with an empty account.
        if ((identifier != null) && (identifier.getIdentifier() != null)) {
            id = getCalendarId(sCalendarsSelectionBySyncAccount, new String[] {
                identifier.getIdentifier()
            });
            // No calendar is bound to this account yet, so an earlier orphan calendar is reused
            // before a new one is inserted.
            if (id == -1) {
                id = getCalendarId(sCalendarsSelectionBySyncAccount, new String[] {
                    orphanedCalIdentifier
                });
                if (id == -1)
                    id = createCalendarId(identifier.getAccountName());
            }
        }
        return id;
    }

    @Override
    protected IDataSource createDataSource(final Uri uri, final int direction, final ICTType type) {
        if (hasCalendar()) {
            final long calendarId = getCalendar(uri);
            if (calendarId != -1) {
                return new SemcCalendarDataSource(this, type, calendarId, uri);
            } else if (uri != null) {
                // Neither a lookup nor an insert produced a calendar, so the URI is disabled and
                // no source is returned.
                disable(uri);
            }
        }
        return null;
    }

    private long createCalendarId(final String accountName) {
        final ContentValues values = new ContentValues();
        values.put("hidden", 0);
        values.put("access_level", sLocalCalendar);
        // Both account columns carry the orphan marker, so later calls find this row through the
        // fallback lookup until a commit retags it.
        values.put("_sync_account", orphanedCalIdentifier);
        values.put("_sync_account_type", orphanedCalIdentifier);
        values.put("color", sCalendarDefaultColor);

        if (!TextUtils.isEmpty(accountName))
            values.put("ownerAccount", accountName);
        else
            values.put("ownerAccount", orphanedCalIdentifier);

        final Uri uri = getContentResolver().insert(Calendar.Calendars.CONTENT_URI, values);
        // A failed insert returns -1, the same value a failed lookup gives, which makes
        // createDataSource disable the URI.
        return ((uri == null) ? -1 : ContentUris.parseId(uri));
    }

    private long getCalendarId(final String selection, final String[] args) {
        final Cursor cursor = getContentResolver().query(Calendar.Calendars.CONTENT_URI, sCalendarsProjection,
                selection, args, null);
        long id = -1;
        try {
            // Only the first matching row is used; if several calendars share the account, the one
            // the provider returns first wins.
            if ((cursor != null) && cursor.moveToFirst())
                id = cursor.getLong(0);
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return id;
    }
}
