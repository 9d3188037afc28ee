/*
 * Turns one parsed vCalendar 1.0 event into a calendar event row plus its reminders. open resets
 * all per-item state; node then handles each property, putting text fields straight into
 * mEventValues and holding dates, recurrence parts, the zone and alarm triggers as raw strings.
 * close resolves the zone, converts start and end to epoch millis and translates the recurrence
 * rules. results writes the row through the RowCreator, inserting when the target URI has no
 * numeric id and updating otherwise, then replaces the event's reminders. The calls must run in
 * the order open, node for each property, close, results, since each step reads state set by the
 * one before.
 */
package zaldero.rpc.calendar;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.Time;

import java.io.IOException;
import java.util.ArrayList;
import java.util.TimeZone;

import se.melterel.keso.pim.zaldero.V21Consumer;
import se.melterel.keso.pim.zaldero.VCalendarConstants;
import se.melterel.keso.pim.zaldero.VException;
import se.melterel.keso.pim.zaldero.VNode;
import se.melterel.keso.pim.zaldero.VParser;
import se.melterel.keso.pim.zaldero.VValue;
import se.melterel.keso.util.Duration;

import sync.service.log.Log;

import zaldero.rpc.DbgTool;
import zaldero.rpc.RecurrenceUtil;
import zaldero.rpc.RowCreator;

@SuppressWarnings({
        "javadoc", "deprecation"
})
public class VCalendarConsumer extends V21Consumer<String> {
    protected final String TAG = getClass().getSimpleName();
    private ContentResolver mContentResolver;
    // Selects reminder rows by event id; results deletes them before inserting the new set.
    private static final String ALARMS_SELECTION = "event_id=?";
    // Raw alarm trigger values, turned into reminders only in results, once dtstart and the zone
    // are known.
    private final ArrayList<String> mAlarms;
    // Zone used when the item has no TZ value or one that does not resolve.
    private final TimeZone mCalendarTimeZone;
    private ContentValues mEventValues;
    // Set in close; asAlarm, asRule, getTimeZone and results read it, so they depend on close
    // having run for the current item.
    private TimeZone mTimeZone;
    private RowCreator mRowCreator;
    // Set once an opening value of VCALENDAR or VEVENT arrives; node throws while it is still
    // false.
    private boolean vCalOpened;
    // Dates, zone and recurrence parts stay raw until close, because parsing them needs the zone,
    // which may arrive after them.
    private String mDTSTART;
    private String mDTEND;
    private String mTZ;
    private String mRRULE;
    private String mEXRULE;
    private String mRDATE;
    private String mEXDATE;
    // Target event URI; a numeric last segment means update, anything else means insert.
    private Uri uri;

    public VCalendarConsumer(final ContentResolver cr, final TimeZone defaultTimeZone, final Uri uri, final RowCreator rowCreator) {
        super();

        mContentResolver = cr;
        mCalendarTimeZone = defaultTimeZone;
        this.uri = uri;
        mRowCreator = rowCreator;

        mEventValues = new ContentValues();
        vCalOpened = false;
        mAlarms = new ArrayList<String>(1);
    }

    @Override
	public void open(final VParser parser) throws VException {
        // Every per-item field is reset, so one consumer can handle several items in turn.
        mAlarms.clear();

        mEventValues.clear();
        // Defaults give each column a value even when the item omits the property; close
        // overwrites the zone and both times.
        mEventValues.put("eventTimezone", Time.getCurrentTimezone());
        mEventValues.put("title", (String)null);
        mEventValues.put("allDay", 0);
        mEventValues.put("dtstart", 0L);
        mEventValues.put("dtend", 0L);
        mEventValues.put("description", (String)null);
        mEventValues.put("eventLocation", (String)null);
        mEventValues.put("transparency", 0);
        mEventValues.put("visibility", 0);

        vCalOpened = false;

        mEXDATE = null;
        mEXRULE = null;
        mRDATE = null;
        mRRULE = null;
        mDTEND = null;
        mDTSTART = null;
        mTZ = null;

        mEventValues.put("eventStatus", 0);
    }

    @Override
    public void node(final VNode node) throws VException {
        final VValue value = node.getValue();
        switch (VCalendarConstants.property(node.getName())) {
            // alarm properties
            case 15:
            case 16:
            case 17:
                // Only the first component of each alarm value is kept as its trigger; a null or
                // empty value adds nothing.
                try {
                    if (value != null) {
                        final String[] values = value.decodeArray();
                        if ((values != null) && (values.length > 0)) {
                            mAlarms.add(values[0]);
                        }
                    }
                } catch (IOException x) {
                    // Each read failure is logged and rethrown as a VException carrying the
                    // property name, which aborts the item.
                    Log.warn(TAG, DbgTool.D("Error reading value from " + node.getName()), x);
                    throw new VException(node.getName(), x);
                }
                break;

            case 0:
            case 5:
            {
                try {
                    final String name = asString(value);
                    // Either VCALENDAR or VEVENT opens the item, so an event without an outer
                    // calendar wrapper is accepted; other values leave the flag unchanged.
                    if ("VCALENDAR".equals(name) || "VEVENT".equals(name))
                        vCalOpened = true;
                } catch (IOException x) {
                    Log.warn(TAG, DbgTool.D("Error reading value from " + node.getName()), x);
                    throw new VException(node.getName(), x);
                }
            }
            break;

            case 1:
            {
                try {
                    mEventValues.put("visibility", asVisibility(asString(value)));
                } catch (IOException x) {
                    Log.warn(TAG, DbgTool.D("Error reading value from " + node.getName()), x);
                    throw new VException(node.getName(), x);
                }
            }
            break;

            case 3:
            {
                try {
                    mDTEND = asString(value);
                } catch (IOException x) {
                    Log.warn(TAG, DbgTool.D("Error reading value from " + node.getName()), x);
                    throw new VException(node.getName(), x);
                }
            }
            break;

            case 4:
            {
                try {
                    mDTSTART = asString(value);
                } catch (IOException x) {
                    Log.warn(TAG, DbgTool.D("Error reading value from " + node.getName()), x);
                    throw new VException(node.getName(), x);
                }
            }
            break;

            case 14:
            {
                try {
                    final String version = asString(value);
                    // Anything but exactly 1.0, including a missing value, rejects the item.
                    if (!"1.0".equals(version))
                        throw new VException("Expected VERSION:1.0, got" + version);
                } catch (IOException x) {
                    Log.warn(TAG, DbgTool.D("Error reading value from " + node.getName()), x);
                    throw new VException(node.getName(), x);
                }
            }
            break;

            case 2:
            {
                try {
                    mEventValues.put("description", asString(value));
                } catch (IOException x) {
                    Log.warn(TAG, DbgTool.D("Error reading value from " + node.getName()), x);
                    throw new VException(node.getName(), x);
                }
            }
            break;

            case 6:
            {
                try {
                    mEXDATE = asString(value);
                } catch (IOException x) {
                    Log.warn(TAG, DbgTool.D("Error reading value from " + node.getName()), x);
                    throw new VException(node.getName(), x);
                }
            }
            break;

            case 7:
            {
                try {
                    mEXRULE = asString(value);
                } catch (IOException x) {
                    Log.warn(TAG, DbgTool.D("Error reading value from " + node.getName()), x);
                    throw new VException(node.getName(), x);
                }
            }
            break;

            case 8:
            {
                try {
                    mEventValues.put("eventLocation", asString(value));
                } catch (IOException x) {
                    Log.warn(TAG, DbgTool.D("Error reading value from " + node.getName()), x);
                    throw new VException(node.getName(), x);
                }
            }
            break;

            case 9:
            {
                try {
                    mRDATE = asString(value);
                } catch (IOException x) {
                    Log.warn(TAG, DbgTool.D("Error reading value from " + node.getName()), x);
                    throw new VException(node.getName(), x);
                }
            }
            break;

            case 10:
            {
                try {
                    mRRULE = asString(value);
                } catch (IOException x) {
                    Log.warn(TAG, DbgTool.D("Error reading value from " + node.getName()), x);
                    throw new VException(node.getName(), x);
                }
            }
            break;

            case 11:
            {
                try {
                    mEventValues.put("eventStatus", asStatus(asString(value)));
                } catch (IOException x) {
                    Log.warn(TAG, DbgTool.D("Error reading value from " + node.getName()), x);
                    throw new VException(node.getName(), x);
                }
            }
            break;

            case 12:
            {
                try {
                    mEventValues.put("title", asString(value));
                } catch (IOException x) {
                    Log.warn(TAG, DbgTool.D("Error reading value from " + node.getName()), x);
                    throw new VException(node.getName(), x);
                }
            }
            break;

            case 13:
            {
                try {
                    mEventValues.put("transparency", asTransparency(asString(value)));
                } catch (IOException x) {
                    Log.warn(TAG, DbgTool.D("Error reading value from " + node.getName()), x);
                    throw new VException(node.getName(), x);
                }
            }
            break;

            case 18:
            {
                try {
                    mTZ = asString(value);
                } catch (IOException x) {
                    Log.warn(TAG, DbgTool.D("Error reading value from " + node.getName()), x);
                    throw new VException(node.getName(), x);
                }
            }
            break;

            default:
                break;
        }

        // This check runs after every property, so any property handled before the opening value
        // makes the item fail, even though its value was already stored.
        if (!vCalOpened) {
            throw new VException("Malformed vCalendar item, no Begin found!");
        }
    }

    @Override
    public void close(final VParser parser) throws VException {
        // At least one of start and end is required; a missing one is copied from the other, which
        // gives a zero-length event.
        if (TextUtils.isEmpty(mDTEND) && TextUtils.isEmpty(mDTSTART)) {
            throw new VException("Expected DTSTART or DTEND");
        }

        if (TextUtils.isEmpty(mDTEND)) {
            mDTEND = mDTSTART;
        }

        if (TextUtils.isEmpty(mDTSTART)) {
            mDTSTART = mDTEND;
        }

        // The zone must be known before parsing, since dates without a trailing Z are read in it.
        mTimeZone = getTZ(mTZ);

        java.util.Calendar dtStart = LegacyCalendarUtil.asDateTime(mDTSTART, mTimeZone);
        java.util.Calendar dtEnd = LegacyCalendarUtil.asDateTime(mDTEND, mTimeZone);

        // If only one date parses, the other takes the same instant; only when both fail is the
        // item rejected.
        if ((dtStart == null) || (dtEnd == null)) {
            if ((dtStart == null) && (dtEnd == null)) {
                throw new VException("Cannot parse DTSTART (" + mDTSTART + ") or DTEND (" + mDTEND + ")");
            }

            if (dtStart == null) {
                dtStart = dtEnd;
            } else {
                dtEnd = dtStart;
            }
        }

        mEventValues.put("dtstart", dtStart.getTimeInMillis());
        mEventValues.put("dtend", dtEnd.getTimeInMillis());
        // The resolved zone id replaces the device zone that open set as a default.
        mEventValues.put("eventTimezone", mTimeZone.getID());

        // Exception rules and extra dates are stored only together with an RRULE; on their own
        // they are dropped.
        if (!TextUtils.isEmpty(mRRULE)) {
            final RecurrenceUtil.Bounds theBounds = new RecurrenceUtil.Bounds();

            mEventValues.put("rrule", RecurrenceUtil.getRFC2445FromBRRG(mRRULE, mTimeZone, theBounds));

            // theBounds is read after the RRULE conversion: the EXRULE gets those bounds only if
            // they hold an until value or a positive count, and null bounds otherwise.
            if (!TextUtils.isEmpty(mEXRULE)) {
                mEventValues.put("exrule",
                                                 RecurrenceUtil.getRFC2445FromBRRG(mEXRULE,
                                                                                        mTimeZone,
                                                                                        ((theBounds.until != null) ||
                                                                                         (theBounds.count > 0))
                                                                                             ? theBounds
                                                                                             : (RecurrenceUtil.Bounds)null));
            }

            if (!TextUtils.isEmpty(mRDATE)) {
                // Semicolon-separated date lists are stored comma-separated, so a;b becomes a,b.
                mEventValues.put("rdate", mRDATE.replace(';', ','));
            }

            if (!TextUtils.isEmpty(mEXDATE)) {
                mEventValues.put("exdate", mEXDATE.replace(';', ','));
            }
        }
    }

    // Text made only of digits and colons, with an optional leading sign, is treated as a GMT
    // offset; other text is looked up as a zone id. Empty or unknown input returns the calendar
    // default zone.
    private TimeZone getTZ(final String s) {
        TimeZone tz = (TimeZone)null;

        if (!TextUtils.isEmpty(s)) {
            final int n = s.length();

            boolean parse = n > 0;
            // A sign is accepted only as the first character, so 01-00 goes to the id lookup
            // instead.
            for (int i = 0; parse && (i < n); ++i) {
                final char c = s.charAt(i);

                parse = (((c >= '0') && (c <= '9')) || (((c == '+') || (c == '-')) && (i == 0)) ||
                         (c == ':'));
            }
            if (parse) {
                final char sign = s.charAt(0);
                // An unsigned offset gets a plus sign, so 0530 becomes GMT+0530 and 05:30 becomes
                // GMT+05:30; this also rewrites mTZ.
                if ((sign != '+') && (sign != '-'))
                    mTZ = ('+' + mTZ);
                tz = TimeZone.getTimeZone("GMT" + mTZ);
            } else {
                tz = TimeZone.getTimeZone(mTZ);
                // An unknown zone id comes back as GMT; it falls back to the calendar zone below.
                if ("GMT".equals(tz.getID()) && !"GMT".equals(mTZ))
                    tz = (TimeZone)null;
            }
        }

        return ((tz != null) ? tz : mCalendarTimeZone);
    }

    // Returns null for an empty trigger. The minutes are (dtstart − trigger) / 60000, truncated
    // and clamped at 0, so a trigger 15 minutes before the start gives 15, one 90 seconds before
    // gives 1, and one after the start gives 0.
    protected ContentValues asAlarm(final String action_trigger) {
        ContentValues result = (ContentValues)null;

        if (!TextUtils.isEmpty(action_trigger)) {
            final Long dt = mEventValues.getAsLong("dtstart");

            result = new ContentValues();

            // A trigger without a trailing Z is read in mTimeZone, which close has set.
            final java.util.Calendar alarm = LegacyCalendarUtil.asDateTime(action_trigger, mTimeZone);
            // minutes before the event start, -1 when the trigger cannot be evaluated
            final int minutes = (((alarm != null) && (dt != null))
                                             ? (Math.max(0, (int)((dt.longValue() - alarm.getTimeInMillis()) /
                                                                  60000L)))
                                             : -1);

            result.put("minutes", minutes);
            result.put("method", 1);
        }

        return result;
    }

    // Case-insensitive: CONFIDENTIAL gives 1, PRIVATE 2, anything else 3, including an empty
    // value; an item with no such property keeps the 0 set in open.
    protected final int asVisibility(final String visibility) {
        if (TextUtils.isEmpty(visibility))
            return 3;
        final String upper = visibility.toUpperCase();
        return ("CONFIDENTIAL".equals(upper)
                        ? 1
                        : ("PRIVATE".equals(upper)
                                               ? 2
                                               : 3));
    }

    // Same conversion close applies to the RRULE, but without bounds; it needs the zone that close
    // sets.
    protected final String asRule(final String sRRuleBRRG) {
        return (!TextUtils.isEmpty(sRRuleBRRG) ? RecurrenceUtil.getRFC2445FromBRRG(sRRuleBRRG,
                                                                                                  mTimeZone,
                                                                                                  (RecurrenceUtil.Bounds)null)
                                                       : (String)null);
    }

    // Case-insensitive: CANCELLED gives 2, CONFIRMED 1, and anything else 0, which matches the
    // default from open.
    protected final int asStatus(final String status) {
        if (TextUtils.isEmpty(status))
            return 0;
        final String upper = status.toUpperCase();
        return ("CANCELLED".equals(upper)
                        ? 2
                        : ("CONFIRMED".equals(upper)
                                                 ? 1
                                                 : 0));
    }

    // Only the text 1 gives 1; every other value, empty included, gives 0.
    protected final int asTransparency(final String transparency) {
        return (!TextUtils.isEmpty(transparency) && ("1").equals(transparency.toUpperCase())
                        ? 1
                        : 0);
    }

    protected final TimeZone getTimeZone() {
        return mTimeZone;
    }

    protected final String asString(final VValue v) throws IOException {
        // A node without a value reads as null, which callers store as a null column.
        return ((v == null) ? (String)null : v.decodeCharacters());
    }

    @Override
    public String results() {
        boolean insert = false;
        long eventId = 0;
        // A last segment that is not a number means the event does not exist yet, so the row is
        // inserted.
        try {
            eventId = ContentUris.parseId(uri);
        } catch (NumberFormatException e) {
            eventId = -1;
            insert = true;
        }

        ArrayList<ContentValues> alarms = (ArrayList<ContentValues>)null;
        // Each trigger that yields values adds a reminder and sets hasAlarm, including a trigger
        // whose minutes came out as -1.
        if (!mAlarms.isEmpty()) {
            final int n = mAlarms.size();
            for (int i = 0; i < n; ++i) {
                final ContentValues v = asAlarm(mAlarms.get(i));
                if (v != null) {
                    if (alarms == null)
                        alarms = new ArrayList<ContentValues>(n);
                    alarms.add(v);
                    mEventValues.put("hasAlarm", 1);
                    Log.debug(TAG, DbgTool.D("Alarm parts evaluated into an event reminder, " + v));
                }
            }
        }

        final Long dtstart = mEventValues.getAsLong("dtstart");
        final Long dtend = mEventValues.getAsLong("dtend");

        if ((dtstart != null) && (dtend != null)) {
        	// The duration comes from the start and end resolved in close, and in the zone close
        	// chose.
        	Duration duration = new Duration(dtstart.longValue(), dtend.longValue(), mTimeZone);

	        mEventValues.put("duration", duration.toMalformedSeconds());
	        
	        // A recurring event keeps only start plus duration, so dtend is cleared; rrule is
	        // present only when close converted one.
	        if (mEventValues.get("rrule") != null){
	        	mEventValues.putNull("dtend");
	        	Log.debug(TAG, DbgTool.D("recurring appointment no dtend allowed"));
	        }
        }

        Uri eventInsertUri = null;
        
        if (insert) {
            Log.debug(TAG, DbgTool.D("Inserting new event, " + mEventValues));
            // After an insert, the new row's id is copied into _sync_id with a second write.
            eventInsertUri = mRowCreator.insert(mContentResolver, mEventValues);
            final ContentValues values = new ContentValues();
            values.put("_sync_id", eventInsertUri.getLastPathSegment());
            mRowCreator.update(mContentResolver, Long.parseLong(eventInsertUri.getLastPathSegment()), values);
        } else {
            Log.debug(TAG, DbgTool.D("Updating event, id=" + eventId + ", " + mEventValues));
            // An update counts only if exactly one row changed; otherwise the URI stays null and
            // nothing more is written.
            eventInsertUri = (mRowCreator.update(mContentResolver, eventId, mEventValues) == 1
                    ? uri 
                    : (Uri)null);
        }
        Log.debug(TAG, DbgTool.D("Uri of created/updated event: " + eventInsertUri));
        if (eventInsertUri == null) {
            Log.warn(TAG, DbgTool.D("Event was not updated, id=" + eventId));
            return (String)null;
        }
        
        // After an update, the id is parsed again from the original URI.
        eventId = ContentUris.parseId(eventInsertUri);


        // Old reminders are removed first so the new set replaces them instead of adding
        // duplicates; an item with no alarms clears them all.
        mContentResolver.delete(Calendar.Reminders.CONTENT_URI, ALARMS_SELECTION, new String[] {
            String.valueOf(eventId)
        });

        if (alarms != null) {
            Uri reminderUri = (Uri)null;
            final int n = alarms.size();
            for (int i = 0; i < n; ++i) {
                final ContentValues alarmValues = alarms.get(i);
                alarmValues.put("event_id", eventId);

                reminderUri = mContentResolver.insert(Calendar.Reminders.CONTENT_URI, alarmValues);
                Log.debug(TAG, DbgTool.D("Created new reminder, uri=" + reminderUri));
            }
        }

        final ContentValues values = new ContentValues();
        // hasAlarm is rewritten from whether any reminder was built, so it ends false for an item
        // without alarms.
        values.put("hasAlarm", Boolean.valueOf(alarms != null));
        mContentResolver.update(ContentUris.withAppendedId(Calendar.Events.CONTENT_URI, eventId), values, null, null);

        // Returns the event id as text, or null when the row could not be updated.
        return String.valueOf(eventId);
    }
}
