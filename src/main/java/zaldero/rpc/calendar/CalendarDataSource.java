/*
 * Serves the events of one calendar from the platform calendar provider as vCalendar sync items.
 * All event reads, inserts, updates and deletes go through a RowCreator, which by default limits
 * them to rows whose calendar_id matches. Listing builds one producer over cursors of events and
 * reminders, walked by CalendarIItemIterator; single items get their own producer over one event
 * and its reminders, and incoming items go to a VCalendarConsumer. The calendar's time zone is
 * resolved once in the constructor and given to every producer and consumer.
 */
package zaldero.rpc.calendar;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.Time;

import java.util.TimeZone;

import se.melterel.keso.pim.zaldero.VConsumer;
import se.melterel.keso.pim.zaldero.VProducer;

import sync.service.log.Log;
import sync.service.rpc.ICTType;
import sync.service.rpc.IItem;

import zaldero.rpc.BasicDataSource;
import zaldero.rpc.DbgTool;
import zaldero.rpc.IItemIterator;
import zaldero.rpc.RowCreator;

public class CalendarDataSource extends BasicDataSource {

    /**
     * Shared by the full listing and the single-item producer, so both read the same event
     * columns.
     */
    protected static final String[] EVENTS_PROJECTION = { "_id", "calendar_id",
            "title",
            "description", "eventLocation", "dtstart", "dtend",
            "eventTimezone", "duration", "visibility",
            "rrule", // 10
            "rdate", "exrule", "exdate", "lastDate",
            "eventStatus", "transparency", "hasAlarm" };

    /**
     * Used by DefaultCreator to check that an event belongs to its calendar before deleting or
     * updating it.
     */
    private static final String[] ID_PROJECTION = { "_id", };

    protected RowCreator mRowCreator;
    protected final long mCalendarId;
    /**
     * Taken from the calendar's timezone column, else the device's current zone.
     */
    protected final TimeZone mCalendarTimeZone;

    protected static final String[] REMINDERS_PROJECTION = { "event_id", "_id",
                                                            "minutes", "method" };

    public CalendarDataSource(Context context, ICTType ctType, long calendarId) {
        // A negative calendarId is rejected by DefaultCreator with IllegalArgumentException.
        this(context, ctType, new DefaultCreator(calendarId), calendarId);
    }

    public CalendarDataSource(Context context, ICTType ctType, RowCreator rowCreator, long calendarId) {
        super(context, ctType);
        if (rowCreator == null) {
            throw new NullPointerException();
        }
        mRowCreator = rowCreator;
        mCalendarId = calendarId;
        ContentResolver resolver = getContentResolver();
        TimeZone tz = null;
        Cursor cursor = resolver.query(
                ContentUris.withAppendedId(Calendar.Calendars.CONTENT_URI, calendarId),
                new String[] { "timezone" },
                null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    if (!cursor.isNull(0)) {
                        // An unknown zone id gives GMT, not null, so the fallback below only
                        // covers a missing row or a null column.
                        tz = TimeZone.getTimeZone(cursor.getString(0));
                    }
                }
            } finally {
                cursor.close();
            }
        }
        if (tz == null) {
            tz = TimeZone.getTimeZone(Time.getCurrentTimezone());
        }

        mCalendarTimeZone = tz;
    }

    @Override
    protected IItemIterator getIItemIterator(boolean modifiedOnly) {
        ContentResolver resolver = getContentResolver();
        // DefaultCreator sorts events by _id and reminders are sorted by event_id here. That lets
        // the iterator walk both cursors forward together; reminders of other calendars are
        // skipped as it aligns.
        Cursor mainCursor = mRowCreator.queryAll(resolver, EVENTS_PROJECTION);

        Cursor alarmCursor = resolver.query(Calendar.Reminders.CONTENT_URI,
                REMINDERS_PROJECTION, null, null, "event_id");

        VCalendarProducer producer = new VCalendarProducer(mCalendarTimeZone, mainCursor, alarmCursor, false);
        return new CalendarIItemIterator(producer, mainCursor, alarmCursor, mCTType.ctType, "UTF-8");

    }

    @Override
    protected boolean deleteItem(String id) {
        ContentResolver resolver = getContentResolver();
        // Throws NumberFormatException for a non-numeric id. Success means exactly one row
        // removed; DefaultCreator returns 0 for an event outside this calendar.
        int count = mRowCreator.delete(resolver, Long.parseLong(id));
        return count == 1;
    }

    @Override
    protected boolean clearItems() {
        ContentResolver resolver = getContentResolver();
        // The deleted row count is not checked, so this always reports success.
        mRowCreator.deleteAll(resolver);
        return true;
    }

    @Override
    protected VConsumer<String> getConsumer(IItem info) {
        // An empty id targets the events directory, for a new event; otherwise the item's own Uri,
        // e.g. id "42" gives the events Uri with "42" appended.
        Uri uri = TextUtils.isEmpty(info.id)
                ? Calendar.Events.CONTENT_URI
                : Uri.withAppendedPath(Calendar.Events.CONTENT_URI, info.id);
        return new VCalendarConsumer(getContentResolver(), mCalendarTimeZone, uri, mRowCreator);
    }

    @Override
    protected VProducer getProducer(IItem info) {
        ContentResolver resolver;
        VCalendarProducer producer;
        Cursor mainCursor;
        Cursor alarmCursor;
        if (info.id == null) {
            throw new IllegalArgumentException();
        }
        long eventId = Long.parseLong(info.id);
        resolver = getContentResolver();
        // The creator's query carries the calendar selection, so an event of another calendar
        // yields no row and a null producer.
        mainCursor = mRowCreator.query(resolver, EVENTS_PROJECTION, eventId);
        producer = null;
        if (mainCursor.moveToFirst()) {
            try {

                alarmCursor = getContentResolver().query(Calendar.Reminders.CONTENT_URI,
                        REMINDERS_PROJECTION, "event_id=?",
                        new String[] { info.id }, "_id");
                // An event without reminders passes a null reminders cursor instead of an empty
                // one.
                if (!alarmCursor.moveToFirst()) {
                    alarmCursor.close();
                    alarmCursor = null;
                }
                producer = new VCalendarProducer(mCalendarTimeZone, mainCursor, alarmCursor, true);

            } catch (RuntimeException e) {
                Log.warn(TAG, DbgTool.D("Error creating Cursor on " + Calendar.Reminders.CONTENT_URI), e);
                mainCursor.close();
                throw e;
            }
        } else {
            mainCursor.close();
        }
        return producer;
    }

    public static class DefaultCreator implements RowCreator {

        private final long calendarId;
        private final String[] selectionArgs;
        /**
         * Every operation is restricted to this calendar through this selection.
         */
        private static final String SELECTION = "calendar_id=?";

        public DefaultCreator(long calendarId) {
            if (calendarId < 0) {
                throw new IllegalArgumentException();
            }
            this.calendarId = calendarId;
            // Built once for the id and reused by queryAll, query and deleteAll.
            this.selectionArgs = new String[] { String.valueOf(calendarId) };
        }

        @Override
        public int delete(ContentResolver resolver, long id) {
            int count = 0;
            // The event Uri alone would match any calendar; the added selection makes the lookup
            // find it only when it is in this calendar.
            Cursor cursor = resolver.query(ContentUris.withAppendedId(Calendar.Events.CONTENT_URI, id),
                    ID_PROJECTION, SELECTION, new String[] { String.valueOf(calendarId) }, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        count = resolver.delete(ContentUris.withAppendedId(Calendar.Events.CONTENT_URI, id),
                                null, null);
                    }
                } finally {
                    cursor.close();
                }
            }
            return count;
        }

        @Override
        public int deleteAll(ContentResolver resolver) {
            return resolver.delete(Calendar.Events.CONTENT_URI, SELECTION, selectionArgs);
        }

        @Override
        public Uri insert(ContentResolver resolver, ContentValues values) {
            // Stamps the calendar id into the caller's values, so inserted events always land in
            // this calendar.
            values.put("calendar_id", calendarId);
            return resolver.insert(Calendar.Events.CONTENT_URI, values);
        }

        @Override
        public Cursor queryAll(ContentResolver resolver, String[] projection) {
            return resolver.query(Calendar.Events.CONTENT_URI, projection, SELECTION, selectionArgs, "_id");
        }

        @Override
        public Cursor queryDelta(ContentResolver resolver, String[] projection) {
            // No change tracking here: a delta query returns the whole calendar.
            return queryAll(resolver, projection);
        }

        @Override
        public Cursor query(ContentResolver resolver, String[] projection, long id) {
            return resolver
                    .query(ContentUris.withAppendedId(Calendar.Events.CONTENT_URI, id), projection, SELECTION,
                            selectionArgs, null);
        }

        @Override
        public int update(ContentResolver resolver, long id, ContentValues values) {
            int count = 0;
            Cursor cursor = resolver.query(ContentUris.withAppendedId(Calendar.Events.CONTENT_URI, id),
                    ID_PROJECTION, SELECTION, new String[] { String.valueOf(calendarId) }, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        // Overwrites any calendar_id in the incoming values, keeping the event in
                        // this calendar.
                        values.put("calendar_id", calendarId);
                        Uri uri = ContentUris.withAppendedId(Calendar.Events.CONTENT_URI, id);
                        count = resolver.update(uri, values, null, null);
                    }
                } finally {
                    cursor.close();
                }
            }
            return count;
        }

    }

}
