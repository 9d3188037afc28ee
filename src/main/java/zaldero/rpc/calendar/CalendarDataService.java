package zaldero.rpc.calendar;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import sync.service.SyncConstants;
import sync.service.log.Log;
import sync.service.rpc.ICTType;
import sync.service.rpc.IContentInformation;
import sync.service.rpc.IDataInformation;
import sync.service.rpc.IDataSource;
import sync.service.rpc.IPropertyInformation;

import zaldero.rpc.VDataService;

/**
 * Publishes a device calendar as vCalendar 1.0. Subclasses pick the calendar through getCalendar.
 */
public abstract class CalendarDataService extends VDataService {

    private static final String[] ID_PROJECTION = { "_id", };

    /**
     * Takes one name argument. Only calendars with access_level above 500 match.
     */
    protected static final String CALENDARS_SELECTION = "access_level>500 AND name=?";

    @Override
    protected void fillDataInformation(int itemSet, IDataInformation info) {
        // Without a provider, info is left unfilled. The empty uri then makes VDataService reject
        // it and return null.
        if (hasCalendar()) {

            info.uri = SyncConstants.URI_CALENDAR;
            info.alertTypes = null;
            info.name = 0;
            info.description = 0;

            // One type instance serves both receiving and transmitting.
            final ICTType[] t = new ICTType[] { new ICTType() };
            t[0].ctType = "text/x-vcalendar";
            t[0].ctVersion = "1.0";
            info.receivable = t;
            info.transmittable = t;

            IContentInformation cti = new IContentInformation();
            cti.ctType = t[0];
            cti.supportsFieldLevelModifications = false;
            // Properties that list values accept only those values; for example, TRANSP takes "0"
            // or "1".
            cti.properties = new IPropertyInformation[] { prop("BEGIN", "VCALENDAR", "VEVENT"),
                    prop("END", "VCALENDAR", "VEVENT"), prop("VERSION", "1.0"), prop("SUMMARY"),
                    prop("DESCRIPTION"), prop("DTSTART"), prop("DTEND"),
                    prop("CLASS", "PUBLIC", "PRIVATE", "CONFIDENTIAL"), prop("LOCATION"),
                    prop("STATUS", "CONFIRMED", "CANCELLED", "TENTATIVE"), prop("TRANSP", "0", "1"), prop("RRULE"),
                    prop("RDATE"), prop("EXRULE"), prop("EXDATE"), prop("AALARM"), prop("DALARM"), prop("TZ"),
                    prop("DAYLIGHT"), };
            info.contentInformation = new IContentInformation[] { cti };

        }
    }

    @Override
    protected IDataSource createDataSource(Uri accountUri, int itemSet, ICTType type) {
        IDataSource ds = null;
        if (hasCalendar()) {
            long calendarId = getCalendar(accountUri);
            // -1 means no calendar matched.
            if (calendarId != -1) {
                ds = new CalendarDataSource(this, type, calendarId);
            } else {
                // With an account but no calendar, the account row gets "_enabled" = 0. With a
                // null account, null is simply returned.
                if (accountUri != null) {
                    onNoService();
                    disable(accountUri);
                }
            }
        }
        return ds;
    }

    /**
     * Returns the calendar to synchronize with.
     *
     * @param accountUri
     *            null, or an account Uri.
     * @return the "_id" of the 'selected' calendar, or -1 if there is none.
     */
    protected abstract long getCalendar(Uri accountUri);

    /**
     * True only when the provider reports the type "vnd.android.cursor.dir/event". A missing
     * provider gives a null type.
     */
    protected boolean hasCalendar() {
        boolean has = false;
        String mime = getContentResolver().getType(Calendar.Events.CONTENT_URI);
        if (mime != null && "vnd.android.cursor.dir/event".equals(mime)) {
            // Ok
            has = true;
        } else {
            Log.warn(TAG, "CalendarProvider not installed, could not resolve " + Calendar.Calendars.CONTENT_URI
                    + ", got " + mime + "; expected vnd.android.cursor.dir/event");
        }
        return has;
    }

    /**
     * Returns the Calendars._ID of the first row returned from the query
     * method.
     *
     * @param selection
     *            passed on to the query method
     * @param selectionArgs
     *            passed on to the query method
     * @param sortOrder
     *            passed on to the query method
     * @return non-negative id, or -1 if no rows matched.
     */
    protected long getCalendarId(String selection, String[] selectionArgs, String sortOrder) {
        // Only the first row counts, so sortOrder decides the winner when several calendars match.
        long calendarId = -1;
        ContentResolver resolver = getContentResolver();
        Cursor cursor = resolver.query(Calendar.Calendars.CONTENT_URI, ID_PROJECTION, selection, selectionArgs,
                sortOrder);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    calendarId = cursor.getLong(0);
                }
            } finally {
                cursor.close();
            }
        }
        return calendarId;
    }

    /**
     * Called when there's no matching calendar, but an account Uri is
     * specified. The default implementation does nothing.
     */
    protected void onNoService() {
        // Do Nothing
    }

    protected void disable(Uri accountUri) {
        ContentValues values = new ContentValues();
        values.put("_enabled", 0);
        getContentResolver().update(accountUri, values, null, null);
    }

}
