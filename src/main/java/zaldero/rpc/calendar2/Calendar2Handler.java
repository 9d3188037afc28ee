/*
 * Keeps one account's events in the Android calendar provider in step with a change-log sync.
 * prepare gives standalone events a sync id and folds exception instances into their parent's
 * EXDATE list. delta or all then stamp rows with an anchor in _sync_local_id and return them
 * through EventsEntityIterator. commit clears the dirty flag and purges deleted rows that carry
 * the same anchor. Incoming items are lists of Row whose first element is the event and the rest
 * its reminders, attendees or extended properties, written by insert or update in one batch;
 * writes use URIs carrying the sync-adapter flag, and the anchor of the last delta or all is kept
 * in mAnchor for commit to check.
 */
package zaldero.rpc.calendar2;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;
import android.text.format.Time;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import se.melterel.keso.pim.zaldero.VCalendarConstants;

import sync.service.log.Log;

/**
 * One instance carries the anchor from delta or all to commit, so the calls of one sync pass
 * belong on the same instance.
 */
public class Calendar2Handler implements CalendarHandler {

    private static final String TAG = "SYNCML/CALENDAR2";

    private final Context mContext;
    /**
     * Color given to calendars made by createCalendar; unless setColor runs first, the int default
     * 0 is used.
     */
    private int mColor;

    /**
     * Full-sync marking: live rows get the anchor, deleted rows the reversed anchor; the _sync_id
     * IS NOT NULL clause leaves out rows prepare has not yet given an id.
     */
    private static final String MARK_ALL_SELECTION            =
            "calendar_id=? AND deleted=0 AND _sync_id IS NOT NULL";

    private static final String MARK_ALL_DELETED_SELECTION    =
            "calendar_id=? AND deleted!=0 AND _sync_id IS NOT NULL";

    /**
     * Read back by all after marking: live rows stamped with the current anchor; arguments are
     * calendar id then anchor.
     */
    private static final String ALL_SELECTION                 =
            "calendar_id=? AND deleted=0 AND _sync_local_id=? AND _sync_id IS NOT NULL";

    /**
     * Delta marking stamps only live rows whose dirty flag is non-zero, while deleted rows are
     * stamped whatever their dirty flag.
     */
    private static final String MARK_DELTA_SELECTION          =
            "calendar_id=? AND deleted=0 AND _sync_dirty!=0 AND _sync_id IS NOT NULL";

    private static final String MARK_DELTA_DELETED_SELECTION  =
            "calendar_id=? AND deleted!=0 AND _sync_id IS NOT NULL";

    /**
     * Returns dirty live rows stamped with the anchor plus deleted rows stamped with the reversed
     * anchor; arguments are calendar id, anchor and reversed anchor, e.g. "1234" and "4321".
     */
    private static final String DELTA_SELECTION               =
            "calendar_id=? AND _sync_id IS NOT NULL AND ("
            + "(_sync_dirty!=0 AND deleted=0 AND _sync_local_id=?) OR "
            + "(deleted!=0 AND _sync_local_id=?))";

    /**
     * commit clears _sync_dirty only on dirty rows stamped with the committed anchor.
     */
    private static final String COMMIT_DIRTY_SELECTION        =
            "calendar_id=? AND _sync_local_id=? AND _sync_dirty!=0 AND _sync_id IS NOT NULL";

    /**
     * Rows stamped with the reversed anchor, which mark gives only to rows with deleted!=0, are
     * removed by commit.
     */
    private static final String COMMIT_DELETED_SELECTION      =
            "calendar_id=? AND _sync_local_id=? AND deleted!=0 AND _sync_id IS NOT NULL";

    /**
     * Matches rows by owning account name and type, in that argument order.
     */
    private static final String ACCOUNT_SELECTION             =
            "_sync_account=? AND _sync_account_type=?";

    private static final String DELETE_SELECTION              =
            "_sync_account=? AND _sync_account_type=?";

    /**
     * Used by get: arguments are account name, type and event _id; deleted rows and rows without a
     * sync id are not returned.
     */
    private static final String GET_SELECTION                 =
            "_sync_account=? AND _sync_account_type=? AND _id=? AND deleted=0 AND _sync_id IS NOT NULL";

    private static final String EVENT_SANITY_SELECTION        =
            "_sync_id IS NOT NULL";

    /**
     * Column positions in PREPARE_EVENTS_PROJECTION; each must match the order of the array below.
     */
    private static final int PREPARE_ID_IDX = 0;
    private static final int PREPARE_SYNC_ID_IDX = 1;
    private static final int PREPARE_ORIGINAL_EVENT_IDX = 2;
    private static final int PREPARE_DTSTART_IDX = 3;
    private static final int PREPARE_EXDATE_IDX = 4;
    private static final int PREPARE_EVENT_TIMEZONE_IDX = 5;
    private static final int PREPARE_TIMEZONE_IDX = 6;
    private static final int PREPARE_DELETED_IDX = 7;
    private static final int PREPARE_STATUS_IDX = 8;
    private static final String[] PREPARE_EVENTS_PROJECTION =
            new String[] { "_id",
                           "_sync_id",
                           "originalEvent",
                           "dtstart",
                           "exdate",
                           "eventTimezone",
                           "timezone",
                           "deleted",
                           "eventStatus" };
    /**
     * Picks the rows prepare must handle: exception rows (originalEvent set) not yet linked
     * through _sync_local_id or flagged deleted=1, and standalone events that carry an EXDATE or
     * lack a sync id; the single argument is the calendar id.
     */
    private static final String PREPARE_EVENTS_SELECTION =
            "((originalEvent IS NOT NULL AND ("
            +     "_sync_local_id IS NULL OR "
            +     "deleted=1)) OR (originalEvent IS NULL AND ("
            +     "exdate IS NOT NULL OR "
            +     "_sync_id IS NULL))) AND "
            +     "calendar_id=?";

    /**
     * Anchor of the last delta or all call; commit refuses any other value.
     */
    private String mAnchor;

    /**
     * A null context is refused at once because every provider call goes through it.
     */
    public Calendar2Handler(Context context) {
        if (context == null) {
            throw new NullPointerException();
        }

        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public int getColor() {
        return mColor;
    }

    public void setColor(int color) {
        this.mColor = color;
    }

    /**
     * Has no effect; each method takes the account as a parameter instead.
     */
    public void setAccount(Account account) {
    }

    /**
     * Prepares the calendar storage for sync. Assigns any missing SyncIDs
     * and merges EXDATE values.
     */
    public void prepare(Account account) {
        // Rows come sorted by dtstart, so a standalone event and its exception rows can arrive in
        // either order; exdateMap copes with both because either kind of row may create a key's
        // entry first.
        ContentResolver cr = getContext().getContentResolver();
        Cursor cursor = cr.query(Calendar2.Events.CONTENT_URI, PREPARE_EVENTS_PROJECTION,
                PREPARE_EVENTS_SELECTION, new String[] { getCalendar(account).getLastPathSegment() },
                "dtstart");
        if (cursor != null) {
            try {
                Log.debug(TAG, "Preparing calendar for account="
                        + account + ", assigning missing _sync_id and merging EXDATE values");

                // Maps a parent's sync id to the EXDATE text written back to it at the end;
                // standalone rows seed it with their stored value, exception rows add or remove
                // their own instance date.
                Map<String, StringBuilder> exdateMap = new HashMap<String, StringBuilder>();
                ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

                // Counts rows that received a sync id or were exception rows; while it is zero, no
                // batch is applied.
                int assignment = 0;
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(PREPARE_ID_IDX);

                    boolean hasExternalOriginal = !cursor.isNull(PREPARE_ORIGINAL_EVENT_IDX);
                    // Exception rows with an eventStatus other than 2, or none, become events with
                    // their own sync id below; the rest are either deleted or linked to their
                    // parent.
                    boolean isException = hasExternalOriginal && (cursor.isNull(PREPARE_STATUS_IDX)
                            || cursor.getInt(PREPARE_STATUS_IDX) != 2);
                    boolean normalEvent = !hasExternalOriginal;

                    // Zone taken from the row's eventTimezone, else its timezone column, else the
                    // device's current zone.
                    TimeZone timezone = timezone(
                            cursor.getString(PREPARE_EVENT_TIMEZONE_IDX),
                            cursor.getString(PREPARE_TIMEZONE_IDX));
                    // Whether Calendar2Util.isUTC accepts the zone sets allDay, which is passed to
                    // asDateTime when the instance date is formatted.
                    boolean allDay = Calendar2Util.isUTC(timezone);
                    if (normalEvent) {
                        String syncId;
                        // A standalone event without _sync_id gets a fresh UUID and is flagged
                        // dirty, so marking can now include it.
                        if (!cursor.isNull(PREPARE_SYNC_ID_IDX)) {
                            syncId = cursor.getString(PREPARE_SYNC_ID_IDX);
                        }
                        else {
                            assignment++;
                            syncId = syncId();
                            ops.add(ContentProviderOperation.newUpdate(
                                    adapter(ContentUris.withAppendedId(
                                            Calendar2.Events.CONTENT_URI, id)))
                                    .withValue("_sync_dirty", 1)
                                    .withValue("_sync_id", syncId)
                                    .build());
                        }

                        // The stored EXDATE seeds the map entry; if an exception row already made
                        // an entry for this sync id, the stored value is merged into it with
                        // Calendar2Util.mergeExdate instead.
                        if (!cursor.isNull(PREPARE_EXDATE_IDX)) {
                            String exdate = cursor.getString(PREPARE_EXDATE_IDX);
                            if (!TextUtils.isEmpty(exdate)) {
                                StringBuilder builder = exdateMap.get(syncId);
                                if (builder == null) {
                                    builder = new StringBuilder(exdate);
                                    exdateMap.put(syncId, builder);
                                }
                                else {
                                    Calendar2Util.mergeExdate(builder, exdate);
                                }
                            }
                        }
                    }
                    else {
                        // Every exception row counts as work, so the EXDATE merges collected here
                        // are applied along with it.
                        assignment++;
                        boolean deleted = !cursor.isNull(PREPARE_DELETED_IDX)
                                && cursor.getInt(PREPARE_DELETED_IDX) != 0;
                        // The exception's own dtstart becomes the date excluded from, or restored
                        // to, its parent's list.
                        long originalDt = cursor.getLong(PREPARE_DTSTART_IDX);
                        // Exception rows key the map by originalEvent, which the final update
                        // matches against the parent's _sync_id.
                        String originalEvent = cursor.getString(PREPARE_ORIGINAL_EVENT_IDX);
                        if (isException) {
                            // The row gets a new sync id and dirty flag so it syncs as an event of
                            // its own.
                            String syncId = syncId();
                            ops.add(ContentProviderOperation.newUpdate(adapter(ContentUris.withAppendedId(
                                    Calendar2.Events.CONTENT_URI, id)))
                                    .withValue("_sync_dirty", 1)
                                    .withValue("_sync_id", syncId)
                                    .build());
                        }
                        else if (deleted) {
                            // A deleted, non-exception row is removed from the provider outright.
                            ops.add(ContentProviderOperation.newDelete(
                                    adapter(ContentUris.withAppendedId(
                                            Calendar2.Events.CONTENT_URI, id))).build());
                        }
                        else {
                            // Otherwise the row is linked to its parent by storing originalEvent
                            // in _sync_local_id and marked clean, so the "_sync_local_id IS NULL"
                            // test no longer selects it.
                            ops.add(ContentProviderOperation.newUpdate(
                                    adapter(ContentUris.withAppendedId(
                                            Calendar2.Events.CONTENT_URI, id)))
                                    .withValue("_sync_local_id", originalEvent)
                                    .withValue("_sync_dirty", 0)
                                    .build());
                        }
                        // The instance date formatted in the row's zone; it is compared textually
                        // against the parent's list.
                        String originalExdate = Calendar2Util.asDateTime(originalDt, timezone, allDay);
                        StringBuilder builder = exdateMap.get(originalEvent);
                        if (builder == null) {
                            builder = new StringBuilder();
                            exdateMap.put(originalEvent, builder);
                        }
                        // Live rows add their date only if absent, deleted rows remove it only if
                        // present. With builder "AAA,BBB", adding "CCC" gives "AAA,BBB,CCC";
                        // deleting "CCC" from that restores "AAA,BBB".
                        int idx = builder.indexOf(originalExdate);
                        if ((idx == -1 && !deleted) || (idx != -1 && deleted)) {
                            if (deleted) {
                                // Remove the date together with one adjacent separator
                                int length = originalExdate.length();
                                // The following comma is preferred; for a last date the preceding
                                // one is taken. For "AAA,BBB" (length 7), removing "AAA" at 0
                                // deletes 0..4 leaving "BBB"; removing "BBB" at 4 shifts to 3 and
                                // deletes 3..7 leaving "AAA"; a lone date goes without a comma.
                                if (builder.length() > idx + length) {
                                    length += 1;
                                }
                                else if (idx > 0) {
                                    idx -= 1;
                                    length += 1;
                                }
                                builder.delete(idx, idx + length);
                            }
                            else {
                                // A comma separates each new date from any earlier one.
                                if (builder.length() > 0) {
                                    builder.append(',');
                                }
                                builder.append(originalExdate);
                            }
                        }
                    }
                }
                // One update per parent, matched by _sync_id; the selection skips rows whose
                // EXDATE already equals the new text, so unchanged parents are not flagged dirty.
                // Parents given a sync id earlier in this batch are matched because the batch runs
                // its operations in order.
                for (Map.Entry<String, StringBuilder> entry : exdateMap.entrySet()) {
                    String value = entry.getValue().toString();
                    String exdateSelection = "(exdate!=? OR exdate IS NULL) AND _sync_id=?";
                    String[] exdateArgs = new String[] { value, entry.getKey() };
                    // An emptied list is stored as NULL, and only rows whose EXDATE is still
                    // non-null are touched.
                    if (TextUtils.isEmpty(value)) {
                        value = null;
                        exdateSelection = "exdate IS NOT NULL AND _sync_id=?";
                        exdateArgs = new String[] { entry.getKey() };
                    }
                    ops.add(ContentProviderOperation.newUpdate(adapter(Calendar2.Events.CONTENT_URI))
                            .withValue("exdate", value)
                            .withValue("_sync_dirty", 1)
                            .withSelection(exdateSelection, exdateArgs)
                            .build());
                }
                // Nothing is written unless at least one row got a sync id or was an exception
                // row.
                if (ops.isEmpty() || assignment == 0) {
                    return;
                }
                // RemoteException and OperationApplicationException are only logged, so prepare
                // returns normally after them and the sync goes on with the data as it stands.
                try {
                    cr.applyBatch("com.android.calendar", ops);
                }
                catch (RemoteException ignore) {
                    Log.warn(TAG, "Event exception updates failed", ignore);
                }
                catch (OperationApplicationException ignore) {
                    Log.warn(TAG, "Event exception updates failed", ignore);
                }
            }
            finally {
                cursor.close();
            }
        }
    }

    /**
     * Deletes the event identified by the given id.
     */
    public int delete(String id, Account account) {
        // The id is appended as a path segment and deleted with the sync-adapter flag; the
        // provider's row count is returned.
        return getContext().getContentResolver().delete(
                adapter(Uri.withAppendedPath(Calendar2.Events.CONTENT_URI, id)), null, null);
    }

    /**
     * Deletes all events for the provided account.
     */
    public int delete(Account account) {
        // Removes every event row whose _sync_account and _sync_account_type match the account,
        // across all of its calendars.
        return getContext().getContentResolver().delete(
                adapter(Calendar2.Events.CONTENT_URI), DELETE_SELECTION,
                new String[] { account.name, account.type });
    }

    /**
     * Gets the event identified by the given id for the provided account.
     */
    public ArrayList<Row> get(String id, Account account) throws RemoteException {
        // Returns the rows of the first matching event, or null when none matches; the finally
        // block closes the iterator and so releases its provider client in every case.
        @SuppressWarnings("resource")
        EntityIterator iterator = new EventsEntityIterator(getContext(),
                Calendar2.EventsEntity.CONTENT_URI,
                GET_SELECTION,
                new String[] { account.name, account.type, id }, null);
        try {
            if (iterator.hasNext()) {
                return iterator.next();
            }
            return null;
        }
        finally {
            iterator.close();
        }
    }

    /**
     * Marks the changed and deleted entries of the calendar with the anchor
     * (deleted ones with the reversed anchor) and returns them.
     */
    public EntityIterator delta(Account account, Uri uri, String anchor) throws RemoteException {
        // Stored first because mark and the returned selection both read mAnchor, and commit
        // checks it later.
        mAnchor = anchor;

        // The calendar id is the last path segment of a calendar URI such as getCalendar builds.
        String calendarId = uri.getLastPathSegment();
        // Marking runs before the query, so the returned iterator selects rows by the stamps just
        // written.
        mark(MARK_DELTA_SELECTION, new String[] { calendarId },
                MARK_DELTA_DELETED_SELECTION, new String[] { calendarId });

        // Ordered by _id; the caller must close the iterator to release its provider client.
        return new EventsEntityIterator(getContext(), Calendar2.EventsEntity.CONTENT_URI,
                DELTA_SELECTION, new String[] { calendarId, mAnchor, reverse(mAnchor) },
                "_id");
    }

    /**
     * Marks all entries of the calendar with the anchor (deleted ones with the
     * reversed anchor) and returns all entries that are not deleted.
     */
    public EntityIterator all(Account account, Uri uri, String anchor) throws RemoteException {
        mAnchor = anchor;

        String calendarId = uri.getLastPathSegment();
        // Unlike delta, every live row with a sync id is stamped, dirty or not, so a following
        // commit clears the dirty flag on all of them.
        mark(MARK_ALL_SELECTION, new String[] {calendarId},
                MARK_ALL_DELETED_SELECTION, new String[] {calendarId});

        // Only live rows are returned; deleted rows still get the reversed anchor, so commit
        // purges them without their being reported.
        return new EventsEntityIterator(getContext(), Calendar2.EventsEntity.CONTENT_URI,
                ALL_SELECTION, new String[] { calendarId, mAnchor },
                "_id");
    }

    /**
     * Clears the dirty flag of the entries marked with the provided anchor and
     * removes the deleted entries marked with the reversed anchor.
     */
    public boolean commit(Account account, Uri uri, String anchor) throws RemoteException {
        // A null anchor, or one other than the last delta or all used, is refused with false
        // before any write.
        if (anchor == null || !anchor.equals(mAnchor)) {
            Log.warn(TAG, "Mismatched anchor, expected " + mAnchor + ", got " + anchor);
            return false;
        }

        String calendarId = uri.getLastPathSegment();
        // Both operations share one batch: clear the dirty flag on rows stamped with the anchor,
        // then delete rows stamped with the reversed anchor.
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>(2);

        ContentValues values = new ContentValues();
        values.put("_sync_dirty", 0);
        ops.add(ContentProviderOperation.newUpdate(adapter(Calendar2.Events.CONTENT_URI))
                .withSelection(COMMIT_DIRTY_SELECTION, new String[] {calendarId, anchor})
                .withValues(values)
                .build());

        ops.add(ContentProviderOperation.newDelete(adapter(Calendar2.Events.CONTENT_URI))
                .withSelection(COMMIT_DELETED_SELECTION, new String[] {calendarId, reverse(anchor)})
                .build());

        try {
            ContentProviderResult[] results = getContext().getContentResolver()
                    .applyBatch("com.android.calendar", ops);
            // The counts are only logged; the return value does not depend on them.
            if (results != null && results.length == 2) {
                Log.debug(TAG, "Change log committed, # dirty = "
                        + results[0].count + ", # deleted = " + results[1].count);
            }
        }
        catch (OperationApplicationException e) {
            // A failed batch reaches the caller as RemoteException.
            Log.warn(TAG, "Error committing change log", e);
            throw new RemoteException();
        }
        return true;
    }

    /**
     * Stores a number of events with associated entities in the given URI.
     */
    public Long insert(ArrayList<Row> rows, Account account, Uri uri)
            throws RemoteException {
        // An empty list inserts nothing and yields null instead of an id.
        if (rows.isEmpty()) {
            return null;
        }

        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>(rows.size());
        Iterator<Row> iterator = rows.iterator();

        // The first row is the event itself; it always gets a fresh sync id, replacing any it
        // carried, and the calendar id parsed from uri.
        Row event = iterator.next();
        String syncId = syncId();
        event.values.put("_sync_id", syncId);
        event.values.put("calendar_id", ContentUris.parseId(uri));

        ops.add(ContentProviderOperation.newInsert(adapter(event.uri))
                .withValues(event.values).build());
        // Each later row is a child whose foreign key column takes the new event id from the first
        // operation's result by back reference, so the whole item is created in one batch.
        while (iterator.hasNext()) {
            final Row entity = iterator.next();
            ops.add(ContentProviderOperation.newInsert(adapter(entity.uri))
                    .withValues(entity.values)
                    .withValueBackReference(entity.foreignKey, 0).build());
        }

        try {
            ContentProviderResult result[] = getContext().getContentResolver()
                    .applyBatch("com.android.calendar", ops);
            // The new event id is parsed from the first result's URI.
            return ContentUris.parseId(result[0].uri);
        }
        catch (OperationApplicationException e) {
            Log.warn(TAG, "Error inserting entity into " + uri, e);
            throw new RemoteException();
        }
    }

    /**
     * Updates an event with associated entities in the given URI.
     */
    public boolean update(String id, ArrayList<Row> rows, Account account, Uri uri)
            throws RemoteException {
        if (rows.isEmpty()) {
            return false;
        }

        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>(rows.size());
        Iterator<Row> iterator = rows.iterator();

        Row event = iterator.next();
        // The event row's URI with id appended targets the existing event; its child rows are
        // replaced wholesale below.
        Uri entityUri = Uri.withAppendedPath(event.uri, id);

        ContentResolver cr = getContext().getContentResolver();

        // The path is chosen by the presence of an rrule key in the values, whatever its value.
        if (event.values.containsKey("rrule")) {
            /*
             * Recurring events are updated without the sync adapter flag,
             * after which the _sync_dirty value is reset as sync adapter.
             */
            ops.add(ContentProviderOperation.newUpdate(entityUri)
                    .withValues(event.values).withExpectedCount(1).build());
            ops.add(ContentProviderOperation.newUpdate(adapter(entityUri))
                    .withValue("_sync_dirty", 0).build());
        }
        else {
            // Expected count 1 makes applyBatch throw when id matches no row, which update reports
            // as false.
            ops.add(ContentProviderOperation.newUpdate(adapter(entityUri))
                    .withValues(event.values).withExpectedCount(1).build());
        }

        // Existing reminders, extended properties and attendees of the event are deleted first,
        // then the incoming child rows are inserted with their foreign key set to id, so the
        // stored children mirror the given list.
        ops.add(ContentProviderOperation.newDelete(adapter(Calendar2.Reminders.CONTENT_URI))
                .withSelection(EventsEntityIterator.WHERE_EVENT_ID, new String[] { id }).build());
        ops.add(ContentProviderOperation.newDelete(adapter(Calendar2.ExtendedProperties.CONTENT_URI))
                .withSelection(EventsEntityIterator.WHERE_EVENT_ID, new String[] { id }).build());
        ops.add(ContentProviderOperation.newDelete(adapter(Calendar2.Attendees.CONTENT_URI))
                .withSelection(EventsEntityIterator.WHERE_EVENT_ID, new String[] { id }).build());

        while (iterator.hasNext()) {
            final Row entity = iterator.next();
            ops.add(ContentProviderOperation.newInsert(adapter(entity.uri))
                    .withValues(entity.values)
                    .withValue(entity.foreignKey, id).build());
        }

        try {
            ContentProviderResult results[] = cr.applyBatch("com.android.calendar", ops);
            // results[0] is the event update; with the expected count set, it is 1 whenever the
            // batch succeeds.
            return results[0].count == 1;
        }
        catch (OperationApplicationException e) {
            // Batch errors are logged and become false; RemoteException from the provider still
            // propagates.
            Log.warn(TAG, "Error updating entity in " + uri + ", id=" + id, e);
        }
        return false;
    }

    /**
     * Returns the URI with the "caller is sync adapter" flag set to true.
     */
    private Uri adapter(Uri uri) {
        // Any existing query string is dropped first, so caller_is_syncadapter=true ends up as the
        // URI's only query parameter.
        return uri.buildUpon().encodedQuery(null).appendQueryParameter(
                "caller_is_syncadapter", "true").build();
    }

    /**
     * Generates a globally unique Sync identifier.
     */
    private String syncId() {
        // A random UUID, so ids from prepare and insert do not depend on provider row ids.
        return UUID.randomUUID().toString();
    }

    /**
     * Get the calendar URI for the provided account, with the calendar ID
     * appended. If multiple calendars are found for the account, only the
     * first found will be used.
     */
    public Uri getCalendar(Account account) {
        // A null account yields null; otherwise the first calendar row for the account name and
        // type is used, or null if none exists.
        if (account == null) {
            return null;
        }
        Cursor cursor = getContext().getContentResolver().query(
                Calendar2.Calendars.CONTENT_URI,
                new String[] { "_id" },
                ACCOUNT_SELECTION,
                new String[] { account.name, account.type }, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return ContentUris.withAppendedId(Calendar2.Calendars.CONTENT_URI, cursor.getLong(0));
                }
            }
            finally {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Returns the timezone of the provided URI.
     */
    public TimeZone getCalendarTimeZone(Uri uri) {
        // Starts from the device's current zone and replaces it with the calendar row's timezone
        // column when that is present and non-null; a null uri keeps the device zone.
        TimeZone timezone = TimeZone.getTimeZone(Time.getCurrentTimezone());
        if (uri != null) {
            Cursor cursor = getContext().getContentResolver().query(uri,
                    new String[] { "timezone" }, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst() && !cursor.isNull(0)) {
                        timezone = TimeZone.getTimeZone(cursor.getString(0));
                    }
                }
                finally {
                    cursor.close();
                }
            }
        }
        return timezone;
    }

    /**
     * Create calendar from provided account.
     *
     * @param account the account to create calendar for
     */
    public Uri createCalendar(Account account) {
        // A null account yields null and creates nothing.
        if (account == null) {
            return null;
        }
        ContentResolver cr = getContext().getContentResolver();

        // All calendars are queried with a null projection only to learn the available columns, so
        // hidden=0 is put only when the provider has that column.
        Cursor cursor = cr.query(Calendar2.Calendars.CONTENT_URI,
                null, null, null, null);

        // The account name serves as display name, sync account and owner; the calendar is flagged
        // for syncing and selected, and gets the device's current zone and the color from
        // setColor.
        ContentValues values = new ContentValues();
        values.put("displayName", account.name);
        values.put("_sync_account", account.name);
        values.put("_sync_account_type", account.type);
        values.put("sync_events", 1);
        values.put("selected", 1);
        values.put("organizerCanRespond", 0);
        values.put("timezone", Time.getCurrentTimezone());
        values.put("access_level", 700);
        values.put("ownerAccount", account.name);
        values.put("color", mColor);

        try {
            if (cursor.getColumnIndex("hidden") >= 0) {
                values.put("hidden", 0);
            }
        }
        finally {
            cursor.close();
        }
        // Inserted without the sync-adapter flag; returns the provider's URI for the new calendar,
        // which getCalendar later finds by account.
        return cr.insert(Calendar2.Calendars.CONTENT_URI, values);
    }

    /**
     * Marks the items matching the selection with the current anchor and the
     * items matching the reverse selection with the reversed anchor, in a
     * single batch.
     */
    private void mark(String selection, String[] selectionArgs,
            String selectionReverse, String[] selectionReverseArgs) throws RemoteException {
        // Both updates go in one batch so the live and deleted stamps are written together: the
        // first writes mAnchor, the second its reverse, into _sync_local_id.
        ContentResolver cr = getContext().getContentResolver();
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>(2);
        ops.add(ContentProviderOperation.newUpdate(adapter(Calendar2.Events.CONTENT_URI))
                .withSelection(selection, selectionArgs)
                .withValue("_sync_local_id", mAnchor)
                .build());
        ops.add(ContentProviderOperation.newUpdate(adapter(Calendar2.Events.CONTENT_URI))
                .withSelection(selectionReverse, selectionReverseArgs)
                .withValue("_sync_local_id", reverse(mAnchor))
                .build());
        try {
            ContentProviderResult[] results = cr.applyBatch("com.android.calendar", ops);
            // The counts are only logged.
            if (results != null && results.length == 2) {
                Log.debug(TAG, "Change-log marked, dirty = " + results[0].count
                        + " rows, deleted = " + results[1].count + " rows");
            }
        }
        catch (OperationApplicationException e) {
            // Failure reaches callers as RemoteException, which delta and all pass on.
            Log.warn(TAG, "Error applying batch", e);
            throw new RemoteException();
        }
    }

    /**
     * Reverses the provided anchor.
     */
    private String reverse(String anchor) {
        // Reverses the anchor character by character, e.g. "1234" becomes "4321", and keeps null
        // as null; stamping deleted rows with it lets one column tell them from live rows.
        return anchor == null ? null : new StringBuffer(anchor).reverse().toString();
    }

    /**
     * Prefers the event's own zone, then the calendar's, then the device's current zone, with
     * Calendar2Util.UTC as last resort; empty strings count as absent.
     */
    private TimeZone timezone(String eventTimezone, String calendarTimezone) {
        TimeZone timeZone = null;
        if (!TextUtils.isEmpty(eventTimezone)) {
            timeZone = TimeZone.getTimeZone(eventTimezone);
        }
        else if (!TextUtils.isEmpty(calendarTimezone)) {
            timeZone = TimeZone.getTimeZone(calendarTimezone);
        }
        if (timeZone == null) {
            timeZone = TimeZone.getTimeZone(Time.getCurrentTimezone());
        }
        if (timeZone == null) {
            timeZone = Calendar2Util.UTC;
        }
        return timeZone;
    }

    /**
     * Only VCalendarConstants.MIME_TYPE_OBJ gets a VCalendar2Encoder; any other type, null
     * included, gets CalendarEncoder.NO_ENCODER.
     */
    public CalendarEncoder getEncoder(String mime, TimeZone timezone) {
        CalendarEncoder enc = CalendarEncoder.NO_ENCODER;
        if (VCalendarConstants.MIME_TYPE_OBJ.equals(mime)) {
            enc = new VCalendar2Encoder(timezone);
        }
        return enc;
    }

    /**
     * Same choice as getEncoder: only MIME_TYPE_OBJ gets a VCalendar2Decoder, anything else
     * CalendarDecoder.NO_DECODER.
     */
    public CalendarDecoder getDecoder(String mime, TimeZone timezone) {
        CalendarDecoder dec = CalendarDecoder.NO_DECODER;
        if (VCalendarConstants.MIME_TYPE_OBJ.equals(mime)) {
            dec = new VCalendar2Decoder(timezone);
        }
        return dec;
    }

    /**
     * Specific iterator for <code>EventsEntity</code>. Makes it possible to filter the
     * resulting entity model (rows) and is also able to apply multiple selection arguments.
     */
    static class EventsEntityIterator extends CalendarHandler.AbstractEntityIterator {

        /**
         * Projections for the child tables queried per event in next; the index constants below
         * follow their order.
         */
        private static final String[] REMINDERS_PROJECTION =
                new String[] { "_id",
                               "minutes",
                               "method" };

        private static final String[] ATTENDEES_PROJECTION =
                new String[] { "_id",
                               "attendeeName",
                               "attendeeEmail",
                               "attendeeRelationship",
                               "attendeeType",
                               "attendeeStatus" };

        private static final String[] EXTENDED_PROJECTION =
                new String[] { "_id",
                               "name",
                               "value" };

        private static final int REMINDERS_ID_IDX = 0;
        private static final int REMINDERS_MINUTES_IDX = 1;
        private static final int REMINDERS_METHOD_IDX = 2;

        private static final int ATTENDEES_ID_IDX = 0;
        private static final int ATTENDEES_ATTENDEE_NAME_IDX = 1;
        private static final int ATTENDEES_ATTENDEE_EMAIL_IDX = 2;
        private static final int ATTENDEES_ATTENDEE_RELATIONSHIP_IDX = 3;
        private static final int ATTENDEES_ATTENDEE_TYPE_IDX = 4;
        private static final int ATTENDEES_ATTENDEE_STATUS_IDX = 5;

        private static final int EXTENDED_ID = 0;
        private static final int EXTENDED_NAME = 1;
        private static final int EXTENDED_VALUE = 2;

        /**
         * Selection for the child rows of one event; update also uses it to delete those children.
         */
        private static final String WHERE_EVENT_ID =
                "event_id=?";

        private final Uri mUri;
        /**
         * Cursor over the events, kept on the row the next call to next returns.
         */
        private final Cursor mCursor;
        /**
         * Acquired in the constructor and released by close, or at once if construction fails.
         */
        private final ContentProviderClient mClient;
        /**
         * Set by close so repeated closes release only once and hasNext answers false.
         */
        private boolean mClosed;

        /**
         * Each flag enables one child query in next; the constructor sets all three to true.
         */
        private boolean mGatherReminders;
        private boolean mGatherAttendees;
        private boolean mGatherExtendedProperties;

        /**
         * Column positions resolved once from the event cursor; columns looked up with
         * getColumnIndex get -1 when the provider lacks them, while _id, dtstart, dtend and
         * duration throw instead.
         */
        final int ID_IDX;
        final int CALENDAR_ID_IDX;
        final int HTML_URI_IDX;
        final int TITLE_IDX;
        final int DESCRIPTION_IDX;
        final int EVENT_LOCATION_IDX;
        final int STATUS_IDX;
        final int SELF_ATTENDEE_STATUS_IDX;
        final int COMMENTS_URI_IDX;
        final int DTSTART_IDX;
        final int DTEND_IDX;
        final int DURATION_IDX;
        final int EVENT_TIMEZONE_IDX;
        final int ALL_DAY_IDX;
        final int VISIBILITY_IDX;
        final int TRANSPARENCY_IDX;
        final int HAS_ALARM_IDX;
        final int HAS_EXTENDED_PROPERTIES_IDX;
        final int RRULE_IDX;
        final int RDATE_IDX;
        final int EXRULE_IDX;
        final int EXDATE_IDX;
        final int ORIGINAL_EVENT_IDX;
        final int ORIGINAL_INSTANCE_TIME_IDX;
        final int ORIGINAL_ALL_DAY_IDX;
        final int LAST_DATE_IDX;
        final int HAS_ATTENDEE_DATA_IDX;
        final int GUESTS_CAN_INVITE_OTHERS_IDX;
        final int GUESTS_CAN_MODIFY_IDX;
        final int GUESTS_CAN_SEE_GUESTS_IDX;
        final int ORGANIZER_IDX;
        final int _SYNC_ID_IDX;
        final int _SYNC_DATA_IDX;
        final int _SYNC_DIRTY_IDX;
        final int _SYNC_VERSION_IDX;
        final int DELETED_IDX;
        final int URL_IDX;

        public EventsEntityIterator(Context context, Uri uri, String selection,
                String[] selectionArgs, String orderBy) throws RemoteException {
            mUri = uri;
            mClosed = false;
            // The client acquired here is released by close, so every iterator must be
            // closed. If construction fails, the client and cursor are released at once.
            mClient = context.getContentResolver().acquireContentProviderClient("com.android.calendar");

            Cursor cursor = null;
            // Turns true only after every index is set; if anything throws first, the finally
            // block closes the cursor and releases the client.
            boolean constructed = false;
            try {
                cursor = mClient.query(mUri, null, selection, selectionArgs, orderBy);
                mCursor = cursor;

                mGatherReminders = true;
                mGatherAttendees = true;
                mGatherExtendedProperties = true;

                // A null cursor becomes SQLiteException so the cleanup in the finally block runs.
                if (mCursor == null) {
                    throw new SQLiteException("Unable to query " + uri);
                }

                /* Initialize the cursor and look up the column indexes */
                mCursor.moveToFirst();
                // moveToFirst above puts the cursor on the first row; with no rows it lies after
                // the last, so hasNext is false at once.
                ID_IDX = mCursor.getColumnIndexOrThrow("_id");
                CALENDAR_ID_IDX = mCursor.getColumnIndex("calendar_id");
                HTML_URI_IDX = mCursor.getColumnIndex("htmlUri");
                TITLE_IDX = mCursor.getColumnIndex("title");
                DESCRIPTION_IDX = mCursor.getColumnIndex("description");
                EVENT_LOCATION_IDX = mCursor.getColumnIndex("eventLocation");
                STATUS_IDX = mCursor.getColumnIndex("eventStatus");
                SELF_ATTENDEE_STATUS_IDX = mCursor.getColumnIndex("selfAttendeeStatus");
                COMMENTS_URI_IDX = mCursor.getColumnIndex("commentsUri");
                DTSTART_IDX = mCursor.getColumnIndexOrThrow("dtstart");
                DTEND_IDX = mCursor.getColumnIndexOrThrow("dtend");
                DURATION_IDX = mCursor.getColumnIndexOrThrow("duration");
                EVENT_TIMEZONE_IDX = mCursor.getColumnIndex("eventTimezone");
                ALL_DAY_IDX = mCursor.getColumnIndex("allDay");
                VISIBILITY_IDX = mCursor.getColumnIndex("visibility");
                TRANSPARENCY_IDX = mCursor.getColumnIndex("transparency");
                HAS_ALARM_IDX = mCursor.getColumnIndex("hasAlarm");
                HAS_EXTENDED_PROPERTIES_IDX = mCursor.getColumnIndex("hasExtendedProperties");
                RRULE_IDX = mCursor.getColumnIndex("rrule");
                RDATE_IDX = mCursor.getColumnIndex("rdate");
                EXRULE_IDX = mCursor.getColumnIndex("exrule");
                EXDATE_IDX = mCursor.getColumnIndex("exdate");
                ORIGINAL_EVENT_IDX = mCursor.getColumnIndex("originalEvent");
                ORIGINAL_INSTANCE_TIME_IDX = mCursor.getColumnIndex("originalInstanceTime");
                ORIGINAL_ALL_DAY_IDX = mCursor.getColumnIndex("originalAllDay");
                LAST_DATE_IDX = mCursor.getColumnIndex("lastDate");
                HAS_ATTENDEE_DATA_IDX = mCursor.getColumnIndex("hasAttendeeData");
                GUESTS_CAN_INVITE_OTHERS_IDX = mCursor.getColumnIndex("guestsCanInviteOthers");
                GUESTS_CAN_MODIFY_IDX = mCursor.getColumnIndex("guestsCanModify");
                GUESTS_CAN_SEE_GUESTS_IDX = mCursor.getColumnIndex("guestsCanSeeGuests");
                ORGANIZER_IDX = mCursor.getColumnIndex("organizer");
                _SYNC_ID_IDX = mCursor.getColumnIndex("_sync_id");
                _SYNC_DATA_IDX = mCursor.getColumnIndex("_sync_local_id");
                _SYNC_DIRTY_IDX = mCursor.getColumnIndex("_sync_dirty");
                _SYNC_VERSION_IDX = mCursor.getColumnIndex("_sync_version");
                DELETED_IDX = mCursor.getColumnIndex("deleted");
                URL_IDX = mCursor.getColumnIndex("url");
                constructed = true;
            }
            finally {
                if (!constructed) {
                    try {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                    finally {
                        if (mClient != null) {
                            mClient.release();
                        }
                    }
                }
            }
        }

        @Override
        public void close() {
            // Closes the cursor, then releases the client even if closing fails.
            if (!mClosed) {
                try {
                    mCursor.close();
                }
                finally {
                    mClient.release();
                }
            }
            mClosed = true;
        }

        @Override
        public boolean hasNext() {
            // True while the iterator is open and the cursor has not passed its last row.
            return mClosed ? false : !mCursor.isAfterLast();
        }

        @Override
        public ArrayList<Row> next() throws RemoteException {
            // Calling next on a closed or exhausted iterator throws RemoteException.
            if (mClosed || !hasNext()) {
                throw new RemoteException();
            }

            // Read before the cursor advances; it keys the child queries and fills each child's
            // event_id.
            final long eventId = mCursor.getLong(ID_IDX);
            final String[] selection = new String[] { String.valueOf(eventId) };

            ContentValues values = new ContentValues();
            boolean deleted = copyEvent(values, eventId) != 0;

            final ArrayList<Row> elements = new ArrayList<Row>(1);
            // The event row comes first with the events URI and no foreign key, followed by
            // children whose foreign key is event_id, the layout insert and update expect.
            elements.add(new Row(mUri, values, null));

            // Advanced before the child queries, which use their own cursors, so the next call
            // reads the following event.
            mCursor.moveToNext();

            /*
             * Related entities of deleted events are not gathered.
             */
            if (!deleted) {
                if (mGatherReminders) {
                    final Cursor reminders = mClient.query(
                            Calendar2.Reminders.CONTENT_URI, REMINDERS_PROJECTION, WHERE_EVENT_ID, selection, null);
                    if (reminders != null) {
                        try {
                            while (reminders.moveToNext()) {
                                final ContentValues value = new ContentValues();
                                // Reminder _id, minutes and method are copied with their column
                                // types; event_id is added as the row's foreign key.
                                copyLong(reminders, value, "_id", REMINDERS_ID_IDX);
                                copyInt(reminders, value, "minutes", REMINDERS_MINUTES_IDX);
                                copyInt(reminders, value, "method", REMINDERS_METHOD_IDX);
                                value.put("event_id", eventId);
                                elements.add(new Row(Calendar2.Reminders.CONTENT_URI, value, "event_id"));
                            }
                        }
                        finally {
                            reminders.close();
                        }
                    }
                }

                if (mGatherAttendees) {
                    final Cursor attendees = mClient.query(
                            Calendar2.Attendees.CONTENT_URI, ATTENDEES_PROJECTION, WHERE_EVENT_ID, selection, null);
                    if (attendees != null) {
                        try {
                            while (attendees.moveToNext()) {
                                final ContentValues value = new ContentValues();
                                // Attendee _id is read straight with getLong; the other columns go
                                // through the copy helpers.
                                value.put("_id", attendees.getLong(ATTENDEES_ID_IDX));
                                copyString(attendees, value, "attendeeName", ATTENDEES_ATTENDEE_NAME_IDX);
                                copyString(attendees, value, "attendeeEmail", ATTENDEES_ATTENDEE_EMAIL_IDX);
                                copyInt(attendees, value, "attendeeRelationship", ATTENDEES_ATTENDEE_RELATIONSHIP_IDX);
                                copyInt(attendees, value, "attendeeType", ATTENDEES_ATTENDEE_TYPE_IDX);
                                copyInt(attendees, value, "attendeeStatus", ATTENDEES_ATTENDEE_STATUS_IDX);
                                value.put("event_id", eventId);
                                elements.add(new Row(Calendar2.Attendees.CONTENT_URI, value, "event_id"));
                            }
                        }
                        finally {
                            attendees.close();
                        }
                    }
                }

                if (mGatherExtendedProperties) {
                    final Cursor properties = mClient.query(
                            Calendar2.ExtendedProperties.CONTENT_URI, EXTENDED_PROJECTION, WHERE_EVENT_ID, selection, null);
                    if (properties != null) {
                        try {
                            while (properties.moveToNext()) {
                                final ContentValues value = new ContentValues();
                                // Extended property rows keep their _id, name and value, linked by
                                // event_id like the other children.
                                value.put("_id", properties.getLong(EXTENDED_ID));
                                copyString(properties, value, "name", EXTENDED_NAME);
                                copyString(properties, value, "value", EXTENDED_VALUE);
                                value.put("event_id", eventId);
                                elements.add(new Row(Calendar2.ExtendedProperties.CONTENT_URI, value, "event_id"));
                            }
                        }
                        finally {
                            properties.close();
                        }
                    }
                }
            }
            return elements;
        }

        /**
         * Fills the given event row with cursor data and returns the "DELETED"
         * flag.
         */
        int copyEvent(ContentValues values, long eventId) {
            // Copies each event column under its provider name with the helper for its type, and
            // returns the deleted column.
            values.put("_id", eventId);
            copyInt(mCursor, values, "calendar_id", CALENDAR_ID_IDX);
            copyString(mCursor, values, "htmlUri", HTML_URI_IDX);
            copyString(mCursor, values, "title", TITLE_IDX);
            copyString(mCursor, values, "description", DESCRIPTION_IDX);
            copyString(mCursor, values, "eventLocation", EVENT_LOCATION_IDX);
            copyInt(mCursor, values, "eventStatus", STATUS_IDX);
            copyInt(mCursor, values, "selfAttendeeStatus", SELF_ATTENDEE_STATUS_IDX);
            copyString(mCursor, values, "commentsUri", COMMENTS_URI_IDX);
            copyLong(mCursor, values, "dtstart", DTSTART_IDX);
            copyLong(mCursor, values, "dtend", DTEND_IDX);
            copyString(mCursor, values, "duration", DURATION_IDX);
            copyString(mCursor, values, "eventTimezone", EVENT_TIMEZONE_IDX);
            copyString(mCursor, values, "allDay", ALL_DAY_IDX);
            copyInt(mCursor, values, "visibility", VISIBILITY_IDX);
            copyInt(mCursor, values, "transparency", TRANSPARENCY_IDX);
            copyString(mCursor, values, "hasAlarm", HAS_ALARM_IDX);
            copyString(mCursor, values, "hasExtendedProperties", HAS_EXTENDED_PROPERTIES_IDX);
            copyString(mCursor, values, "rrule", RRULE_IDX);
            copyString(mCursor, values, "rdate", RDATE_IDX);
            copyString(mCursor, values, "exrule", EXRULE_IDX);
            copyString(mCursor, values, "exdate", EXDATE_IDX);
            copyString(mCursor, values, "originalEvent", ORIGINAL_EVENT_IDX);
            copyLong(mCursor, values, "originalInstanceTime", ORIGINAL_INSTANCE_TIME_IDX);
            copyInt(mCursor, values, "originalAllDay", ORIGINAL_ALL_DAY_IDX);
            copyLong(mCursor, values, "lastDate", LAST_DATE_IDX);
            copyInt(mCursor, values, "hasAttendeeData", HAS_ATTENDEE_DATA_IDX);
            copyInt(mCursor, values, "guestsCanInviteOthers", GUESTS_CAN_INVITE_OTHERS_IDX);
            copyInt(mCursor, values, "guestsCanModify", GUESTS_CAN_MODIFY_IDX);
            copyInt(mCursor, values, "guestsCanSeeGuests", GUESTS_CAN_SEE_GUESTS_IDX);
            copyString(mCursor, values, "organizer", ORGANIZER_IDX);
            copyString(mCursor, values, "_sync_id", _SYNC_ID_IDX);
            copyString(mCursor, values, "_sync_local_id", _SYNC_DATA_IDX);
            copyLong(mCursor, values, "_sync_dirty", _SYNC_DIRTY_IDX);
            copyString(mCursor, values, "_sync_version", _SYNC_VERSION_IDX);
            copyInt(mCursor, values, "deleted", DELETED_IDX);
            copyString(mCursor, values, "url", URL_IDX);

            // A null deleted value counts as not deleted, so children are gathered for that row.
            return mCursor.isNull(DELETED_IDX) ? 0 : mCursor.getInt(DELETED_IDX);
        }
    }

}
