/*
 * Turns a calendar event stored as CalendarContract rows into the bytes of a vCalendar 1.0
 * document in UTF-8. serialize fills one list of VNode fields in order: first the BEGIN and
 * VERSION header, then the event row's timezone, time span and mapped columns, then one node for
 * each reminder, attendee or extended-property row, and last the END lines. VCalendarProducer
 * reads that same list, and VEncoder walks it to write into a reused output stream, so the list
 * and the stream are cleared at the start of every call. The first row is always treated as the
 * event, and the Calendar computed from it anchors reminder alarms and EXDATE times of day.
 */
package zaldero.rpc.calendar2;

import android.content.ContentValues;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.ExtendedProperties;
import android.provider.CalendarContract.Reminders;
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
 * Encodes a version of ContentProvider row into a vCalendar file.
 */
public class VCalendarContractEncoder extends AbstractCalendarEncoder {

    /**
     * Constant nodes shared by every instance and added by reference to each document; DTSTART_0
     * and DTEND_0 are written as the span when the event row has no DTSTART.
     */
    static final VNode BEGIN_VCALENDAR = new VNode("BEGIN", new VValue("VCALENDAR"));
    static final VNode BEGIN_VEVENT = new VNode("BEGIN", new VValue("VEVENT"));
    static final VNode VERSION_1_0 = new VNode("VERSION", new VValue("1.0"));
    static final VNode END_VEVENT = new VNode("END", new VValue("VEVENT"));
    static final VNode END_VCALENDAR = new VNode("END", new VValue("VCALENDAR"));
    static final VValue EPOCH = new VValue("19700101T000000Z");
    static final VNode DTSTART_0 = new VNode("DTSTART", EPOCH);
    static final VNode DTEND_0 = new VNode("DTEND", EPOCH);

    /**
     * Switch keys used by event; a column whose name maps to one of these is turned into a
     * vCalendar property.
     */
    private static final int PROP_ACCESS_LEVEL = 1;
    private static final int PROP_DESCRIPTION = 2;
    private static final int PROP_EXDATE = 6;
    private static final int PROP_EXRULE = 7;
    private static final int PROP_EVENT_LOCATION = 8;
    private static final int PROP_RDATE = 9;
    private static final int PROP_RRULE = 10;
    private static final int PROP_STATUS = 11;
    private static final int PROP_TITLE = 12;
    private static final int PROP_TRANSP = 13;

    /**
     * Maps CalendarContract.Events column names to the keys above. Columns missing from the map
     * are never written, and rdate is mapped but has no case in the switch, so it is dropped too.
     */
    static final HashMap<String, Integer> EVENT_PROPERTY = new HashMap<String, Integer>();
    static {
        EVENT_PROPERTY.put("description", PROP_DESCRIPTION);
        EVENT_PROPERTY.put("eventLocation", PROP_EVENT_LOCATION);
        EVENT_PROPERTY.put("exdate", PROP_EXDATE);
        EVENT_PROPERTY.put("exrule", PROP_EXRULE);
        EVENT_PROPERTY.put("rdate", PROP_RDATE);
        EVENT_PROPERTY.put("rrule", PROP_RRULE);
        EVENT_PROPERTY.put("eventStatus", PROP_STATUS);
        EVENT_PROPERTY.put("title", PROP_TITLE);
        EVENT_PROPERTY.put("availability", PROP_TRANSP);
        EVENT_PROPERTY.put("accessLevel", PROP_ACCESS_LEVEL);
    }

    /**
     * Reused by every serialize call and reset at its start; the bytes are taken out with
     * toByteArray before returning.
     */
    private final DirectOutputStream mOutputStream = new DirectOutputStream(812);

    private final VProducerBase<?> mProducer;
    private final VEncoder mEncoder;
    private final TimeZone mDefaultTimeZone;
    private final boolean mDefaultTimeZoneIsUTC;
    /**
     * The node list being built; the default producer iterates this same list, so encoding reads
     * exactly what serialize added.
     */
    private final ArrayList<VNode> mFields;
    private boolean mAllDayAsLocal;

    public VCalendarContractEncoder(TimeZone defaultTimeZone) {
        this (new ArrayList<VNode>(), defaultTimeZone);
    }

    /**
     * Creates a VCalendarProducer over the same list, which ties the producer's output to the
     * nodes that serialize adds.
     */
    private VCalendarContractEncoder(ArrayList<VNode> fields, TimeZone defaultTimeZone) {
        this (fields, new VCalendarProducer(fields), defaultTimeZone);
    }

    /**
     * serialize adds nodes to fields and then encodes through producer, so the output holds those
     * nodes only if the producer iterates the same list, as VCalendarProducer does.
     */
    public VCalendarContractEncoder(ArrayList<VNode> fields, VProducerBase<?> producer,
            TimeZone defaultTimeZone) {
        mFields = fields;
        mProducer = producer;
        mEncoder = new VEncoder();
        // A null timezone falls back to the device's current timezone; whether it is UTC is cached
        // because event and eventSpan test it on every call.
        mDefaultTimeZone =
                defaultTimeZone == null ? TimeZone.getTimeZone(Time.getCurrentTimezone())
                        : defaultTimeZone;
        mDefaultTimeZoneIsUTC = Calendar2Util.isUTC(mDefaultTimeZone);
        mEncoder.setProducer(mProducer);
        mAllDayAsLocal = false;
    }

    @Override
    public byte[] serialize(ArrayList<CalendarHandler.Row> rows) throws IOException {
        // Both buffers are reused, so anything left from the previous document is dropped here
        // before the header is added.
        mFields.clear();
        mOutputStream.reset();

        begin(mFields);

        Iterator<CalendarHandler.Row> it = rows.iterator();

        // always start with event to normalise data for composite rows.
        CalendarHandler.Row row = it.next();
        // The first row is handled as the event whatever its uri, and an empty list makes
        // it.next() throw NoSuchElementException. The returned Calendar holds the event's start
        // instant and is passed to every reminder.
        Calendar dtend = event(row.values, mFields);

        // Later rows are routed by content uri; rows from any other uri are skipped and add
        // nothing.
        while (it.hasNext()) {
            row = it.next();
            // put fields into correct field buckets.
            if (Reminders.CONTENT_URI.equals(row.uri)) {
                reminder(row.values, mFields, dtend);
            } else if (Attendees.CONTENT_URI.equals(row.uri)) {
                attendee(row.values, mFields);
            } else if (ExtendedProperties.CONTENT_URI.equals(row.uri)) {
                extension(row.values, mFields);
            }
        }

        end(mFields);

        mEncoder.encode(mOutputStream, "UTF-8");
        return mOutputStream.toByteArray();
    }

    @Override
    public String getId(ArrayList<CalendarHandler.Row> rows) {
        // The id comes from the first row, the same row serialize treats as the event.
        return rows.get(0).values.getAsString(Events._ID);
    }

    @Override
    public boolean isDeleted(ArrayList<CalendarHandler.Row> rows) {
        // Reads the DELETED flag of the event row through the base class's asBoolean.
        return asBoolean(rows.get(0), Events.DELETED);
    }

    protected void begin(ArrayList<VNode> fields) {
        fields.add(BEGIN_VCALENDAR);
        fields.add(VERSION_1_0);
        fields.add(BEGIN_VEVENT);
    }

    protected void end(ArrayList<VNode> fields) {
        fields.add(END_VEVENT);
        fields.add(END_VCALENDAR);
    }

    /**
     * Writes TZ, DTSTART/DTEND and the mapped columns of the event row. It returns a Calendar set
     * to the start instant, or to the UTC epoch when there is no DTSTART, and later steps use it
     * as their reference time.
     */
    protected Calendar event(ContentValues values, ArrayList<VNode> fields) {
        TimeZone timezone = mDefaultTimeZone;
        boolean utc = mDefaultTimeZoneIsUTC;

        // The row's timezone is consulted when the row has that column or when the default zone
        // isn't UTC. A UTC default with no eventTimezone column keeps UTC and writes no TZ, and a
        // null tz id keeps the default zone.
        if (values.containsKey(Events.EVENT_TIMEZONE) || !utc) {
            String tzId = values.getAsString(Events.EVENT_TIMEZONE);
            TimeZone ejTz = tzId == null ? null : TimeZone.getTimeZone(tzId);
            timezone = ejTz == null ? timezone : ejTz;
            utc = Calendar2Util.isUTC(timezone);

            if (!utc) {
                // use TZ offset when the calendar has one: the one in effect at the start, as the
                // times written beside it are local clock times.
                Long start = values.getAsLong(Events.DTSTART);
                // Example: a zone at +05:30 on the start date gives an offset of 19800000 ms,
                // written as TZ:+05:30. With no DTSTART the offset at the epoch is used.
                fields.add(mProducer.text(new VNode("TZ"), asTZ(timezone.getOffset(start == null ? 0 : start))));
            }
        }
        // end: timezone

        Calendar dtend;

        if (values.containsKey(Events.DTSTART)) {
            long dtstart = values.getAsLong(Events.DTSTART);
            // With neither DTEND nor DURATION present, the end equals the start.
            long mdtend = dtstart;

            if (values.containsKey(Events.DTEND)) {
                mdtend = values.getAsLong(Events.DTEND);
                // An end earlier than the start is clamped to the start, so the written span is
                // never negative.
                mdtend = mdtend < dtstart ? dtstart : mdtend;
            } else if(values.containsKey(Events.DURATION)) {
                // duration style
                Duration duration = new Duration(values.getAsString(Events.DURATION));
                // The sign is dropped so that even a negative duration moves the end forward. For
                // example, a 09:00 start with PT1H30M ends at 10:30.
                duration.negative = false;
                Calendar instance = Calendar2Util.calendar(timezone, dtstart);
                duration.increment(instance);
                mdtend = instance.getTimeInMillis();
            }

            boolean allday = asBoolean(values, Events.ALL_DAY);
            dtend = eventSpan(fields, dtstart, mdtend, timezone, utc, allday);
        } else {
            fields.add(DTSTART_0);
            fields.add(DTEND_0);
            dtend = Calendar2Util.calendar(Calendar2Util.UTC, 0);
        }
        // end: dtstart

        for (Map.Entry<String, Object> entry : values.valueSet()) {
            String key = entry.getKey();

            if (EVENT_PROPERTY.containsKey(key)) {
                switch (EVENT_PROPERTY.get(key)) {
                case PROP_TITLE: {
                    fields.add(mProducer.text(new VNode("SUMMARY"),
                            values.getAsString(key)));
                    break;
                }

                case PROP_TRANSP: {
                    fields.add(mProducer.text(new VNode("TRANSP"),
                            asTRANSP(values.getAsInteger(key))));
                    break;
                }

                case PROP_STATUS: {
                    fields.add(mProducer.text(new VNode("STATUS"),
                            asSTATUS(values.getAsInteger(key))));
                    break;
                }

                case PROP_EVENT_LOCATION: {
                    fields.add(mProducer.text(new VNode("LOCATION"),
                            values.getAsString(key)));
                    break;
                }

                case PROP_DESCRIPTION: {
                    fields.add(mProducer.text(new VNode("DESCRIPTION"),
                            values.getAsString(key)));
                    break;
                }

                case PROP_ACCESS_LEVEL: {
                    fields.add(mProducer.text(new VNode("CLASS"),
                            asCLASS(values.getAsInteger(key))));
                    break;
                }

                case PROP_EXRULE: {
                    fields.add(new VNode("EXRULE", new VValue(
                            asRecurrenceRule(values.getAsString(key)))));
                    break;
                }

                case PROP_EXDATE: {
                    // format date and/or datetime === asDateTimes(exdate)
                    fields.add(new VNode("EXDATE", new VValue(
                            asDateTimes(values.getAsString(key), dtend))));
                    break;
                }

                case PROP_RRULE: {
                    fields.add(new VNode("RRULE", new VValue(
                            asRecurrenceRule(values.getAsString(key)))));
                    break;
                }

                // RDATE is not encoded.
                }
            }
        }

        return dtend;
    }

    /**
     * Writes DTSTART and DTEND and returns the reference Calendar. The local branch is taken only
     * when all four hold: the event is all-day, mAllDayAsLocal is on, the event zone is UTC and
     * the default zone isn't. There the times are formatted with Calendar2Util.local for the event
     * zone, and the reference is built with Calendar2Util.calendar from the start and the default
     * zone.
     */
    protected Calendar eventSpan(ArrayList<VNode> fields, long dtstart,
            long mdtend, TimeZone timezone, boolean utc, boolean allday) {

        Calendar dtend;
        if (!allday || !mAllDayAsLocal || !utc || mDefaultTimeZoneIsUTC) {
            fields.add(mProducer.text(new VNode("DTSTART"),
                    Calendar2Util.asDateTime(dtstart, timezone, utc)));
            fields.add(mProducer.text(new VNode("DTEND"),
                    Calendar2Util.asDateTime(mdtend, timezone, utc)));

            // In this branch the reference carries the event zone and the start instant; the end
            // is not stored in it.
            dtend = new GregorianCalendar(timezone);
            dtend.setTimeInMillis(dtstart);
        } else {
            SimpleDateFormat date = Calendar2Util.local(timezone);
            fields.add(mProducer.text(new VNode("DTSTART"), date.format(dtstart)));
            fields.add(mProducer.text(new VNode("DTEND"), date.format(mdtend)));

            GregorianCalendar floatDate = new GregorianCalendar(timezone);
            floatDate.setTimeInMillis(dtstart);

            dtend = Calendar2Util.calendar(mDefaultTimeZone, floatDate);
        }

        return dtend;
    }

    /*
     * The exrule and rrule are encoded in BRRG format.
     */
    private String asRecurrenceRule(String value) {
        // Converts the RFC 2445 rule text stored by the provider into the BRRG form; RRULE and
        // EXRULE are both written this way.
        return RecurrenceUtil.getBRRGFromRFC2445(value);
    }

    /**
     * Writes one AALARM for each reminder row, at the reference time minus Reminders.MINUTES; a
     * 10:00 start with 15 minutes gives 09:45. The clone keeps the shared reference unshifted for
     * the next reminder row, and rows without MINUTES add nothing.
     */
    protected void reminder(ContentValues values, ArrayList<VNode> fields, Calendar dtend) {
        if (values.containsKey(Reminders.MINUTES)) {
            int minutes = values.getAsInteger(Reminders.MINUTES);
            Duration alarm = new Duration(false, 0, 0, minutes, 0);
            Calendar atime = (Calendar) dtend.clone();
            alarm.subtract(atime);

            fields.add(mProducer.text(new VNode("AALARM"),
                    Calendar2Util.asDateTime(atime)));
        }
    }

    /**
     * Adds one ATTENDEE node for each row that has a name or an email, with its value built by
     * EmailSplitter.EmailAddress. STATUS, ROLE and EXPECT parameters are added where the provider
     * code has a mapping; null or unmapped codes add no parameter.
     */
    protected void attendee(ContentValues values, ArrayList<VNode> fields) {
        String name = values.getAsString(Attendees.ATTENDEE_NAME);
        String email = values.getAsString(Attendees.ATTENDEE_EMAIL);

        if (!TextUtils.isEmpty(name) || !TextUtils.isEmpty(email)) {
            Integer status = values.getAsInteger(Attendees.ATTENDEE_STATUS);
            Integer role = values.getAsInteger(Attendees.ATTENDEE_RELATIONSHIP);
            Integer expect = values.getAsInteger(Attendees.ATTENDEE_TYPE);

            VNode attendee = new VNode("ATTENDEE");
            // text is called here for its effect on the node; its return value isn't needed
            // because the node itself is added at the end.
            mProducer.text(attendee, new EmailSplitter.EmailAddress(name, email).asString());

            String param = null;

            if (status != null) {
                switch (status) {
                case Attendees.ATTENDEE_STATUS_ACCEPTED:
                    param = "ACCEPTED";
                    break;

                case Attendees.ATTENDEE_STATUS_DECLINED:
                    param = "DECLINED";
                    break;

                case Attendees.ATTENDEE_STATUS_INVITED:
                    param = "SENT";
                    break;

                case Attendees.ATTENDEE_STATUS_TENTATIVE:
                    param = "TENTATIVE";
                    break;
                }

                if (!TextUtils.isEmpty(param)) {
                    mProducer.parameters(attendee, "STATUS", param);
                }
            }

            // param is reset before each mapping so a value from the previous switch can't leak
            // into the next parameter.
            param = null;
            if (role != null) {
                switch (role) {
                case Attendees.RELATIONSHIP_ATTENDEE:
                case Attendees.RELATIONSHIP_PERFORMER:
                case Attendees.RELATIONSHIP_SPEAKER:
                    param = "ATTENDEE";
                    break;

                case Attendees.RELATIONSHIP_ORGANIZER:
                    param = "ORGANIZER";
                    break;
                }

                if (!TextUtils.isEmpty(param)) {
                    mProducer.parameters(attendee, "ROLE", param);
                }
            }

            param = null;
            if (expect != null) {
                switch (expect) {
                case Attendees.TYPE_OPTIONAL:
                    // Optional attendees get REQUEST and required ones get REQUIRE; any other type
                    // adds no EXPECT.
                    param = "REQUEST";
                    break;

                case Attendees.TYPE_REQUIRED:
                    param = "REQUIRE";
                    break;
                }

                if (!TextUtils.isEmpty(param)) {
                    mProducer.parameters(attendee, "EXPECT", param);
                }
            }

            fields.add(attendee);
        }
    }

    /**
     * Writes an extended property only when its name, uppercased, starts with X- and contains
     * nothing but A-Z and dashes. For example x-color becomes X-COLOR, while X-COLOR2 and X-A_B
     * are dropped. The value column is written as text.
     */
    protected void extension(ContentValues values, ArrayList<VNode> fields) {
        String value = values.getAsString(ExtendedProperties.NAME);

        if (!TextUtils.isEmpty(value)) {
            String _value = value.toUpperCase();

            if(_value.startsWith("X-")) {
                final int length = _value.length();
                boolean allo = true;
                // only letters and dashes are allowed in the property name
                for(int o = 0; allo && o < length; o++) {
                    char c = _value.charAt(o);
                    allo = c == '-' || (c >= 'A' && c <= 'Z');
                }

                if(allo) {
                    fields.add(mProducer.text(new VNode(_value),
                            values.getAsString(ExtendedProperties.VALUE)));
                }
            }
        }
    }

    public boolean isAllDayAsLocal() {
        return mAllDayAsLocal;
    }

    /**
     * If true, {@link Events#ALL_DAY} events in UTC are written as local
     * date-times, without a timezone, when the default timezone is not UTC.
     *
     * Defaults to false.
     */
    public void setAllDayAsLocal(boolean allDayAsLocal) {
        mAllDayAsLocal = allDayAsLocal;
    }

    /**
     * Parse comma separated dates and date-times. Dates take their time of
     * day from the specified {@link Calendar}.
     *
     * @param value
     *            comma delimited DATE or DATE-TIME ISO8601 strings
     * @param dtend
     *            a reference Calendar, the event start.
     * @return semicolon separated DATE-TIME ISO8601 string.
     */
    protected String asDateTimes(String value, Calendar dtend) {
        // Returns null for a null or empty value. Entries that can't be parsed are skipped, so the
        // result can be an empty string.
        String dateTimes = null;

        if (!TextUtils.isEmpty(value)) {
            String[] datetimes = value.split(",");
            StringBuilder builder = new StringBuilder(value.length());
            Calendar calendar;
            TimeZone tz = dtend.getTimeZone();

            for (int o = 0; o < datetimes.length; o++) {
                // An entry with no 'T' is treated as a date and gets the reference's hour, minute
                // and second in the reference zone. An entry with a 'T' is parsed as a date-time
                // in that zone.
                calendar = datetimes[o].indexOf('T') == -1 ?
                        date(datetimes[o], dtend) :
                        Calendar2Util.asDateTime(datetimes[o], tz);

                if (calendar != null) {
                    // Separators go only between entries that were written, so skipped entries
                    // leave no empty slots.
                    if (builder.length() > 0) {
                        builder.append(';');
                    }

                    builder.append(Calendar2Util.asDateTime(calendar));
                }
            }

            dateTimes = builder.toString();
        }

        return dateTimes;
    }

    /**
     * Parse a date as a DATE-TIME in the timezone of the reference Calendar,
     * taking the time of day from the reference.
     *
     * @param date
     *            the date string
     * @param dtend
     *            the reference time
     * @return the date with the time of day of the reference, or null if
     *         the date can't be parsed.
     */
    private Calendar date(String date, Calendar dtend) {
        // The reference's time of day is copied in after parsing and the milliseconds are zeroed.
        // A ParseException leaves calendar null, and asDateTimes skips it.
        Calendar calendar = null;

        if (date != null && dtend != null) {
            TimeZone tz = dtend.getTimeZone();
            SimpleDateFormat sdf = Calendar2Util.date(tz);

            try {
                calendar = Calendar2Util.calendar(tz, sdf.parse(date));

                calendar.set(Calendar.HOUR_OF_DAY, dtend.get(Calendar.HOUR_OF_DAY));
                calendar.set(Calendar.MINUTE, dtend.get(Calendar.MINUTE));
                calendar.set(Calendar.SECOND, dtend.get(Calendar.SECOND));
                calendar.set(Calendar.MILLISECOND, 0);
            } catch (ParseException e) {
                // nothing to do.
            }
        }

        return calendar;
    }

    /**
     * Formats a timezone offset in milliseconds as a vCalendar TZ value.
     */
    protected String asTZ(int rawOffset) {
        // The offset is truncated to whole seconds before the sign test. Example: -18000000 ms is
        // -18000 s, normalized to 5 hours and written -05; +19800000 ms is written +05:30. Hours
        // are padded to two digits, and minutes are written only when they are nonzero.
        boolean offset = rawOffset / 1000 >= 0;
        int msOffset = Math.abs(rawOffset / 1000);
        Duration duration = new Duration(false, 0, 0, 0, msOffset);
        duration.normalize();
        StringBuilder tz = new StringBuilder();

        if (offset) {
            tz.append('+');
        } else {
            tz.append('-');
        }
        if(duration.hours < 10) {
            tz.append('0');
        }
        tz.append(duration.hours);

        if (duration.minutes > 0) {
            tz.append(':');
            if(duration.minutes < 10) {
                tz.append('0');
            }
            tz.append(duration.minutes);
        }

        return tz.toString();
    }

    /**
     * Confidential and private levels map to their own class; every other level, default included,
     * becomes PUBLIC.
     */
    private String asCLASS(int access_level) {
        String clazz = null;

        switch (access_level) {
        case Events.ACCESS_CONFIDENTIAL:
            clazz = "CONFIDENTIAL";
            break;

        case Events.ACCESS_PRIVATE:
            clazz = "PRIVATE";
            break;

        default:
            clazz = "PUBLIC";
        }

        return clazz;
    }

    /**
     * Uses the spelling CANCELLED; any code other than canceled or tentative is written as
     * CONFIRMED.
     */
    private String asSTATUS(int status) {
        String state = null;

        switch (status) {
        case Events.STATUS_CANCELED:
            state = "CANCELLED";
            break;

        case Events.STATUS_TENTATIVE:
            state = "TENTATIVE";
            break;

        case Events.STATUS_CONFIRMED:
        default:
            state = "CONFIRMED";
        }

        return state;
    }

    /**
     * TRANSP is numeric: free is 1, and busy or any other availability, tentative included, is 0.
     */
    private String asTRANSP(int availability) {
        String state = null;

        switch (availability) {
        case Events.AVAILABILITY_FREE:
            state = "1";
            break;

        case Events.AVAILABILITY_BUSY:
        default:
            state = "0";
        }

        return state;
    }

    @Override
    public String mimeType(ArrayList<CalendarHandler.Row> rows) {
        // The MIME type is the same for every row set.
        return "text/x-vcalendar";
    }

    /**
     * Producer whose nodes are exactly the encoder's shared field list, read when nodes() is
     * called, so it yields the list as serialize left it.
     */
    static class VCalendarProducer extends V21Producer<Void> {
        private final ArrayList<VNode> mFields;

        public VCalendarProducer(ArrayList<VNode> fields) {
            super();
            mFields = fields;
            prefixParameters = true;
            padB64 = true;
            // UTF-8 here matches the charset name serialize passes to encode.
            charset = Charset.forName("UTF-8");
        }

        @Override
        public Iterator<VNode> nodes() {
            return mFields.iterator();
        }
    }
}
