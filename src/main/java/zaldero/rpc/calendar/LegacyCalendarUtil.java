/*
 * Converts between epoch times, calendars and compact date strings in the forms yyyyMMddTHHmmss,
 * the same with a trailing Z, and yyyyMMdd. Three shared format templates are cloned on each call,
 * so every caller gets its own SimpleDateFormat; the Z form is fixed to UTC and the others take
 * the caller's zone. Parsing picks the Z or local pattern by the text's last character, and
 * formatting picks it by whether the calendar's zone has UTC rules.
 */
package zaldero.rpc.calendar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class LegacyCalendarUtil {

    public static final TimeZone UTC = TimeZone.getTimeZone("UTC");
    /**
     * These shared formats serve as templates for the factory methods below, which hand out clones
     * because SimpleDateFormat keeps mutable state while parsing and formatting.
     */
    public static final SimpleDateFormat LOCAL = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
    public static final SimpleDateFormat ZULU = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
    public static final SimpleDateFormat DATE = new SimpleDateFormat("yyyyMMdd");
    static {
        ZULU.setTimeZone(LegacyCalendarUtil.UTC);
    }

    public static GregorianCalendar calendar( final TimeZone tz, final long epoch) {
        final GregorianCalendar greg = new GregorianCalendar(tz);
        // Negative epochs are clamped to 0, so any earlier instant yields the epoch start.
        greg.setTimeInMillis(Math.max(0, epoch));
        return greg;
    }

    public static GregorianCalendar calendar(final TimeZone tz, final Date date) {
        // A null zone is rejected here before the calendar is built.
        if (tz == null)
            throw new NullPointerException();
        final GregorianCalendar greg = new GregorianCalendar(tz);
        greg.setTime(date);
        return greg;
    }

    public static boolean isUTC(final TimeZone tz) {
        // hasSameRules compares offset and daylight rules rather than ids, so a zone such as GMT
        // also counts as UTC and formats with the Z pattern.
        return (tz != null) && LegacyCalendarUtil.UTC.hasSameRules(tz);
    }

    public static SimpleDateFormat zulu() {
        return (SimpleDateFormat) LegacyCalendarUtil.ZULU.clone();
    }

    public static SimpleDateFormat date(final TimeZone tz) {
        final SimpleDateFormat sdf = (SimpleDateFormat) LegacyCalendarUtil.DATE.clone();
        if (tz != null)
            sdf.setTimeZone(tz);
        return sdf;
    }

    public static SimpleDateFormat local(final TimeZone tz) {
        final SimpleDateFormat sdf = (SimpleDateFormat) LegacyCalendarUtil.LOCAL.clone();
        if (tz != null)
            sdf.setTimeZone(tz);
        return sdf;
    }

    public static java.util.Calendar asDateTime(final String strfdate, final TimeZone tz) {
        if (strfdate == null)
            return null;
        // Any text ending in Z is parsed as UTC whatever tz is; other text is read in tz. The
        // returned calendar is always in tz, but it holds the same instant either way.
        final SimpleDateFormat sdf = strfdate.endsWith("Z") ? zulu() : local(tz);
        java.util.Calendar cal;
        try {
            cal = calendar(tz, sdf.parse(strfdate));
            return cal;
        } catch (ParseException x) {
            return null;
        }
    }

    public static String asDateTime(final long epoch, final TimeZone tz, final boolean zulu) {
        // The instant comes from calendar(tz, epoch), so a negative epoch is written as the epoch
        // start.
        return (zulu ? zulu() : local(tz)).format(calendar(tz, epoch).getTime());
    }

    public static String asDateTime(final java.util.Calendar cal) {
        return (isUTC(cal.getTimeZone()) ? zulu() : local(cal.getTimeZone())).format(cal.getTime());
    }

    public static String asDate(final java.util.Calendar cal) {
        // A null calendar yields null instead of a string.
        return (cal != null) ? date(cal.getTimeZone()).format(cal.getTime()) : null;
    }
}
