/*
 * Turns one calendar event, stored as rows of ContentValues, into a vCalendar 1.0 text body
 * encoded as UTF-8. serialize appends nodes in order to a shared list: the BEGIN nodes, the event
 * row's nodes, then a node for each reminder, attendee or extended-property row, and finally the
 * END nodes. The VCalendarProducer hands that same list to the VEncoder, which writes it into a
 * reused output stream. The event's start, as a Calendar in the event's zone, is passed to
 * reminders and EXDATE so that they can compute times relative to it. The zone used for writing is
 * the event's own zone if one is set, otherwise the default zone.
 */
package zaldero.rpc.calendar2;

import android.content.ContentValues;
import android.text.TextUtils;
import android.text.format.Time;

import java.io.IOException;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

import se.melterel.keso.pim.zaldero.V21Producer;
import se.melterel.keso.pim.zaldero.VEncoder;
import se.melterel.keso.pim.zaldero.VNode;
import se.melterel.keso.pim.zaldero.VProducerBase;
import se.melterel.keso.pim.zaldero.VValue;
import se.melterel.keso.util.DirectOutputStream;
import se.melterel.keso.util.Duration;

import zaldero.rpc.RecurrenceUtil;
import zaldero.rpc.contacts.EmailSplitter;

/**
 * VEvent serialization.
 * <p>
 * <ul> 
 * <li>Event duration is serialized as DTSTART/DTEND
 * <li>Recurrence is serialized as RRULE
 * <li>Exceptions are serialized as EXRULE/EXDATE
 * <li>Reminders are serialized as AALARM
 * </ul>
 */
public class VCalendar2Encoder extends AbstractCalendarEncoder {
    final static VNode BEGIN_VCALENDAR = new VNode("BEGIN", new VValue("VCALENDAR"));
    final static VNode BEGIN_VEVENT = new VNode("BEGIN", new VValue("VEVENT"));
    final static VNode VERSION_1_0 = new VNode("VERSION", new VValue("1.0"));
    final static VNode END_VEVENT = new VNode("END", new VValue("VEVENT"));
    final static VNode END_VCALENDAR = new VNode("END", new VValue("VCALENDAR"));

    /**
     * Stands in for DTSTART and DTEND when the event row has no dtstart.
     */
    final static VValue EPOCH = new VValue("19700101T000000Z");
    final static VNode DTSTART_0 = new VNode("DTSTART", EPOCH);
    final static VNode DTEND_0 = new VNode("DTEND", EPOCH);

    /**
     * Maps the ContentValues keys of an event row to the case numbers used by the switch in
     * event(). Keys missing from this map are not written.
     */
    final static HashMap<String, Integer> EVENT_PROPERTY = new HashMap<>();

    static {
        EVENT_PROPERTY.put("description", 2);
        EVENT_PROPERTY.put("eventLocation", 8);
        EVENT_PROPERTY.put("exdate", 6);
        EVENT_PROPERTY.put("exrule", 7);
        EVENT_PROPERTY.put("rdate", 9);
        EVENT_PROPERTY.put("rrule", 10);
        EVENT_PROPERTY.put("eventStatus", 11);
        EVENT_PROPERTY.put("title", 12);
        EVENT_PROPERTY.put("transparency", 13);
        EVENT_PROPERTY.put("visibility", 1);
    }

    /**
     * The node list for the current serialize call. It is cleared on each call and read by the
     * producer while encoding.
     */
    private final ArrayList<VNode> mFields;

    private final VProducerBase<?> mProducer;

    private final VEncoder mEncoder;

    /**
     * Reused by every serialize call and reset at its start, so an instance can handle only one
     * serialize call at a time.
     */
    private final DirectOutputStream mOutputStream = new DirectOutputStream(812);

    private final TimeZone mDefaultTimeZone;

    /**
     * Worked out once here so that event() and eventSpan() do not have to test the default zone
     * again.
     */
    private final boolean mDefaultTimeZoneIsUTC;

    /**
     * When true, all-day events stored in UTC are written as local date-times. See eventSpan().
     */
    private boolean mAllDayAsLocal;

    public VCalendar2Encoder(TimeZone timezone) {
        this(new ArrayList<VNode>(), timezone);
    }

    private VCalendar2Encoder(ArrayList<VNode> fields, TimeZone timezone) {
        this(fields, new VCalendarProducer(fields), timezone);
    }

    public VCalendar2Encoder(ArrayList<VNode> fields, VProducerBase<?> producer, TimeZone timezone) {
        mFields = fields;
        mProducer = producer;
        mEncoder = new VEncoder();
        // A null zone falls back to the device's current timezone ID, looked up through
        // TimeZone.getTimeZone.
        mDefaultTimeZone = timezone == null ? TimeZone.getTimeZone(Time.getCurrentTimezone()) : timezone;
        mDefaultTimeZoneIsUTC = Calendar2Util.isUTC(mDefaultTimeZone);
        mEncoder.setProducer(mProducer);
        mAllDayAsLocal = false;
    }

    @Override
    public byte[] serialize(ArrayList<CalendarHandler.Row> payload) throws IOException {
        // Both the node list and the stream carry data from the previous call, so they must be
        // emptied before anything is appended.
        mFields.clear();
        mOutputStream.reset();

        begin(mFields);

        Iterator<CalendarHandler.Row> rows = payload.iterator();

        // The first row must be the event itself. Its start calendar becomes the reference for
        // alarms and EXDATE. An empty payload makes next() throw NoSuchElementException.
        Calendar reference = event(rows.next().values, mFields);

        while (rows.hasNext()) {
            CalendarHandler.Row row = rows.next();

            // remaining rows: reminders, attendees or extended properties
            if (Calendar2.Reminders.CONTENT_URI.equals(row.uri)) {
                reminder(row.values, mFields, reference);
            } else if (Calendar2.Attendees.CONTENT_URI.equals(row.uri)) {
                attendee(row.values, mFields);
            } else if (Calendar2.ExtendedProperties.CONTENT_URI.equals(row.uri)) {
                extension(row.values, mFields);
            }
        }

        // The END nodes must come last, because the producer emits the list in insertion order.
        end(mFields);

        // Encoding happens only after the list is complete, because the producer reads mFields
        // lazily through nodes().
        mEncoder.encode(mOutputStream, "UTF-8");

        return mOutputStream.toByteArray();
    }

    @Override
    public String getId(ArrayList<CalendarHandler.Row> payload) {
        // The id and deleted flag are always read from the first row, the event row.
        return payload.get(0).values.getAsString("_id");
    }

    @Override
    public boolean isDeleted(ArrayList<CalendarHandler.Row> payload) {
        return asBoolean(payload.get(0), "deleted");
    }

    protected void begin(ArrayList<VNode> nodes) {
        nodes.add(BEGIN_VCALENDAR);
        nodes.add(VERSION_1_0);
        nodes.add(BEGIN_VEVENT);
    }

    protected void end(ArrayList<VNode> nodes) {
        nodes.add(END_VEVENT);
        nodes.add(END_VCALENDAR);
    }

    protected Calendar event(ContentValues values, ArrayList<VNode> nodes) {
        // before serializing DTSTART/DTEND it's necessary to know the
        // timezone, which means TZ must be first in "nodes"
        boolean timezoneIsUTC = mDefaultTimeZoneIsUTC;
        TimeZone timezone = mDefaultTimeZone;

        // When the default zone is UTC and the row has no eventTimezone, this whole block is
        // skipped and times stay in UTC with no TZ node.
        if (values.containsKey("eventTimezone") || !mDefaultTimeZoneIsUTC) {
            if (values.containsKey("eventTimezone")) {
                // TimeZone.getTimeZone returns GMT for an unrecognized ID, so a bad eventTimezone
                // yields GMT.
                TimeZone parsed = TimeZone.getTimeZone(values.getAsString("eventTimezone"));
                if (parsed != null) {
                    timezone = parsed;
                }
            }

            timezoneIsUTC = Calendar2Util.isUTC(timezone);
            if (!timezoneIsUTC) {
                // TZ carries the offset in effect at the start, daylight saving time included. It is
                // added before DTSTART/DTEND, so it precedes them in the output.
                Long start = values.getAsLong("dtstart");
                // The offset is taken at dtstart, or at the epoch when dtstart is absent. For
                // example, a zone at +2h during daylight saving time gives 7200000 ms, which asTZ
                // turns into "+02".
                nodes.add(mProducer.text(new VNode("TZ"), asTZ(timezone.getOffset(start == null ? 0 : start))));
            }
        }

        // by default, we use the epoch timestamp when there
        // isn't a starting time in the values we were given
        Calendar reference;

        if (values.containsKey("dtstart")) {
            long dtstart = values.getAsLong("dtstart");
            long dtend;

            // DTEND is never earlier than DTSTART; without DTEND the
            // duration or, failing that, DTSTART itself is used
            if (values.containsKey("dtend")) {
                dtend = values.getAsLong("dtend");
                // An end time earlier than the start is clamped. For example, dtstart 5000 with
                // dtend 3000 writes both as 5000.
                if (dtend < dtstart) {
                    dtend = dtstart;
                }
            } else if (values.containsKey("duration")) {
                Duration duration = new Duration(values.getAsString("duration"));
                // The sign is cleared, so a negative duration still moves the end forward from the
                // start.
                duration.negative = false;

                // The duration is applied on a calendar in the event's zone, so day-based steps
                // follow that zone's calendar days.
                Calendar playhead = Calendar2Util.calendar(timezone, dtstart);
                duration.increment(playhead);

                dtend = playhead.getTimeInMillis();
            } else {
                dtend = dtstart;
            }

            reference = eventSpan(nodes, dtstart, dtend, timezone, timezoneIsUTC, asBoolean(values, "allDay"));
        } else {
            nodes.add(DTSTART_0);
            nodes.add(DTEND_0);

            reference = Calendar2Util.calendar(Calendar2Util.UTC, 0L);
        }

        // Properties come out in the order the ContentValues set iterates them, not in the order
        // of the switch cases.
        for (Map.Entry<String, Object> value : values.valueSet()) {
            String key = value.getKey();
            if (EVENT_PROPERTY.containsKey(key)) {
                switch (EVENT_PROPERTY.get(key)) {
                    case 1:
                        // getAsInteger is unboxed to int here, so CLASS, STATUS and TRANSP need
                        // the key to hold a number.
                        nodes.add(mProducer.text(new VNode("CLASS"), asCLASS(values.getAsInteger(key))));
                        break;
                    case 2:
                        nodes.add(mProducer.text(new VNode("DESCRIPTION"), values.getAsString(key)));
                        break;
                    case 6:
                        // Multiple EXDATE entries are resolved against the reference start. See
                        // asDateTimes.
                        nodes.add(new VNode("EXDATE", new VValue(asDateTimes(values.getAsString(key), reference))));
                        break;
                    case 7:
                        nodes.add(new VNode("EXRULE", new VValue(asRecurrenceRule(values.getAsString(key)))));
                        break;
                    case 8:
                        nodes.add(mProducer.text(new VNode("LOCATION"), values.getAsString(key)));
                        break;
                    case 10:
                        nodes.add(new VNode("RRULE", new VValue(asRecurrenceRule(values.getAsString(key)))));
                        break;
                    case 11:
                        nodes.add(mProducer.text(new VNode("STATUS"), asSTATUS(values.getAsInteger(key))));
                        break;
                    case 12:
                        nodes.add(mProducer.text(new VNode("SUMMARY"), values.getAsString(key)));
                        break;
                    case 13:
                        nodes.add(mProducer.text(new VNode("TRANSP"), asTRANSP(values.getAsInteger(key))));
                        break;
                }
            }
        }

        return reference;
    }

    protected Calendar eventSpan(ArrayList<VNode> nodes,
            long dtstart, long dtend,
            TimeZone timezone, boolean timezoneIsUTC, boolean allDay) {

        Calendar reference;

        // all day events in UTC may be written as local date-times
        // when the default timezone isn't UTC

        if (allDay && mAllDayAsLocal && timezoneIsUTC && !mDefaultTimeZoneIsUTC) {
            // The text is formatted in the event's own zone, while the reference is built in the
            // default zone. Alarms and EXDATE times then line up with the local dates that were
            // written.
            SimpleDateFormat format = Calendar2Util.local(timezone);

            nodes.add(mProducer.text(new VNode("DTSTART"), format.format(dtstart)));
            nodes.add(mProducer.text(new VNode("DTEND"), format.format(dtend)));

            GregorianCalendar working = new GregorianCalendar(timezone);
            working.setTimeInMillis(dtstart);

            reference = Calendar2Util.calendar(mDefaultTimeZone, working);
        } else {
            nodes.add(mProducer.text(new VNode("DTSTART"), Calendar2Util.asDateTime(dtstart, timezone, timezoneIsUTC)));
            nodes.add(mProducer.text(new VNode("DTEND"), Calendar2Util.asDateTime(dtend, timezone, timezoneIsUTC)));

            // The reference holds dtstart in the event's zone. reminder() and date() read its
            // fields in that zone.
            reference = new GregorianCalendar(timezone);
            reference.setTimeInMillis(dtstart);
        }

        return reference;
    }

    private String asRecurrenceRule(String value) {
        return RecurrenceUtil.getBRRGFromRFC2445(value);
    }

    protected void reminder(ContentValues values, ArrayList<VNode> nodes, Calendar reference) {
        if (values.containsKey("minutes")) {
            // An alarm fires the given number of minutes before the event start. For example, with
            // a reference of 10:00 and minutes 15, the AALARM is 09:45.
            int minutes = values.getAsInteger("minutes");

            Duration duration = new Duration(false, 0, 0, minutes, 0);

            // The reference is cloned because the subtraction changes the calendar, and the same
            // reference is shared with later rows.
            Calendar trigger = (Calendar) reference.clone();
            duration.subtract(trigger);

            nodes.add(mProducer.text(new VNode("AALARM"), Calendar2Util.asDateTime(trigger)));
        }
    }

    protected void attendee(ContentValues values, ArrayList<VNode> nodes) {
        String name = values.getAsString("attendeeName");
        String address = values.getAsString("attendeeEmail");

        // An attendee is written only if it has a name or an address, and one of the two is
        // enough.
        if (!TextUtils.isEmpty(name) || !TextUtils.isEmpty(address)) {
            Integer status = values.getAsInteger("attendeeStatus");
            Integer relationship = values.getAsInteger("attendeeRelationship");
            Integer type = values.getAsInteger("attendeeType");

            VNode node = new VNode("ATTENDEE");

            mProducer.text(node, new EmailSplitter.EmailAddress(name, address).asString());

            String parameter = null;

            if (status != null) {
                switch (status) {
                    // Status values not listed here leave parameter null, so no STATUS parameter
                    // is added.
                    case 1:
                        parameter = "ACCEPTED";
                        break;
                    case 2:
                        parameter = "DECLINED";
                        break;
                    case 3:
                        parameter = "SENT";
                        break;
                    case 4:
                        parameter = "TENTATIVE";
                        break;
                }
                if (!TextUtils.isEmpty(parameter)) {
                    mProducer.parameters(node, "STATUS", parameter);
                }
            }
            if (relationship != null) {
                switch (relationship) {
                    case 1:
                    case 3:
                    case 4:
                        parameter = "ATTENDEE";
                        break;
                    case 2:
                        parameter = "ORGANIZER";
                        break;
                    default:
                        // The default has to reset parameter, because parameter may still hold the
                        // status text set above. Without the reset, that text would be written as
                        // ROLE.
                        parameter = null;
                }
                if (!TextUtils.isEmpty(parameter)) {
                    mProducer.parameters(node, "ROLE", parameter);
                }
            }
            if (type != null) {
                switch (type) {
                    case 2:
                        parameter = "REQUEST";
                        break;
                    case 1:
                        // Type 1 maps to REQUIRE and type 2 maps to REQUEST. Any other value adds
                        // no EXPECT parameter.
                        parameter = "REQUIRE";
                        break;
                    default:
                        parameter = null;
                }
                if (!TextUtils.isEmpty(parameter)) {
                    mProducer.parameters(node, "EXPECT", parameter);
                }
            }

            nodes.add(node);
        }
    }

    /**
     * Writes extended properties whose upper-cased name starts with "X-"
     * and consists only of letters and dashes.
     */
    protected void extension(ContentValues values, ArrayList<VNode> nodes) {
        String name = values.getAsString("name");
        if (!TextUtils.isEmpty(name)) {
            name = name.toUpperCase();
            if (name.startsWith("X-")) {
                boolean allowed = true;
                // The loop stops at the first character that is not allowed. "X-FOO" is kept,
                // while "X-FOO1" and "X_FOO" are dropped. "X-" on its own passes.
                for (int i = 0, j = name.length(); allowed && i < j; i++) {
                    char ch = name.charAt(i);
                    allowed = (ch == '-' || (ch >= 'A' && ch <= 'Z'));
                }
                if (allowed) {
                    nodes.add(mProducer.text(new VNode(name), values.getAsString("value")));
                }
            }
        }
    }

    public boolean isAllDayAsLocal() {
        return mAllDayAsLocal;
    }

    public void setAllDayAsLocal(boolean value) {
        mAllDayAsLocal = value;
    }

    /**
     * Reads a comma-separated list and writes it joined by semicolons. An empty or null input
     * returns null. Entries that fail to parse are skipped, so if every entry fails the result is
     * an empty string.
     */
    protected String asDateTimes(String input, Calendar reference) {
        String result = null;
        if (!TextUtils.isEmpty(input)) {
            String[] zd = input.split(",");
            StringBuilder build = new StringBuilder(input.length());

            TimeZone timezone = reference.getTimeZone();

            for (int i = 0; i < zd.length; i++) {
                Calendar c;
                // An entry without 'T' is a date only, and date() supplies the time of day from
                // the reference.
                if (zd[i].indexOf('T') == -1) {
                    c = date(zd[i], reference);
                } else {
                    c = Calendar2Util.asDateTime(zd[i], timezone);
                }
                if (c != null) {
                    if (build.length() > 0) {
                        build.append(';');
                    }
                    build.append(Calendar2Util.asDateTime(c));
                }
            }
            result = build.toString();
        }
        return result;
    }

    /**
     * Parses a date-only string in the reference's zone, then copies the reference's hour, minute
     * and second and zeroes the milliseconds. This gives a date-only exception the event's start
     * time. It returns null on a null argument or a parse failure.
     */
    private Calendar date(String yyyyMMdd, Calendar reference) {
        Calendar result = null;

        if (yyyyMMdd != null && reference != null) {
            TimeZone timezone = reference.getTimeZone();
            SimpleDateFormat format = Calendar2Util.date(timezone);
            try {
                result = Calendar2Util.calendar(timezone, format.parse(yyyyMMdd));
            } catch (ParseException e) {
                return result;
            }
            result.set(Calendar.HOUR_OF_DAY, reference.get(Calendar.HOUR_OF_DAY));
            result.set(Calendar.MINUTE, reference.get(Calendar.MINUTE));
            result.set(Calendar.SECOND, reference.get(Calendar.SECOND));
            result.set(Calendar.MILLISECOND, 0);
        }
        return result;
    }

    /**
     * Turns an offset in milliseconds into "+HH" or "+HH:MM". For example, 19800000 ms is 19800 s,
     * or 5 h 30 min, which gives "+05:30". A value of -18000000 gives "-05", because minutes are
     * added only when they are not zero. Leftover seconds are dropped.
     */
    protected String asTZ(int offset) {
        int seconds = offset / 1000;
        Duration duration = new Duration(false, 0, 0, 0, Math.abs(seconds));
        duration.normalize();

        StringBuilder builder = new StringBuilder();

        // The sign comes from the signed seconds, while the duration is built from the absolute
        // value.
        builder.append((seconds >= 0 ? '+' : '-'));
        if (duration.hours < 10) {
            builder.append('0');
        }
        builder.append(duration.hours);
        if (duration.minutes > 0) {
            builder.append(':');
            if (duration.minutes < 10) {
                builder.append('0');
            }
            builder.append(duration.minutes);
        }

        return builder.toString();
    }

    private String asCLASS(int visibility) {
        String result;

        // Visibility 2 maps to PRIVATE and 1 maps to CONFIDENTIAL. Every other value, 0 included,
        // becomes PUBLIC.
        switch (visibility) {
            case 2:
                result = "PRIVATE";
                break;
            case 1:
                result = "CONFIDENTIAL";
                break;
            default:
                result = "PUBLIC";
                break;
        }

        return result;
    }

    private String asSTATUS(int status) {
        String result;

        // Status 2 maps to CANCELLED and 0 maps to TENTATIVE. Every other value becomes CONFIRMED.
        switch (status) {
            case 2:
                result = "CANCELLED";
                break;
            case 0:
                result = "TENTATIVE";
                break;
            default:
                result = "CONFIRMED";
                break;
        }

        return result;
    }

    private String asTRANSP(int value) {
        // Only a value of 1 writes "1". Every other integer writes "0".
        return value == 1 ? "1" : "0";
    }

    @Override
    public String mimeType(ArrayList<CalendarHandler.Row> payload) {
        return "text/x-vcalendar";
    }

    /**
     * Supplies the encoder with the encoder's shared node list. Its settings ask for prefixed
     * parameters, padded base64 and UTF-8 text.
     */
    static class VCalendarProducer extends V21Producer<Void> {
        private final ArrayList<VNode> mFields;

        public VCalendarProducer(ArrayList<VNode> fields) {
            mFields = fields;
            prefixParameters = true;
            padB64 = true;
            charset = Charset.forName("UTF-8");
        }

        @Override
        public Iterator<VNode> nodes() {
            // Returns a live iterator over the shared list. The list must not be changed while the
            // encoder is iterating it.
            return mFields.iterator();
        }

    }

}
