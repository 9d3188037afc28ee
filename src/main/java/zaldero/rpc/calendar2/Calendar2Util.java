package zaldero.rpc.calendar2;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Date and time helper methods.
 */
public class Calendar2Util {
    /** The universal time zone is always UTC */
    public static final TimeZone UTC = TimeZone.getTimeZone("UTC"); 

    /** Date and time formats */
    public static final SimpleDateFormat 
    LOCAL = new SimpleDateFormat("yyyyMMdd'T'HHmmss"),
    ZULU = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'"),
    DATE = new SimpleDateFormat("yyyyMMdd");
    static {
        // Only ZULU is pinned to UTC, because its quoted 'Z' is literal text and gives no offset.
        // LOCAL and DATE keep the default zone until a clone sets one.
        ZULU.setTimeZone(UTC);
    }

    /** Returns a Gregorian Calendar in the specified time zone at the specified point in time. */
    public static GregorianCalendar calendar(TimeZone zone, long millis) {
        GregorianCalendar calendar = new GregorianCalendar(zone);
        // Negative times are clamped to the epoch, so any instant before 1970 formats as
        // 1970-01-01T00:00:00 UTC.
        calendar.setTimeInMillis(Math.max(0, millis));
        return calendar;
    }

    /** Returns a Gregorian Calendar in the specified time zone at the specified date. */
    public static GregorianCalendar calendar(TimeZone zone, Date date) {
        GregorianCalendar calendar = new GregorianCalendar(zone);;
        calendar.setTime(date);
        return calendar;
    }

    /** Returns a Gregorian Calendar.  */
    public static GregorianCalendar calendar(TimeZone zone, Calendar cal) {
        // Copies the wall-clock fields, not the instant: 09:00 in cal's zone becomes 09:00 in
        // zone. Milliseconds are not carried over.
        return calendar(zone, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH),
                cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
    }

    /** Returns a Gregorian Calendar. Note: month starts with zero (0). */
    public static GregorianCalendar calendar(TimeZone zone, int year, int month, int dayOfMonth, int hourOfDay, int minute, int second) {
        GregorianCalendar calendar = new GregorianCalendar(zone);
        // set() does not clear MILLISECOND, which would keep the millisecond part of the current
        // time, so it is cleared too.
        calendar.set(year, month, dayOfMonth, hourOfDay, minute, second);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /** Returns true if and only if the specified time zone is UTC. */
    public static boolean isUTC(TimeZone zone) {
        // Compares rules, not IDs, so any zone with zero offset and no daylight saving counts as
        // UTC and gets the Z suffix.
        return zone != null && UTC.hasSameRules(zone);
    }

    public static SimpleDateFormat zulu() {
        // SimpleDateFormat is not thread-safe, so callers get a clone, and their zone changes
        // never reach the shared constants.
        return (SimpleDateFormat) ZULU.clone();
    }

    public static SimpleDateFormat date(TimeZone zone) {
        SimpleDateFormat sdf = (SimpleDateFormat) DATE.clone();
        if (zone != null)
            sdf.setTimeZone(zone);
        return sdf;
    }

    public static SimpleDateFormat local(TimeZone zone) {
        SimpleDateFormat sdf = (SimpleDateFormat) LOCAL.clone();
        if (zone != null)
            sdf.setTimeZone(zone);
        return sdf;
    }

    public static Calendar asDateTime(String utc, TimeZone zone) {
        Calendar cal = null;

        if (utc != null) {
            // A trailing "Z" means UTC text. Other text is read as wall time in zone, or in the
            // default zone when zone is null. Null or unparseable input returns null.
            SimpleDateFormat sdf = utc.endsWith("Z") ? zulu(): local(zone);
            Date date;
            try {
                date = sdf.parse(utc);
                cal = calendar(zone, date);
            }
            catch (ParseException e) {
            }
        }
        
        return cal;
    }

    public static String asDateTime(long millis, TimeZone zone, boolean utc) {
        SimpleDateFormat sdf = utc ? zulu() : local(zone);
        String utf = sdf.format(calendar(zone, millis).getTime());
        return utf;
    }

    public static String asDateTime(Calendar calendar) {
        SimpleDateFormat sdf = isUTC(calendar.getTimeZone()) ? zulu() : local(calendar.getTimeZone());
        String utc = sdf.format(calendar.getTime());
        return utc;
    }

    public static String asDate(Calendar calendar) {
        String utf = null;
        
        if (calendar != null) {
            SimpleDateFormat sdf = date(calendar.getTimeZone());
            utf = sdf.format(calendar.getTime());
        }
        
        return utf;
    }

    /**
     * Appends the comma-separated EXDATE values that the list does not hold yet, so no empty
     * entry or duplicate is stored.
     */
    public static void mergeExdate(StringBuilder builder, String exdate) {
        for (String value : exdate.split(",")) {
            if (value.length() > 0 && builder.indexOf(value) == -1) {
                if (builder.length() > 0) {
                    builder.append(',');
                }
                builder.append(value);
            }
        }
    }
}
