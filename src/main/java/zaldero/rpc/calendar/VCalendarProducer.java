/*
 * Builds a vCalendar 1.0 document for one event as a flat list of VNode properties, read from the
 * current row of an event cursor plus at most one reminder row from an alarm cursor. The
 * constructor resolves every column index once. nodes() then reads the row, resolves the event's
 * time zone and derives the end time. It emits BEGIN and VERSION, an optional TZ, the VEVENT
 * properties and the END markers in that order. The helpers str, rule, dates and time each build
 * one property from the same cursor. Both cursors must already sit on the wanted rows before
 * nodes() runs; when single is set, nodes() closes them, so a second call would read from closed
 * cursors.
 */
package zaldero.rpc.calendar;

import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import se.melterel.keso.pim.zaldero.V21Producer;
import se.melterel.keso.pim.zaldero.VNode;
import se.melterel.keso.pim.zaldero.VValue;
import se.melterel.keso.util.Duration;

import zaldero.rpc.RecurrenceUtil;

public class VCalendarProducer extends V21Producer<Void> {
	private final TimeZone mCalendarTimeZone;
	/**
	 * When true, nodes() closes both cursors in its finally block, whether building succeeded or
	 * not; when false the caller keeps ownership of them.
	 */
	private boolean single;
	private Cursor eventCursor;
	private Cursor alarmCursor;
	/**
	 * Passed to LegacyCalendarUtil.asDateTime for every time value, and when true it also keeps
	 * the TZ property from being written.
	 */
	private boolean utc;
	
	/**
	 * Column positions resolved once in the constructor; getColumnIndexOrThrow makes construction
	 * fail if any event column is missing, so these indexes are never -1.
	 */
	private final int tz_idx;
	private final int transp_idx;
	private final int summary_idx;
	private final int description_idx;
	private final int location_idx;
	private final int status_idx;
	private final int rrule_idx;
	private final int rdate_idx;
	private final int exrule_idx;
	private final int exdate_idx;
	private final int dtstart_idx;
	private final int dtend_idx;
	private final int duration_idx;
	private final int class_idx;
	private final int has_alarm_idx;
	/**
	 * Set to -1 when no alarm cursor is given; nodes() reads it only after checking that
	 * alarmCursor is not null.
	 */
	private final int r_minutes_idx;

	public VCalendarProducer(final TimeZone calendarTimeZone,
			final Cursor event, final Cursor alarm, final boolean single) {
		// Defaults to UTC mode.
		this(true, calendarTimeZone, event, alarm, single);
	}
	
	public VCalendarProducer(boolean utc, final TimeZone calendarTimeZone,
			final Cursor event, final Cursor alarm, final boolean single) {
		this.utc = utc;
		mCalendarTimeZone = calendarTimeZone;
		this.single = single;
		eventCursor = event;
		alarmCursor = alarm;
		prefixParameters = true;

		tz_idx = eventCursor.getColumnIndexOrThrow("eventTimezone");
		transp_idx = eventCursor.getColumnIndexOrThrow("transparency");
		summary_idx = eventCursor.getColumnIndexOrThrow("title");
		description_idx = eventCursor
				.getColumnIndexOrThrow("description");
		location_idx = eventCursor.getColumnIndexOrThrow("eventLocation");
		status_idx = eventCursor.getColumnIndexOrThrow("eventStatus");
		rrule_idx = eventCursor.getColumnIndexOrThrow("rrule");
		rdate_idx = eventCursor.getColumnIndexOrThrow("rdate");
		exrule_idx = eventCursor.getColumnIndexOrThrow("exrule");
		exdate_idx = eventCursor.getColumnIndexOrThrow("exdate");
		dtstart_idx = eventCursor.getColumnIndexOrThrow("dtstart");
		dtend_idx = eventCursor.getColumnIndexOrThrow("dtend");
		duration_idx = eventCursor.getColumnIndexOrThrow("duration");
		class_idx = eventCursor.getColumnIndexOrThrow("visibility");
		has_alarm_idx = eventCursor.getColumnIndexOrThrow("hasAlarm");

		if (alarm == null) {
			r_minutes_idx = -1;
		} else {
			r_minutes_idx = alarmCursor
					.getColumnIndexOrThrow("minutes");
		}
	}

	/**
	 * Returns null because the node list is built straight from the cursors in nodes(); the Void
	 * model carries nothing.
	 */
	@Override
	protected Collection<VNode> marshall(final Void model) {
		return null;
	}

	@Override
	public Iterator<VNode> nodes() {
		List<VNode> list;
		try {
			list = new ArrayList<VNode>();
			
			Calendar calendarEnd;
			
			
			TimeZone calTimeZone;
			
			// Even though the database may contain a time zone specification such
			// as GMT+1, Africa/Cairo or any other string identifying a time zone,
			// in UTC mode these time zones will not be sent and times are
			// instead suffixed with Z.
			String etz = eventCursor.getString(tz_idx);
			// A null time zone column falls back to the calendar's own zone.
			if (etz == null) {
				calTimeZone = mCalendarTimeZone;
			} else {
				// The stored zone ID decides the zone for every time value of this event.
				calTimeZone = TimeZone.getTimeZone(etz);
				if (calTimeZone == null) {
					calTimeZone = mCalendarTimeZone;
				}
			}
			
			// tz is true only when LegacyCalendarUtil.isUTC accepts the event zone and the
			// producer is not in UTC mode; it alone decides whether a TZ property is written.
			boolean tz = LegacyCalendarUtil.isUTC(calTimeZone) && !utc;

			Calendar calendarStart = LegacyCalendarUtil.calendar(calTimeZone,
					eventCursor.getLong(dtstart_idx));

			// The end comes from dtend when present, otherwise from the start advanced by the
			// parsed duration, otherwise it equals the start; for example a one-hour duration on a
			// 10:00 start gives an 11:00 end.
			if (!eventCursor.isNull(dtend_idx)) {
				calendarEnd = LegacyCalendarUtil.calendar(calTimeZone,
						eventCursor.getLong(dtend_idx));
			} else if (!eventCursor.isNull(duration_idx)) {
				Duration d = new Duration(eventCursor.getString(duration_idx));
				// Cloned so that incrementing the end leaves the start unchanged.
				calendarEnd = (Calendar) calendarStart.clone();
				d.increment(calendarEnd);
			} else {
				// Same instance as the start; neither calendar is modified after this point, only
				// read or cloned.
				calendarEnd = calendarStart;
			}

			list.add(new VNode("BEGIN", new VValue("VCALENDAR")));
			list.add(new VNode("VERSION", new VValue("1.0")));

			// Formats the raw offset, which ignores daylight saving, as a signed HH:MM; for
			// example -18000000 ms gives negative and 18000 seconds, which normalize() is relied
			// on to split into 5 hours and 0 minutes, so the output is -05:00.
			if (tz) {
				Duration tzDuration = new Duration();
				int offset = calTimeZone.getRawOffset();
				tzDuration.negative = offset<0;
				tzDuration.seconds = Math.abs(offset)/1000;
				tzDuration.normalize();
				
				StringBuilder sb = new StringBuilder();
				sb.append(tzDuration.negative ? '-' : '+');
				if(tzDuration.hours<10) {
					sb.append('0');
				}
				sb.append(tzDuration.hours);
				sb.append(':');
				if(tzDuration.minutes<10) {
					sb.append('0');
				}
				sb.append(tzDuration.minutes);
				
				String tzProp = sb.toString();
				list.add(new VNode("TZ", new VValue(tzProp)));
			}
			
			list.add(new VNode("BEGIN", new VValue("VEVENT")));
			// Both times go through time(), which formats in the event zone or as UTC depending on
			// utc.
			list.add(time(new VNode("DTSTART"), calendarStart, calTimeZone));
			list.add(time(new VNode("DTEND"), calendarEnd, calTimeZone));
			str(list, "SUMMARY", summary_idx);
			str(list, "DESCRIPTION", description_idx);
			str(list, "LOCATION", location_idx);

		// eventStatus 1 maps to CONFIRMED and 2 to CANCELLED; any other value, including 0, is
		// sent as TENTATIVE.
		if (status_idx != -1 && !eventCursor.isNull(status_idx)) {
			String status = "TENTATIVE";
			switch (eventCursor.getInt(status_idx)) {
			case 1:
				status = "CONFIRMED";
				break;
			case 2:
				status = "CANCELLED";
				break;
			default:
				status = "TENTATIVE";
			}
			list.add(text(new VNode("STATUS"), status));
		}

		// Only a stored 1 is sent as 1; any other non-null transparency is sent as 0.
		if (transp_idx != -1 && !eventCursor.isNull(transp_idx)) {
			String transp = "0";
			if (eventCursor.getInt(transp_idx) == 1) {
				transp = "1";
			}
			list.add(text(new VNode("TRANSP"), transp));
		}

		// visibility 1 maps to CONFIDENTIAL and 2 to PRIVATE; anything else becomes PUBLIC.
		if (class_idx != -1 && !eventCursor.isNull(class_idx)) {
			String clazz = "PUBLIC";
			switch (eventCursor.getInt(class_idx)) {
			case 1:
				clazz = "CONFIDENTIAL";
				break;
			case 2:
				clazz = "PRIVATE";
				break;
			default:
				clazz = "PUBLIC";
			}
			list.add(text(new VNode("CLASS"), clazz));
		}

			// Recurrence rules are converted from RFC 2445 syntax, while RDATE and EXDATE lists
			// pass through split on commas.
			rule(list, "RRULE", rrule_idx, calTimeZone);
			rule(list, "EXRULE", exrule_idx, calTimeZone);

			dates(list, "RDATE", rdate_idx, calTimeZone);
			dates(list, "EXDATE", exdate_idx, calTimeZone);

			// Requires the event's hasAlarm flag to be non-zero, an alarm cursor to be present,
			// and that cursor not to be past its last row.
			if (eventCursor.getInt(has_alarm_idx) != 0 && alarmCursor != null
					&& !alarmCursor.isAfterLast()) {
				// Only the reminder at the alarm cursor's current row is
				// exported, as an AALARM relative to the start time.
				Duration d = new Duration();
				d.minutes = alarmCursor.getInt(r_minutes_idx);
				// A stored -1 is treated as zero minutes, which puts the alarm at the start time;
				// a stored 15 places it 15 minutes before DTSTART.
				if (d.minutes == -1) {
					d.minutes = 0;
				}
				Calendar aalarmCal = (Calendar) calendarStart.clone();
				d.subtract(aalarmCal);

				list.add(time(new VNode("AALARM"), aalarmCal, calTimeZone));
			}

			list.add(new VNode("END", new VValue("VEVENT")));
			list.add(new VNode("END", new VValue("VCALENDAR")));
		}finally {
			if(single) {
				eventCursor.close();
				if(alarmCursor != null) {
					alarmCursor.close();
				}
			}
		}
		return list.iterator();
	}

	/**
	 * Appends the rule only when the column is non-null and the converted text is non-empty, so a
	 * rule that converts to nothing is dropped silently.
	 */
	protected void rule(List<VNode> list, String rule, int idx,
			TimeZone timeZone) {
		if (idx != -1 && !eventCursor.isNull(idx)) {
			String brrg = eventCursor.getString(idx);
			brrg = RecurrenceUtil.getBRRGFromRFC2445(brrg);
			if (!TextUtils.isEmpty(brrg)) {
				list.add(text(new VNode(rule), brrg));
			}
		}
	}

	/**
	 * Splits a comma-separated column into one multi-valued property; for example "A,B" gives the
	 * two values A and B.
	 */
	protected void dates(List<VNode> list, String name, int idx,
			TimeZone timeZone) {
		if (idx != -1 && !eventCursor.isNull(idx)) {
			final String value = eventCursor.getString(idx);
			if (!TextUtils.isEmpty(value)) {
				String[] dates = value.split(",");
				list.add(text(new VNode(name), dates));
			}
		}
	}

	/**
	 * Adds a text property for any non-null column, so an empty string is still written.
	 */
	protected void str(List<VNode> list, String prop, int index) {
		if (index != -1 && !eventCursor.isNull(index)) {
			list.add(text(new VNode(prop), eventCursor.getString(index)));
		}
	}

	/**
	 * Turns the Calendar back into epoch millis and lets LegacyCalendarUtil format it either in
	 * timeZone or as UTC, as the utc flag decides.
	 */
	protected VNode time(VNode node, Calendar calendar, TimeZone timeZone) {
		long when = calendar.getTimeInMillis();
		String dateTime = LegacyCalendarUtil.asDateTime(when, timeZone, utc);
		return text(node, dateTime);
	}

}
