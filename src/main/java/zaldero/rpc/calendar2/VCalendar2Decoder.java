/*
 * Decodes a vCalendar 1.0 item's bytes into content rows: the event row comes first, followed by
 * any extended-property, attendee and reminder rows. decode runs the shared VParser with a
 * VCalendarConsumer, which checks the BEGIN/VERSION/END framing and passes every other named node
 * to field() to collect Field entries. entity then maps those fields to event columns, resolves a
 * time zone, derives start, end or duration, the all-day flag and recurrence, and finally adds
 * reminder rows. The parser, input stream and email splitter are instance fields reused by every
 * decode call on the same decoder.
 */
package zaldero.rpc.calendar2;

import android.content.ContentValues;
import android.text.TextUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.TimeZone;

import se.melterel.keso.mime.MimeType;
import se.melterel.keso.pim.zaldero.V21Consumer;
import se.melterel.keso.pim.zaldero.VCalendarConstants;
import se.melterel.keso.pim.zaldero.VConsumer;
import se.melterel.keso.pim.zaldero.VException;
import se.melterel.keso.pim.zaldero.VNode;
import se.melterel.keso.pim.zaldero.VParser;
import se.melterel.keso.pim.zaldero.VValue;
import se.melterel.keso.util.DirectInputStream;
import se.melterel.keso.util.Duration;

import sync.service.rpc.IItem;

import zaldero.rpc.RecurrenceUtil;
import zaldero.rpc.contacts.EmailSplitter;

public class VCalendar2Decoder implements CalendarDecoder {
	// constants
	private static final String EXTENSION_PREFIX = "X-";
	
	// static classes
	static class VCalendarConsumer extends V21Consumer<ArrayList<Field>> {
		// fields
		private final ArrayList<Field> mFields;
		private final VCalendar2Decoder mDecoder;
		
		/**
		 * Framing flags, each set from the result of equalsNameWithValueOrThrow; close() requires
		 * all five to be true.
		 */
		private boolean mBeginVCalendar;
		private boolean mVersion;
		private boolean mBeginVEvent;
		
		private boolean mEndVCalendar;
		private boolean mEndVEvent;
		
		// methods
		public VCalendarConsumer(ArrayList<Field> fields, VCalendar2Decoder decoder) {
			// Both references are required because node() writes into the list and calls back into
			// the decoder.
			if (fields == null || decoder == null) throw new NullPointerException();
			mFields = fields;
			mDecoder = decoder;
		}
		
		@Override
		public void node(VNode next) throws VException {
			String name = next.getName();
			// Nodes without a name are skipped entirely.
			if (!TextUtils.isEmpty(name)) {
				name = name.toUpperCase();
				// Once END:VCALENDAR has been recorded, any further named node is rejected.
				if (mEndVCalendar) throw new VException("Unexpected field trailing END:VCALENDAR, " + next);
				if ("BEGIN".equals(name)) {
					// The first BEGIN is checked against VCALENDAR and every later BEGIN against
					// VEVENT.
					if (!mBeginVCalendar) {
						mBeginVCalendar = equalsNameWithValueOrThrow(
							next, 
							"BEGIN", 
							"VCALENDAR"
						);
					}
					else {
						mBeginVEvent = equalsNameWithValueOrThrow(
							next, 
							"BEGIN", 
							"VEVENT"
						);
					}
				}
				else if ("END".equals(name)) {
					// Mirrors BEGIN: the first END is checked against VEVENT and any later END
					// against VCALENDAR, so END:VEVENT must come before END:VCALENDAR.
					if (!mEndVEvent) {
						mEndVEvent = equalsNameWithValueOrThrow(
							next, 
							"END", 
							"VEVENT"
						);
					}
					else {
						mEndVCalendar = equalsNameWithValueOrThrow(
							next, 
							"END", 
							"VCALENDAR"
						);
					}
				}
				else if ("VERSION".equals(name)) {
					// Only a VERSION value of 1.0 is checked for here.
					mVersion = equalsNameWithValueOrThrow(
						next, 
						"VERSION",
						"1.0"
					);
				}
				else {
					// Every property other than the framing and VERSION lines goes to the decoder,
					// which appends it to mFields.
					mDecoder.field(this, mFields, next);
				}
			}
		}
		
		@Override
		public void close(VParser parser) throws VException {
			// Rejects input that lacks any part of the BEGIN:VCALENDAR, VERSION, BEGIN:VEVENT,
			// END:VEVENT, END:VCALENDAR frame.
			if (
				!mBeginVCalendar ||
				!mBeginVEvent ||
				!mVersion ||				
				!mEndVCalendar ||
				!mEndVEvent
			) {
				throw new VException("Invalid vCalendar object");
			}
		}
	
		@Override
		public ArrayList<Field> results() {
			// Returns the same list the constructor received, which decode also holds as fields.
			return mFields;
		}
	}

	// fields
	final TimeZone mCalendarTimeZone;
	/**
	 * Reused on every decode call: the stream is re-pointed at each item's bytes and the parser
	 * gets a new consumer each time.
	 */
	final DirectInputStream mInputStream;
	final VParser mParser;
	final EmailSplitter mEmailSplitter;
	final ContentValues mDefaultValues;
	
	// methods
	public VCalendar2Decoder(TimeZone calendarTimeZone) {
		mCalendarTimeZone = calendarTimeZone;
		mInputStream = new DirectInputStream();
		
		mParser = new VParser();
		// Stays empty here; entity copies it into each new event row as the starting column set.
		mDefaultValues = new ContentValues();
		mEmailSplitter = new EmailSplitter();
	}

	/**
	 * Overridable hook; this implementation ignores the content type and always returns a
	 * vCalendar consumer that fills the given list.
	 */
	protected VConsumer<?> getConsumer(String contentType, ArrayList<Field> fields) {
		return new VCalendarConsumer(fields, this);
	}
	
	@Override
	public ArrayList<CalendarHandler.Row> decode(IItem item) throws VException, IOException {
		final ArrayList<Field> fields = new ArrayList<Field>();
		final VConsumer<?> consumer = getConsumer(item.contentType, fields);
		
		// The consumer and the byte source must be set before parse(), since the parser feeds
		// nodes to whatever consumer is current.
		mParser.setConsumer(consumer);
		mInputStream.setByteArray(item.data);
		
		// The charset parameter of the content type overrides UTF-8, for example
		// "text/x-vcalendar; charset=ISO-8859-1"; an unparsable MIME type leaves UTF-8 in place.
		String charset = "UTF-8";
		if (!TextUtils.isEmpty(item.contentType)) {
			try {
				MimeType type = MimeType.newInstance(item.contentType);
				String value = type.getParameterValue("charset");
				if (!TextUtils.isEmpty(value)) charset = value;
			}
			catch (IllegalArgumentException e) {
				// keep the default charset
			}
		}
		
		mParser.parse(mInputStream, charset);		
		return entity(consumer, fields);
	}
	
	/**
	 * Builds the row list from the collected fields; row 0 is always the event row, which alarm()
	 * relies on when it sets hasAlarm.
	 */
	protected ArrayList<CalendarHandler.Row> entity(VConsumer<?> consumer, ArrayList<Field> fields) throws IOException {
		ArrayList<CalendarHandler.Row> rows = new ArrayList<CalendarHandler.Row>(2);
		
		final CalendarHandler.Row event = new CalendarHandler.Row(Calendar2.Events.CONTENT_URI, new ContentValues(mDefaultValues), null);
		rows.add(event);
		
		// Alarms are held back until the start time is known, because each reminder's minutes are
		// measured from it.
		final ArrayList<Field> alarms = new ArrayList<Field>(1);
		String dtstart = null, dtend = null, rrule = null, exrule = null, exdate = null, xtimezone = null;
		
		TimeZone timezone;
		final ContentValues values = event.values;
		for (Field field: fields) {
			final VValue value = field.field.getValue();
			// Fields created from a name carry property -1 and so reach the default branch.
			switch (field.property) {
			// ignored properties
			case 9:			
			case 11:
			case 13:
				break;
			// alarms
			case 15:
			case 16:
			case 17:
				alarms.add(field);
				break;
			case 20:
				attendee(consumer, rows, field.field);
				break;
			case 18:
				xtimezone = asString(value);
				break;
			case 2:
				values.put("description", asString(value));
				break;
			case 4:
				dtstart = asString(value);
				break;
			case 3:
				dtend = asString(value);
				break;
			case 10:
				rrule = asString(value);
				break;
			case 8:
				values.put("eventLocation", asString(value));
				break;
			case 7:
				exrule = asString(value);
				break;
			case 6:
				exdate = asString(value);
				break;
			case 12:
				values.put("title", asString(value));
				break;
			default: 
				// Only X- names become extended-property rows; unknown names without the prefix
				// are dropped here.
				if(field.name != null && field.name.startsWith(EXTENSION_PREFIX)) {
					ContentValues ev = new ContentValues();
					ev.put("name", field.name);
					ev.put("value", asString(value));
					
					rows.add(new CalendarHandler.Row(
						Calendar2.ExtendedProperties.CONTENT_URI, 
						ev, 
						"event_id"
					));
				}
				break;
			}
		}
		
		// default to calendar's timezone
		timezone = mCalendarTimeZone;
		
		// if a xtimezone string given
		if (!TextUtils.isEmpty(xtimezone)) {
			// A numeric offset becomes a GMT custom zone: "+05:30" gives "GMT+05:30", and "3"
			// gives "GMT+3".
			if (isTz(xtimezone)) {
				char signum = xtimezone.charAt(0);
				if (signum == '+' || signum == '-') {
					timezone = TimeZone.getTimeZone("GMT" + xtimezone);
				}
				else {
					timezone = TimeZone.getTimeZone("GMT+" + xtimezone);
				}						
			}
			else {
				// A named zone is looked up directly; since getTimeZone returns GMT for unknown
				// IDs, a GMT result for any input other than "GMT" is treated as unknown and falls
				// back to the calendar's zone.
				timezone = TimeZone.getTimeZone(xtimezone);	
				// an unknown zone ID comes back as GMT
				if ("GMT".equals(timezone.getID()) && !"GMT".equalsIgnoreCase(xtimezone)) timezone = null;
			}
			
			// default back to calendar's timezone
			if (timezone == null) timezone = mCalendarTimeZone;
		}
		
		// commit timezone
		values.put("eventTimezone", timezone.getID());
		
		// reinterpret the dates by commited timezone
		Calendar dtstartCalendar = Calendar2Util.asDateTime(dtstart, timezone);
		// Both dates are parsed in the resolved zone, so a floating local time is placed in that
		// zone.
		Calendar dtendCalendar = Calendar2Util.asDateTime(dtend, timezone);
		
		// one or both must be supplied
		if (dtstartCalendar == null && dtendCalendar == null) {
			throw new IOException("Expected DTSTART or atleast DTEND");
		}
		
		// complete patch of both
		if (dtstartCalendar == null) dtstartCalendar = (Calendar)dtendCalendar.clone();
		else if (dtendCalendar == null) dtendCalendar = (Calendar)dtstartCalendar.clone();
		
		// commit the start and either the end or, for recurring events, the duration
		values.put("dtstart", dtstartCalendar.getTimeInMillis());		
		// Shared by asAllDay and adjustForAllDay; the latter changes its fields.
		final Duration durationFacility = new Duration(dtstartCalendar, dtendCalendar);
		
		// Non-recurring events store dtend, while recurring events store a duration string and no
		// dtend; adjustForAllDay later checks which key is present.
		if (TextUtils.isEmpty(rrule)) {
			values.put("dtend", dtendCalendar.getTimeInMillis());
		}
		else {
			// Uses a separate Duration instance, so later changes to durationFacility do not
			// affect the value written here.
			values.put("duration", (new Duration(dtstartCalendar, dtendCalendar)).toString());
		}
		
		// allDay constraint
		final int allDay = asAllDay(dtstartCalendar, durationFacility);
		values.put("allDay", allDay);

		// recurrence
		recurrence(values, dtstartCalendar, timezone, rrule, exrule, null, exdate);
		
		// if all day then let rfc2445 type of event be given in utc x-timezone agnostic
		if (allDay == 1) {
			// Rewrites dtstart, dtend or duration and sets eventTimezone to UTC for all-day
			// events.
			adjustForAllDay(dtstartCalendar, dtendCalendar, durationFacility, values, timezone);
		}
		
		// process alarms
		for (Field alarm: alarms) alarm(consumer, dtstartCalendar, rows, alarm);
		
		// result
		return rows;
	}

	/**
	 * The rrule sets the bounds object, and the exrule inherits those bounds only when the rrule
	 * had an until date or a count of at least 1. The exdate is converted only for recurring
	 * events. Without an rrule, the empty or null value is still written to the rrule column.
	 */
	protected void recurrence(
		ContentValues values, 
		Calendar after,
		TimeZone timezone,
		String rrule,
		String exrule, 
		String unused, 
		String exdate
	) {
		// BRRG format
		if (!TextUtils.isEmpty(rrule)) {
			// read the rrule
			RecurrenceUtil.Bounds bounds = new RecurrenceUtil.Bounds();
			values.put("rrule", RecurrenceUtil.getRFC2445FromBRRG(rrule, timezone, bounds));
			
			// read the exrule
			if (!TextUtils.isEmpty(exrule)) {
				values.put("exrule", RecurrenceUtil.getRFC2445FromBRRG(
					exrule, 
					timezone, 
					(bounds.until == null && bounds.count < 1) ? null : bounds
				));
			}
			
			// read the exceptions
			if (!TextUtils.isEmpty(exdate)) values.put("exdate", asDateTimes(exdate, timezone));
		}
		else {
			values.put("rrule", rrule);
		}
	}
	
	/**
	 * Splits on ';', parses each piece in the given zone and joins the formatted results with
	 * commas, so "A;B" yields two zulu-formatted times. Pieces that fail to parse are skipped,
	 * which can produce an empty string; an empty input returns null.
	 */
	protected String asDateTimes(String dateTimes, TimeZone timezone) {
		if (!TextUtils.isEmpty(dateTimes)) {
			final SimpleDateFormat format = Calendar2Util.zulu();
			final String[] pieces = dateTimes.split(";");
			
			final StringBuilder builder = new StringBuilder();
			for (String piece: pieces) {
				final Calendar date = Calendar2Util.asDateTime(piece, timezone);
				if (date != null) {
					if (builder.length() > 0) builder.append(',');
					builder.append(format.format(date.getTime()));
				}
			}
			
			return builder.toString();
		}
		
		return null;
	}
	
	/**
	 * Needs a midnight start plus either a 23h59m duration, as in 00:00 to 23:59 on one day, or a
	 * whole number of days or weeks with zero hours and minutes, as in Monday 00:00 to Wednesday
	 * 00:00. A zero-length event at midnight has no days, so it is not all-day. Seconds are not
	 * examined.
	 */
	protected int asAllDay(Calendar dtstartCalendar, Duration duration) {		
		boolean allDay = false;
		
		// one must be at midnight
		final boolean dtstartIsMidnight = 
				dtstartCalendar.get(Calendar.HOUR_OF_DAY) == 0 && 
				dtstartCalendar.get(Calendar.MINUTE) == 0;
		
		// the others last whole day(s)
		boolean lastTimesDays =  ( 
		 	duration.hours == 23 && duration.minutes == 59	
		);
		
		// the others end at the end of day(s)
		boolean endsAtEndOfDay = ( 
		 	duration.hours == 0 && duration.minutes == 0	
		);
		
		if (dtstartIsMidnight && (lastTimesDays || ((duration.weeks > 0 || duration.days > 0) && endsAtEndOfDay))) allDay = true;
		
		return allDay ? 1 : 0;
	}
	
	protected void adjustForAllDay(
		Calendar dtstartCalendar, 
		Calendar dtendCalendar, 
		Duration duration, 
		ContentValues values,
		TimeZone timezone
	) {
		// A 23h59m span is rounded up to whole days, and a start zone other than UTC triggers
		// moving the start to UTC.
		final boolean lastTimesDays = duration.hours == 23 && duration.minutes == 59;		
		final boolean changeTimezone = !Calendar2Util.isUTC(timezone);
		
		if (lastTimesDays) {
			duration.hours = 0;
			duration.minutes = 0;
			duration.seconds = 0;
			// 0 days 23h59m becomes 1 day, so an end of 23:59 on day N becomes midnight at the
			// start of day N+1.
			duration.days++;
			
			// In UTC the start is already midnight UTC, so only the end or the duration needs
			// rewriting.
			if (!changeTimezone) {
				if (values.containsKey("dtend")) {
					Calendar end = (Calendar)dtstartCalendar.clone();
					duration.increment(end);
					values.put("dtend", end.getTimeInMillis());
				}
				else {
					duration.normalize();
					values.put("duration", duration.toString());
				}
			}
		}	
		// For example, local midnight on day N becomes 00:00 UTC on day N, and dtend becomes that
		// time plus the whole-day duration.
		if (changeTimezone) {
			// move the start to midnight UTC of the same date. duration is preserved
			GregorianCalendar startCalendar = Calendar2Util.calendar(
				Calendar2Util.UTC, 
				dtstartCalendar.get(Calendar.YEAR),
				dtstartCalendar.get(Calendar.MONTH),
				dtstartCalendar.get(Calendar.DAY_OF_MONTH),
				0, 0, 0
			);
			values.put("dtstart", startCalendar.getTimeInMillis());
			if (values.containsKey("dtend")) {
				duration.increment(startCalendar);
				values.put("dtend", startCalendar.getTimeInMillis());
			}
			else {
				duration.normalize();
				values.put("duration", duration.toString());
			}
		}
		// All-day events are always stored with the UTC zone, whichever branch ran above.
		values.put("eventTimezone", "UTC");
	}
	
	/**
	 * Uses the first array element as an absolute trigger time, parsed in the event start's zone,
	 * and converts the gap from trigger to start into whole minutes; a trigger at 09:45 for a
	 * 10:00 start gives 15, and seconds are dropped. A reminder whose minutes match an existing
	 * reminder row is skipped. Otherwise the reminder is added with method 1 and the event row's
	 * hasAlarm is set to 1.
	 */
	protected void alarm(VConsumer<?> consumer, Calendar startTime, ArrayList<CalendarHandler.Row> rows, Field alarmField) throws IOException {
		final VValue value = alarmField.field.getValue();
		if (value != null) {
			final String[] values = value.decodeArray();
			if (values != null && values.length > 0) {
				TimeZone timezone = startTime.getTimeZone();
				
				final Calendar trigger = Calendar2Util.asDateTime(values[0], timezone);
				if (trigger != null) {
					final Duration duration = new Duration();
					duration.between(trigger, startTime);
					duration.normalize();
					
					final int minutes = (
						duration.weeks * 10080 +
						duration.days * 1440 +
						duration.hours * 60 + 
						duration.minutes
					);
					boolean insert = true;
					
					final Iterator<CalendarHandler.Row> iterator = rows.iterator();
					while (insert && iterator.hasNext()) {
						CalendarHandler.Row row = iterator.next();
						if (Calendar2.Reminders.CONTENT_URI.equals(row.uri)) {
							// Every reminder row is created below with a minutes value, so the
							// unboxing here has a value to read.
							insert = minutes != row.values.getAsInteger("minutes").intValue();
						}
					}
					
					if (insert) {
						final ContentValues reminder = new ContentValues();
						
						reminder.put("minutes", minutes);
						reminder.put("method", 1);
						
						rows.add(new CalendarHandler.Row(
							Calendar2.Reminders.CONTENT_URI, 
							reminder, 
							"event_id"
						));
						
						rows.get(0).values.put("hasAlarm", 1);
					}					
				}			
			}
		}		
	}
	
	/**
	 * Each parameter's values are looked up through the consumer by parameter name and sorted into
	 * status, type and relationship. Within each category the last matching value wins, unmatched
	 * values are ignored, and categories with no match stay 0. The property value itself is split
	 * into a display name and an email address.
	 */
	protected void attendee(VConsumer<?> consumer, ArrayList<CalendarHandler.Row> rows, VNode attendee) throws IOException {
		final String line = asString(attendee.getValue());
		if (line != null) {
			int attendeeStatus = 0;
			int attendeeType = 0;
			int attendeeRelationship = 0;
			
			Collection<String> keys = attendee.getParameters();			
			if (keys != null) {
				for (String key: keys) {
					String [] values = consumer.parameterValues(key);
					if (values != null) {
						for (int valueIndex = 0; valueIndex < values.length; valueIndex++) {
							// Upper-casing makes the matches below case-insensitive.
							final String value = values[valueIndex].toUpperCase();
							if (
								"ACCEPTED".equals(value) ||
								"CONFIRMED".equals(value) ||
								"COMPLETED".equals(value) ||
								"DELEGATED".equals(value)
							) {
								attendeeStatus = 1; // accepted
							}
							else if ("TENTATIVE".equals(value)) {
								attendeeStatus = 4; // tentative
							}
							else if ("NEEDS ACTION".equals(value) || "SENT".equals(value)) {
								attendeeStatus = 3; // invited
							}
							else if ("DECLINED".equals(value)) {
								attendeeStatus = 2; // declined
							}
							else if ("REQUIRE".equals(value)) {
								attendeeType = 1; // required
							}
							else if (
								"REQUEST".equals(value) ||
								"IMMEDIATE".equals(value) ||
								"FYI".equals(value)
							) {
								attendeeType = 2; // optional
							}
							else if (
								"ATTENDEE".equals(value) ||
								"DELEGATE".equals(value) ||
								"OWNER".equals(value)
							) {
								attendeeRelationship = 1; // attendee
							}							
							else if ("ORGANIZER".equals(value)) {
								attendeeRelationship = 2; // organizer
							}
						}						
					}
				}
			}
			
			final EmailSplitter.EmailAddress address = new EmailSplitter.EmailAddress();
			mEmailSplitter.split(address, line);
			ContentValues values = new ContentValues();
			
			values.put("attendeeStatus", attendeeStatus);
			values.put("attendeeType", attendeeType);
			values.put("attendeeRelationship", attendeeRelationship);
			values.put("attendeeName", address.getDisplayName());
			values.put("attendeeEmail", address.getEmailAddress());
			
			rows.add(new CalendarHandler.Row(
				Calendar2.Attendees.CONTENT_URI, 
				values, 
				"event_id"
			));
		}
	}
	
	/**
	 * The name is never null here because the consumer only calls this for non-empty names.
	 */
	protected void field(VConsumer<?> consumer, ArrayList<Field> fields, VNode next) throws VException {
		String name = next.getName().toUpperCase();
			
		// X- names are stored upper-cased so that entity's prefix test matches them.
		if (name.startsWith(EXTENSION_PREFIX)) {
			fields.add(new Field(name, next));
			return;
		}
		
		final int property = VCalendarConstants.property(name);
		// unknown properties keep their original name
		if (property == -1) {
			// Keeps the name as written, which never starts with X- here, so entity drops these
			// fields.
			fields.add(new Field(next.getName(), next));
		}
		else {
			fields.add(new Field(property, next));
		}
	}
	
	/**
	 * Passes null through, so an absent value leaves the target column or local variable null.
	 */
	protected String asString(VValue value) throws IOException {
		return value != null ? value.decodeCharacters() : null;
	}
	
	/**
	 * True only for a non-empty string of digits and colons with an optional leading sign, as in
	 * "+05:30" or "0100"; "Europe/Paris" is false.
	 */
	protected boolean isTz(String value) {
		int length = value.length();
		boolean result = length > 0;
		for (int i = 0; result && i < length; i++) {
			char ch = value.charAt(i);
			result = (ch >= '0' && ch <= '9') || ch == ':' || ((ch == '-' || ch == '+') && i == 0);
		}
		return result;
	}
	
	// static classes
	static class Field {
		/**
		 * Holds either a known property code with a null name, or property -1 together with the
		 * node's name.
		 */
		public final int property;
		public final String name;
		public final VNode field;
		
		public Field(String name, VNode field) {
			this(-1, name, field);
		}
		
		public Field(int property, VNode field) {
			this(property, null, field);
		}
		
		private Field(int property, String name, VNode field) {
			this.property = property;
			this.name = name;
			this.field = field;
		}
	}
}
