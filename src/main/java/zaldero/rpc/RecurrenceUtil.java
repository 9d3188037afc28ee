package zaldero.rpc;

import java.util.TimeZone;

import biweekly.ICalVersion;
import biweekly.io.ParseContext;
import biweekly.io.TimezoneInfo;
import biweekly.io.WriteContext;
import biweekly.io.scribe.property.RecurrenceRuleScribe;
import biweekly.parameter.ICalParameters;
import biweekly.property.RecurrenceRule;
import biweekly.util.DateTimeComponents;
import biweekly.util.Frequency;
import biweekly.util.ICalDate;
import biweekly.util.Recurrence;

/**
 * Converts repeat rules between the vCalendar 1.0 basic recurrence rule grammar (BRRG, e.g.
 * "W1 MO TH #10") and RFC 2445 (e.g. "FREQ=WEEKLY;COUNT=10;INTERVAL=1;BYDAY=MO,TH").
 */
public final class RecurrenceUtil {

	/**
	 * The end of a rule. A fresh (empty) Bounds passed with an RRULE receives that rule's end; a
	 * filled one passed with an EXRULE supplies the end the EXRULE does not state itself.
	 */
	public static class Bounds {
		public ICalDate until;
		public int count;
	}

	private static final RecurrenceRuleScribe SCRIBE = new RecurrenceRuleScribe();

	private RecurrenceUtil() {
	}

	/**
	 * Converts a vCalendar 1.0 rule to RFC 2445. An end date without "Z" is local time in tz.
	 *
	 * @return the RFC 2445 rule, or null when the rule cannot be read
	 */
	public static String getRFC2445FromBRRG(String brrg, TimeZone tz, Bounds bounds) {
		if (brrg == null || brrg.trim().length() == 0)
			return null;
		final String text = brrg.trim().replaceAll("\\s+", " ");
		final Recurrence recurrence;
		try {
			final ParseContext context = new ParseContext();
			context.setVersion(ICalVersion.V1_0);
			recurrence = SCRIBE.parseText(text, null, new ICalParameters(), context).getValue();
		} catch (RuntimeException e) {
			return null;
		}
		if (recurrence == null || recurrence.getFrequency() == null)
			return null;
		final Recurrence.Builder builder = new Recurrence.Builder(recurrence);
		ICalDate until = recurrence.getUntil();
		if (until != null && until.hasTime() && !until.getRawComponents().isUtc() && tz != null) {
			// Read in the JVM's zone by the parser; the rule's local time belongs to the event's zone.
			final DateTimeComponents local = until.getRawComponents();
			until = new ICalDate(local.toDate(tz), local, true);
			builder.until(until);
		}
		final Integer count = recurrence.getCount();
		if (bounds != null) {
			if (bounds.until == null && bounds.count < 1) {
				bounds.until = until;
				bounds.count = count == null ? 0 : count;
			} else if (!statesEnd(text)) {
				// Without a "#n" or end date the rule would default to #2 occurrences.
				builder.count(bounds.until == null ? Integer.valueOf(bounds.count) : null);
				builder.until(bounds.until);
			}
		}
		return SCRIBE.writeText(new RecurrenceRule(builder.build()),
				new WriteContext(ICalVersion.V2_0, new TimezoneInfo(), null));
	}

	/**
	 * Converts an RFC 2445 rule to vCalendar 1.0.
	 *
	 * @return the vCalendar 1.0 rule, or "" when there is none or it cannot be read
	 */
	public static String getBRRGFromRFC2445(String rfc2445) {
		if (rfc2445 == null || rfc2445.trim().length() == 0)
			return "";
		final Recurrence recurrence;
		try {
			final ParseContext context = new ParseContext();
			context.setVersion(ICalVersion.V2_0);
			recurrence = SCRIBE.parseText(rfc2445.trim(), null, new ICalParameters(), context).getValue();
		} catch (RuntimeException e) {
			return "";
		}
		if (recurrence == null || recurrence.getFrequency() == null)
			return "";
		String brrg;
		try {
			brrg = SCRIBE.writeText(new RecurrenceRule(recurrence),
					new WriteContext(ICalVersion.V1_0, new TimezoneInfo(), null));
		} catch (RuntimeException e) {
			return "";
		}
		if (recurrence.getFrequency() == Frequency.YEARLY && brrg.startsWith("YD")
				&& recurrence.getByYearDay().isEmpty() && recurrence.getByMonth().isEmpty()
				&& recurrence.getByMonthDay().isEmpty() && recurrence.getByDay().isEmpty()) {
			// A plain yearly rule repeats on the start's date: "YM" keeps month and day, where "YD"
			// would keep the day of the year and drift by one after 28 February in leap years.
			brrg = "YM" + brrg.substring(2);
		}
		return brrg;
	}

	/** Whether a vCalendar 1.0 rule ends in "#n" or an end date. */
	private static boolean statesEnd(String brrg) {
		final String last = brrg.substring(brrg.lastIndexOf(' ') + 1);
		return last.startsWith("#") || last.matches("\\d{8}(T\\d{6}Z?)?");
	}
}
