/*
 * Once its inherited commit succeeds, this calendar data source retags its calendar row with the
 * account derived from the database URI. The update marks the calendar selected and synced and
 * writes the account name and identifier into the name and sync-account columns. This moves an
 * orphan-tagged calendar created by SemcCalendarDataService onto the account, so later lookups
 * find it directly.
 */
package zaldero.rpc.calendar;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.RemoteException;

import sync.service.rpc.ICTType;

public class SemcCalendarDataSource extends CalendarDataSource {

    private long calendarId;
    private Uri databaseUri;

    public SemcCalendarDataSource(final Context context, final ICTType type, final long id,
            final Uri databaseUri) {
        super(context, type, id);
        calendarId = id;
        this.databaseUri = databaseUri;
    }

    @Override
    public boolean commit() throws RemoteException {
        final boolean commit = super.commit();
        // A failed commit leaves the calendar row untouched.
        if (commit) {
            final ContentResolver resolver = getContentResolver();
            // The account is read from the database again at commit time; if that lookup finds
            // nothing, empty strings are written.
            final SemcCalendarIdentifier identifier = new SemcCalendarIdentifier(resolver, databaseUri);

            final ContentValues values = new ContentValues();
            values.put("selected", 1);
            values.put("sync_events", 1);
            values.put("name", identifier.getAccountName());
            values.put("displayName", identifier.getAccountName());
            values.put("_sync_account", identifier.getIdentifier());
            values.put("_sync_account_type", identifier.getIdentifier());
            resolver.update(ContentUris.withAppendedId(Calendar.Calendars.CONTENT_URI, calendarId), values, null,
                    null);
        }

        return commit;
    }
}
