/*
 * Holds a signed span of weeks, days, hours, minutes and seconds that is built from an ISO 8601
 * style string, from the gap between two instants or from field values. It can be written back as
 * text or applied to a Calendar. between() clones both calendars and rolls the earlier one forward
 * with roll(), largest unit first, so each field counts only what the larger units left over.
 * increment() and subtract() pass the fields to Calendar.add, and normalize() runs between() again
 * to rebalance them. parse() writes only the fields named in the string, so set() clears them
 * first.
 */
package se.melterel.keso.util;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class Duration implements Comparable<Duration> {
	private static final String EMPTY = "PT0H0M0S";
	private static final char NINE = '9';
	private static final char ZERO = '0';
	/**
	 * Each *_EQ list names the fields that, together with the rolled field, must match the end
	 * calendar before roll() stops counting that unit.
	 */
	private static final int[] WEEKS_EQ = { Calendar.YEAR };
	private static final int[] DAYS_EQ = { Calendar.YEAR, Calendar.MONTH };
	private static final int[] HOURS_EQ = { Calendar.YEAR, Calendar.MONTH, Calendar.WEEK_OF_MONTH, Calendar.DAY_OF_MONTH };
	private static final int[] MINUTES_EQ = { Calendar.YEAR, Calendar.MONTH, Calendar.WEEK_OF_MONTH, Calendar.HOUR_OF_DAY };
	private static final int[] SECONDS_EQ = { Calendar.YEAR, Calendar.MONTH, Calendar.WEEK_OF_MONTH, Calendar.HOUR_OF_DAY, Calendar.MINUTE };
	/**
	 * The sign is kept apart from the unit fields; add() skips any field that is zero or negative.
	 */
	public boolean negative;
	public int weeks;
	public int days;
	public int hours;
	public int minutes;
	public int seconds;

	public Duration() {
	}

	/**
	 * Both instants are read in the same time zone, so day and hour boundaries, and so the counts,
	 * follow that zone.
	 */
	public Duration(long startMillis, long endMillis, TimeZone timeZone) {
		GregorianCalendar calendar = new GregorianCalendar(timeZone);
		calendar.setTimeInMillis(startMillis);
		GregorianCalendar calendar2 = new GregorianCalendar(timeZone);
		calendar2.setTimeInMillis(endMillis);
		between(calendar, calendar2);
	}

	/**
	 * A malformed string does not throw; parsing just stops, and fields it has not reached stay 0.
	 */
	public Duration(String string) {
		if (string == null) throw new NullPointerException();
		parse(string);
	}

	public Duration(Calendar startCalendar, Calendar endCalendar) {
		between(startCalendar, endCalendar);
	}

	public Duration(Duration duration) {
		negative = duration.negative;
		weeks = duration.weeks;
		days = duration.days;
		hours = duration.hours;
		minutes = duration.minutes;
		seconds = duration.seconds;
	}

	public Duration(boolean negative, int weeks) {
		this.negative = negative;
		this.weeks = weeks;
	}

	public Duration(boolean negative, int days, int hours, int minutes, int seconds) {
		this.negative = negative;
		this.days = days;
		this.hours = hours;
		this.minutes = minutes;
		this.seconds = seconds;
	}

	/**
	 * This will add up the duration to the specified Calendar. If negative it will increase by
	 * the negative alternative.
	 */
	private void add(int negative, Calendar calendar) {
		// Fields are applied weeks first, each in its own unit and multiplied by the sign factor
		// of 1 or -1.
		if (weeks > 0) calendar.add(Calendar.WEEK_OF_YEAR, weeks * negative);
		if (this.days > 0) calendar.add(Calendar.DAY_OF_MONTH, this.days * negative);
		if (this.hours > 0) calendar.add(Calendar.HOUR_OF_DAY, this.hours * negative);
		if (this.minutes > 0) calendar.add(Calendar.MINUTE, this.minutes * negative);
		if (this.seconds > 0) calendar.add(Calendar.SECOND, this.seconds * negative);
	}

	private boolean equal(Calendar cal1, Calendar cal2, int[] fieldIds) {
		boolean equal = true;
		// The loop stops at the first field that differs.
		for (int index = 0; equal && index < fieldIds.length; ++index) {
			int fieldId = fieldIds[index];
			if (cal1.get(fieldId) != cal2.get(fieldId)) {
				equal = false;
			} else {
				equal = true;
			}
		}
		return equal;
	}

	/**
	 * Parses an ISO 8601 style duration such as "-P1DT2H3M4S" or "P2W"; parsing stops at the first unknown character.
	 */
	private void parse(String duration) {
		int length;
		negative = false;
		length = duration.length();
		// Strings of length 0 or 1 leave all fields as they were.
		if (length > 1) {
			char[] array;
			int index;
			array = duration.toCharArray();
			switch (array[0]) {
				case '+':
				case '-':
					negative = array[0] == '-';
					index = 1;
					break;
				default:
					index = 0;
					break;
			}
			// Nothing is parsed without a P after the optional sign. Digits build up in value
			// until a unit letter stores it and clears it: "-P3DT4M" gives negative, days 3 and
			// minutes 4.
			if (array[index] == 'P') {
				int value;
				value = 0;
				index++;
				loop: while (index != -1 && index < length) {
					int ch = array[index];
					switch (ch) {
						case ZERO:
						case '1':
						case '2':
						case '3':
						case '4':
						case '5':
						case '6':
						case '7':
						case '8':
						case NINE:
							value = value * 10 + (ch - ZERO);
							break;
						case 'D':
							days = value;
							value = 0;
							break;
						case 'H':
							hours = value;
							value = 0;
							break;
						// M always sets minutes, whether it comes before or after T.
						case 'M':
							minutes = value;
							value = 0;
							break;
						case 'S':
							seconds = value;
							value = 0;
							break;
						// T only separates the date and time parts, and any digits in front of it
						// that have no unit are dropped.
						case 'T':
							value = 0;
							break;
						case 'W':
							weeks = value;
							value = 0;
							break;
						default:
							break loop;
					}
					index++;
				}
			}
		}
	}

	/**
	 * Moves startCalendar forward one rollFieldId step at a time while it is before the end, and
	 * stops once that field and all resetFieldIds match the end. A step past the end is undone.
	 * Example: from 10:50 to 12:10 the hour roll reaches 12:50, which is after the end, so it
	 * backs up to 11:50 and counts 1; the minute roll then counts 20 up to 12:10.
	 */
	private int roll(Calendar startCalendar, Calendar endCalendar, int rollFieldId, int[] resetFieldIds) {
		int iterations = 0;
		while (startCalendar.before(endCalendar)) {
			if (startCalendar.get(rollFieldId) == endCalendar.get(rollFieldId)) {
				if (equal(startCalendar, endCalendar, resetFieldIds)) return iterations;
			}
			startCalendar.add(rollFieldId, 1);
			iterations++;
		}
		if (iterations > 0 && startCalendar.after(endCalendar)) {
			startCalendar.add(rollFieldId, -1);
			iterations--;
		}
		return iterations;
	}

	/**
	 * Calculate the duration between the two specified calendars. Unlike the
	 * constructor; this will reuse this object.
	 */
	public void between(Calendar startCalendar, Calendar endCalendar) {
		// Cloning leaves the caller's calendars unchanged, and clearing milliseconds makes
		// differences under a second not count.
		Calendar calendar1 = (Calendar)startCalendar.clone();
		Calendar calendar2 = (Calendar)endCalendar.clone();
		calendar1.set(Calendar.MILLISECOND, 0);
		calendar2.set(Calendar.MILLISECOND, 0);
		// The span is always measured forward from the earlier calendar, and the sign is kept in
		// negative.
		negative = calendar2.before(calendar1);
		if (negative) {
			Calendar swap = calendar1;
			calendar1 = calendar2;
			calendar2 = swap;
		}
		// Each roll leaves calendar1 moved forward, so the next smaller unit counts only what
		// remains.
		weeks = roll(calendar1, calendar2, Calendar.WEEK_OF_YEAR, WEEKS_EQ);
		days = roll(calendar1, calendar2, Calendar.DAY_OF_MONTH, DAYS_EQ);
		hours = roll(calendar1, calendar2, Calendar.HOUR_OF_DAY, HOURS_EQ);
		minutes = roll(calendar1, calendar2, Calendar.MINUTE, MINUTES_EQ);
		seconds = roll(calendar1, calendar2, Calendar.SECOND, SECONDS_EQ);
		// Weeks are kept only for a span of whole weeks; otherwise they fold into days, so 1 week
		// and 2 hours becomes 7 days and 2 hours.
		if (days != 0 || hours != 0 || minutes != 0 || seconds != 0) {
			days += weeks * 7;
			weeks = 0;
		}
	}

	@Override
	/** Compares the duration. ONLY the duration not the duration in relation to a start date and a end date. */
	public int compareTo(Duration duration) {
		if (this != duration) {
			long difference, difference2;
			// A null argument counts as greater than this duration.
			if (duration == null) return -1;
			// Both sides are totalled in seconds as longs without using negative, so -PT1H and
			// PT1H compare equal.
			difference = seconds + minutes * 60L + hours * 3600L + days * 86400L + weeks * 604800L;
			difference2 = duration.seconds + duration.minutes * 60L + duration.hours * 3600L + duration.days * 86400L + duration.weeks * 604800L;
			if (difference > difference2) {
				return 1;
			}
			if (difference < difference2) {
				return -1;
			}
		}
		return 0;
	}

	@Override
	public boolean equals(Object o) {
		boolean equals;
		equals = false;
		if (o instanceof Duration) {
			Duration duration;
			duration = (Duration)o;
			// Unlike compareTo, this needs the same sign and identical fields, so P1W and P7D are
			// not equal.
			equals = duration.negative == negative && duration.weeks == weeks && duration.days == days && duration.hours == hours && duration.minutes == minutes && duration.seconds == seconds;
		}
		return equals;
	}

	@Override
	public int hashCode() {
		int prime;
		prime = 31;
		return prime * (((13 * (27 * ((negative ? 1231 : 1237) + prime) + weeks) + days) * prime + hours) * prime + minutes) + seconds;
	}

	/**
	 * This will add up the duration to the specified Calendar or subtract it depending if the duration is negative.
	 */
	public void increment(Calendar calendar) {
		add(negative ? -1 : 1, calendar);
	}

	public boolean is0() {
		return weeks == 0 && days == 0 && hours == 0 && minutes == 0 && seconds == 0;
	}

	/**
	 * Adds this duration to the current time and measures the gap again with between(), which
	 * rebalances the fields: 90 minutes becomes 1 hour 30 minutes.
	 */
	public void normalize() {
		Calendar currentCalendar;
		Calendar offsetCalendar;
		currentCalendar = Calendar.getInstance();
		offsetCalendar = (Calendar)currentCalendar.clone();
		increment(offsetCalendar);
		between(currentCalendar, offsetCalendar);
	}

	/**
	 * Reset to the specified duration. This will overwrite reset the current data in favor of the specified duration.
	 */
	public void set(String duration) {
		negative = false;
		seconds = 0;
		minutes = 0;
		hours = 0;
		days = 0;
		weeks = 0;
		parse(duration);
	}

	/**
	 * This will subtract the duration from the specified Calendar. If negative it will decrease by the negative alternative.
	 */
	public void subtract(Calendar calendar) {
		add(negative ? 1 : -1, calendar);
	}

	/**
	 * The compact version will exclude 0 values except if all fields are 0 then "PT0H0M0S is returned".
	 */
	public String toCompactString() {
		StringBuilder builder;
		boolean time;
		builder = new StringBuilder();
		// Example: 30 seconds gives "PT30S" here but "PT0H0M30S" from toString().
		if (weeks == 0 && days == 0 && hours == 0 && minutes == 0 && seconds == 0) {
			builder.append(EMPTY);
		} else {
			time = hours != 0 || minutes != 0 || seconds != 0;
			if (negative) builder.append('-');
			builder.append('P');
			// Weeks are written with W only when there are no days and no time part; otherwise
			// they turn into days, so 2 weeks and 3 days gives "P17D".
			if (weeks != 0 && !time) {
				if (days != 0) {
					builder.append(weeks * 7 + days);
					builder.append('D');
				} else {
					builder.append(weeks);
					builder.append('W');
				}
			} else {
				if (days != 0 || weeks != 0) {
					builder.append(weeks * 7 + days);
					builder.append('D');
				}
				if (time) {
					builder.append('T');
					if (hours != 0) {
						builder.append(hours);
						builder.append('H');
					}
					if (minutes != 0) {
						builder.append(minutes);
						builder.append('M');
					}
					if (seconds != 0) {
						builder.append(seconds);
						builder.append('S');
					}
				}
			}
		}
		return builder.toString();
	}

	public String toMalformedSeconds() {
		int combinedSeconds;
		// The sign is not written, unlike in toSeconds().
		combinedSeconds = seconds + minutes * 60 + hours * 3600 + days * 86400 + weeks * 604800;
		return "P" + combinedSeconds + 'S';
	}

	public String toSeconds() {
		StringBuilder builder;
		long combinedSeconds;
		builder = new StringBuilder();
		// Every field is folded into one count of seconds: 1 day and 2 hours gives "PT93600S".
		combinedSeconds = seconds + minutes * 60L + hours * 3600L + days * 86400L + weeks * 604800L;
		if (negative) builder.append('-');
		return builder.append('P').append('T').append(combinedSeconds).append('S').toString();
	}

	/** This is the XMLSchema duration representation. */
	@Override
	public String toString() {
		StringBuilder builder;
		boolean time;
		builder = new StringBuilder();
		if (weeks == 0 && days == 0 && hours == 0 && minutes == 0 && seconds == 0) {
			builder.append(EMPTY);
		} else {
			time = hours != 0 || minutes != 0 || seconds != 0;
			if (negative) builder.append('-');
			builder.append('P');
			if (weeks != 0 && !time) {
				if (days != 0) {
					builder.append(weeks * 7 + days);
					builder.append('D');
				} else {
					builder.append(weeks);
					builder.append('W');
				}
			} else {
				if (days != 0 || weeks != 0) {
					builder.append(weeks * 7 + days);
					builder.append('D');
				}
				// Once there is any time part, hours are always written, and minutes are written
				// whenever seconds are, so 5 minutes gives "PT0H5M".
				if (time) {
					builder.append('T');
					builder.append(hours);
					builder.append('H');
					if (minutes != 0 || seconds != 0) {
						builder.append(minutes);
						builder.append('M');
						if (seconds != 0) {
							builder.append(seconds);
							builder.append('S');
						}
					}
				}
			}
		}
		return builder.toString();
	}

	/** Formats the hours and minutes as a time zone offset, such as "+01:30". */
	public String toTimeZone() {
		StringBuilder builder;
		builder = new StringBuilder();
		builder.append(negative ? '-' : '+');
		// Only hours and minutes are used: hours below 10 get a leading zero and zero minutes are
		// left off, so 1 hour gives "+01".
		if (hours < 10) builder.append('0');
		builder.append(hours);
		if (minutes != 0) {
			builder.append(':');
			if (minutes < 10) builder.append('0');
			builder.append(minutes);
		}
		return builder.toString();
	}
}
