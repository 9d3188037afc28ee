/*
 * Decodes one vCalendar 1.0 item into calendar provider rows: the event row first, then attendee,
 * reminder and extended-property rows, each paired with the column that links it to that event.
 * decode picks the charset and runs VParser, which feeds nodes to a VCalendarConsumer; the
 * consumer checks the BEGIN/END/VERSION framing and passes every other node to field, which
 * records it as a Field. entity then turns the collected fields into rows. Alarm fields are held
 * back until the start time is resolved, because reminder minutes are measured from it. The
 * parser, input stream and email splitter are instance fields reused by every decode call.
 */
package zaldero.rpc.calendar2;

import android.content.ContentValues;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.ExtendedProperties;
import android.provider.CalendarContract.Reminders;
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
import zaldero.rpc.calendar2.CalendarHandler.Row;
import zaldero.rpc.contacts.EmailSplitter;
import zaldero.rpc.contacts.EmailSplitter.EmailAddress;

/**
 * vCalendar 1.0 decoder producing calendar provider rows
 */
public class VCalendarContractDecoder implements CalendarDecoder {

	/**
	 * Names with this prefix are kept as named fields and stored as extended-property rows.
	 */
	private static final String EXTENSION_PREFIX = "X-";
	final DirectInputStream mInputStream;
	final VParser mParser;
	/**
	 * Starts empty; each event row begins from its own copy of it.
	 */
	final ContentValues mDefaultValues;
	final EmailSplitter mEmailSplitter;
	/**
	 * Zone used when the item names no zone or names one that is not recognised.
	 */
	final TimeZone mCalendarTimeZone;

	public VCalendarContractDecoder(final TimeZone calendarTimeZone) {
		mCalendarTimeZone = calendarTimeZone;
		mInputStream = new DirectInputStream();
		mParser = new VParser();
		mDefaultValues = new ContentValues();
		mEmailSplitter = new EmailSplitter();
	}

	/**
	 * Ignores the content type; the returned consumer appends the decoded fields to list.
	 */
	protected VConsumer<?> getConsumer(final String mContentType, final ArrayList<Field> list) {
		return new VCalendarConsumer(list, this);
	}

	@Override
	public ArrayList<Row> decode(final IItem item) throws VException, IOException {
		final ArrayList<Field> list = new ArrayList<Field>();
		final VConsumer<?> consumer = getConsumer(item.contentType, list);
		mParser.setConsumer(consumer);

		mInputStream.setByteArray(item.data);

		// Falls back to UTF-8 unless the content type carries a non-empty charset parameter.
		String charset = "UTF-8";
		if (!TextUtils.isEmpty(item.contentType)) {
			// A content type that cannot be parsed is ignored, so decoding continues with the
			// default charset.
			try {
				MimeType type = MimeType.newInstance(item.contentType);
				String value = type.getParameterValue("charset");
				if (!TextUtils.isEmpty(value)) {
					charset = value;
				}
			} catch (final IllegalArgumentException ignore) {
				// not important
			}
		}

		mParser.parse(mInputStream, charset);
		// list is filled by the consumer while parse runs, so it is complete only after parse
		// returns.
		return entity(consumer, list);
	}

	protected ArrayList<Row> entity(final VConsumer<?> consumer, final ArrayList<Field> list) throws IOException {
		final ArrayList<Row> vals = new ArrayList<Row>(2);

		String mCalendarTimeZoneName = null;

		// The event row goes in at index 0; alarm relies on that position to set HAS_ALARM.
		final Row entity = new Row(Events.CONTENT_URI, new ContentValues(mDefaultValues), null);
		vals.add(entity);
		// Alarm fields waiting until start is known.
		final ArrayList<Field> exiles = new ArrayList<Field>(1);

		final ContentValues values = entity.values;

		String mStart = null;
		String mEnd = null;

		String rrule = null;

		String exrule = null;
		String exdate = null;

		// Each field is dispatched by its property code; a repeated property overwrites the
		// earlier value.
		for (final Field field : list) {
			final VValue v = field.field.getValue();
			switch (field.property) {
				case 4:
					mStart = asString(v);
					break;

				case 3:
					mEnd = asString(v);
					break;

				case 10:
					rrule = asString(v);
					break;
				case 6:
					exdate = asString(v);
					break;
				case 7:
					exrule = asString(v);
					break;

				case 2:
					values.put(Events.DESCRIPTION, asString(v));
					break;

				case 8:
					values.put(Events.EVENT_LOCATION, asString(v));
					break;

				case 12:
					values.put(Events.TITLE, asString(v));
					break;

				case 20:
					attendee(consumer, vals, field.field);
					break;

				// Fields with these codes are dropped.
				case 9:
				case 11:
				case 13:
					break;

				// alarms, handled once the start time is known
				case 15:
				case 16:
				case 17:
					exiles.add(field);
					break;

				case 18:
					mCalendarTimeZoneName = asString(v);
					break;

				default:
					// Only named fields with the X- prefix are kept; unknown names without it are
					// dropped.
					if (field.name != null && field.name.startsWith(EXTENSION_PREFIX)) {
						final ContentValues ext = new ContentValues();
						ext.put(ExtendedProperties.NAME, field.name);
						ext.put(ExtendedProperties.VALUE, asString(v));
						vals.add(new Row(ExtendedProperties.CONTENT_URI, ext, ExtendedProperties.EVENT_ID));
					}
					break;
			}
		}

		TimeZone timeZone = mCalendarTimeZone;
		// A bare offset becomes a GMT zone ID: "+05:00" becomes "GMT+05:00", and "05:00" becomes
		// "GMT+05:00". Other text is looked up as a zone ID as given.
		if (!TextUtils.isEmpty(mCalendarTimeZoneName)) {
			if (isTz(mCalendarTimeZoneName)) {
				char ch = mCalendarTimeZoneName.charAt(0);
				if (ch == '+' || ch == '-') {
					// GMT-hh:mm | [+-]NN:mm
					mCalendarTimeZoneName = "GMT" + mCalendarTimeZoneName;
				} else {
					// an unsigned offset such as 05:00 is taken as positive
					mCalendarTimeZoneName = "GMT+" + mCalendarTimeZoneName;
				}
				timeZone = TimeZone.getTimeZone(mCalendarTimeZoneName);
			} else {
				timeZone = TimeZone.getTimeZone(mCalendarTimeZoneName);
			}
			// TimeZone.getTimeZone returns GMT for IDs it does not know, so a GMT result for any
			// name other than "GMT" means the name was not recognised, and the calendar's zone is
			// used.
			if (timeZone == null || ("GMT".equals(timeZone.getID()) && !"GMT".equals(mCalendarTimeZoneName))) {
				timeZone = mCalendarTimeZone;
			}
		}

		values.put(Events.EVENT_TIMEZONE, timeZone.getID());

		Calendar start = Calendar2Util.asDateTime(mStart, timeZone);
		Calendar end = Calendar2Util.asDateTime(mEnd, timeZone);

		// Only one of DTSTART and DTEND is required; the missing one is copied from the other,
		// which gives a zero-length event.
		if (start == null && end == null) {
			// this cannot be parsed
			throw new IOException("Expected DTSTART or atleast DTEND");

		} else if (start == null) {
			// Cloned so that later changes to one Calendar do not alter the other.
			start = (Calendar) end.clone();

		} else if (end == null) {
			end = (Calendar) start.clone();
		}

		values.put(Events.DTSTART, start.getTimeInMillis());
		final Duration duration = new Duration(start, end);

		// recurring events store DURATION instead of the end time (DTEND)

		if (TextUtils.isEmpty(rrule)) {
			// A non-empty DTEND marks a non-recurring event; adjustForAllDay checks for this.
			values.put(Events.DTEND, end.getTimeInMillis());
			values.put(Events.DURATION, "");
		} else {
			// An empty DTEND here is what later steps read as a recurring event.
			values.put(Events.DTEND, "");
			values.put(Events.DURATION, new Duration(start, end).toString());
		}

		final int allday = asAllDay(start, duration);
		values.put(Events.ALL_DAY, allday);

		// Runs before adjustForAllDay, so the recurrence values are built with the event's own
		// zone rather than the UTC that all-day events switch to.
		recurrence(values, start, timeZone, rrule, exrule, null, exdate);

		if (allday == 1) {
			adjustForAllDay(start, end, duration, values, timeZone);
		}

		// Alarms are handled last so their offsets are measured from the final start.
		for (final Field exile : exiles) {
			alarm(consumer, start, vals, exile);
		}

		return vals;
	}

	/**
	 * rdate is accepted but not read here.
	 */
	protected void recurrence(final ContentValues values, final Calendar start, final TimeZone timeZone, final String rrule, final String exrule, final String rdate, final String exdate) {
		if (!TextUtils.isEmpty(rrule)) {
			final RecurrenceUtil.Bounds bounds = new RecurrenceUtil.Bounds();
			// The conversion fills bounds, which the exception rule can then reuse.
			values.put(Events.RRULE, RecurrenceUtil.getRFC2445FromBRRG(rrule, timeZone, bounds));
			if (!TextUtils.isEmpty(exrule)) {
				// Bounds are passed on only if the rule set an end date or a count of at least 1.
				boolean useBounds = !(bounds.until == null && bounds.count < 1);
				values.put(Events.EXRULE, RecurrenceUtil.getRFC2445FromBRRG(exrule, timeZone, useBounds ? bounds : null));
			}
			if (!TextUtils.isEmpty(exdate)) {
				values.put(Events.EXDATE, asDateTimes(exdate, timeZone));
			}
		} else {
			// rrule is null or empty here, so RRULE is written without a rule.
			values.put(Events.RRULE, rrule);
		}

	}

	/**
	 * Splits on ';', parses each entry in timeZone, and joins the results with commas in the zulu
	 * format. For "a;b" where b cannot be parsed, only a's instant is returned. Returns null for
	 * empty input.
	 */
	protected String asDateTimes(final String exdate, final TimeZone timeZone) {
		String s = null;
		if (!TextUtils.isEmpty(exdate)) {
			final SimpleDateFormat ISO8601 = Calendar2Util.zulu();
			final String[] dates = exdate.split(";");
			final StringBuilder field = new StringBuilder();
			for (final String e : dates) {
				final Calendar zulu = Calendar2Util.asDateTime(e, timeZone);
				if (zulu != null) {
					if (field.length() > 0) {
						field.append(',');
					}
					field.append(ISO8601.format(zulu.getTime()));
				}
			}
			s = field.toString();
		}
		return s;
	}

	/**
	 * All-day means the start is at 00:00 and the length is either 23h59m, or one or more whole
	 * days or weeks (for example P2D), optionally plus 23h59m. A 00:00 start with a 1-hour or zero
	 * length is not all-day.
	 */
	protected int asAllDay(final Calendar start, final Duration duration) {
		final boolean at = start.get(Calendar.HOUR_OF_DAY) == 0 && start.get(Calendar.MINUTE) == 0;
		final boolean dat = (duration.hours == 23 && duration.minutes == 59);
		final boolean embedded = dat || (duration.hours == 0 && duration.minutes == 0);
		final boolean allday = at && (
				(duration.weeks > 0 && embedded) ||			// DURATION:P1W
				(duration.days > 0 && embedded) ||			// DURATION:P2D
				dat);										// DURATION:PT23H59M
		return allday ? 1 : 0;
	}

	/**
	 * Expects the values written by entity, where an empty DTEND means a recurring event stored
	 * with DURATION.
	 */
	protected void adjustForAllDay(final Calendar start, final Calendar end, final Duration duration, final ContentValues values, final TimeZone timeZone) {
		final boolean dat = (duration.hours == 23 && duration.minutes == 59);
		final boolean utc = Calendar2Util.isUTC(timeZone);

		// increment day for DTEND

		if (dat) {
			// Rounds 23h59m up to a full day: PT23H59M becomes one day, and P1DT23H59M becomes two
			// days.
			duration.days++;
			duration.hours = 0;
			duration.minutes = 0;
			duration.seconds = 0;

			// A UTC start is already at UTC midnight, so only the end or the duration needs
			// rewriting here.
			if (utc) {
				if (!TextUtils.isEmpty(values.getAsString(Events.DTEND))) {
					final Calendar dtEnd = (Calendar) start.clone();
					duration.increment(dtEnd);    // increment end day
					values.put(Events.DTEND, dtEnd.getTimeInMillis());
				} else {
					duration.normalize();
					values.put(Events.DURATION, duration.toString());
				}
			}
		}

		// move hours to UTC if needed

		if (!utc) {
			// The local calendar date is kept and moved to midnight UTC. For example, 00:00 at
			// GMT+02:00 would otherwise be 22:00 UTC on the previous day.
			final int year = start.get(Calendar.YEAR);
			final int month = start.get(Calendar.MONTH);
			final int day = start.get(Calendar.DAY_OF_MONTH);
			final GregorianCalendar zulu = Calendar2Util.calendar(Calendar2Util.UTC, year, month, day, 0, 0, 0);
			values.put(Events.DTSTART, zulu.getTimeInMillis());

			if (!TextUtils.isEmpty(values.getAsString(Events.DTEND))) {
				// zulu now holds the start, so incrementing it by duration gives the end day.
				duration.increment(zulu);    // increment end day
				values.put(Events.DTEND, zulu.getTimeInMillis());
			} else {
				duration.normalize();
				values.put(Events.DURATION, duration.toString());
			}
		}

		// all-day events are stored in UTC

		values.put(Events.EVENT_TIMEZONE, "UTC");
	}

	/**
	 * Uses only the first trigger value, parsed in the start's zone. The minutes stored are the
	 * span between the trigger and start; seconds are dropped.
	 */
	protected void alarm(final VConsumer<?> consumer, final Calendar start, final ArrayList<Row> vals, final Field field) throws IOException {
		final VValue v = field.field.getValue();
		if (v != null) {
			final String[] triggers = v.decodeArray();
			final int count = triggers == null ? 0 : triggers.length;
			if (count > 0) {
				final TimeZone timeZone = start.getTimeZone();
				final Calendar valarm = Calendar2Util.asDateTime(triggers[0], timeZone);
				if (valarm != null) {
					final Duration duration = new Duration();
					duration.between(valarm, start);
					duration.normalize();

					// For example, 1 day 2 hours gives 1440 + 120 = 1560 minutes.
					final int minutes = (duration.weeks * 24 * 7 * 60) + (duration.days * 24 * 60) + (duration.hours * 60) + duration.minutes;

					// A reminder with the same minutes already in vals is not added again.
					boolean create = true;
					Iterator<Row> iter = vals.iterator();
					while (create && iter.hasNext()) {
						Row row = iter.next();
						if (Reminders.CONTENT_URI.equals(row.uri)) {
							Integer reminderMinutes = row.values.getAsInteger(Reminders.MINUTES);
							create = !(minutes == reminderMinutes);
						}
					}

					if (create) {
						ContentValues values = new ContentValues();
						values.put(Reminders.MINUTES, minutes);
						values.put(Reminders.METHOD, Reminders.METHOD_ALERT);
						vals.add(new Row(Reminders.CONTENT_URI, values, Reminders.EVENT_ID));
						// Index 0 is the event row added first by entity.
						Row master = vals.get(0);
						master.values.put(Events.HAS_ALARM, 1);
					}
				}
			}
		}

	}

	/**
	 * Splits the value into a display name and an email address. Parameter values then set status,
	 * type and relationship; any value left unmatched keeps the NONE default.
	 */
	protected void attendee(final VConsumer<?> consumer, final ArrayList<Row> vals, final VNode node) throws IOException {
		final String value = asString(node.getValue());
		if (value != null) {

			final EmailAddress address = new EmailAddress();
			mEmailSplitter.split(address, value);

			int status = Attendees.ATTENDEE_STATUS_NONE;
			int type = Attendees.TYPE_NONE;
			int relation = Attendees.RELATIONSHIP_NONE;

			final Collection<String> parameters = node.getParameters();
			if (parameters != null) {
				for (final String parameter : parameters) {
					// The consumer expands the parameter into its values.
					String[] values = consumer.parameterValues(parameter);
					if (values != null) {
						final int length = values.length;
						for (int i = 0; i < length; i++) {
							// Values are compared in upper case; when several values match the
							// same category, the last one wins.
							final String param = values[i].toUpperCase();
							if ("ACCEPTED".equals(param) || "CONFIRMED".equals(param) ||
									"COMPLETED".equals(param) || "DELEGATED".equals(param)) {
								status = Attendees.ATTENDEE_STATUS_ACCEPTED;
							} else if ("TENTATIVE".equals(param)) {
								status = Attendees.ATTENDEE_STATUS_TENTATIVE;
							} else if ("NEEDS ACTION".equals(param) || "SENT".equals(param)) {
								status = Attendees.ATTENDEE_STATUS_INVITED;
							} else if ("DECLINED".equals(param)) {
								status = Attendees.ATTENDEE_STATUS_DECLINED;
							} else if ("REQUIRE".equals(param)) {
								type = Attendees.TYPE_REQUIRED;
							} else if ("REQUEST".equals(param) || "IMMEDIATE".equals(param) ||
									"FYI".equals(param)) {
								type = Attendees.TYPE_OPTIONAL;
								// relation types
							} else if ("ATTENDEE".equals(param) || "DELEGATE".equals(param) ||
									"OWNER".equals(param)) {
								relation = Attendees.RELATIONSHIP_ATTENDEE;
							} else if ("ORGANIZER".equals(param)) {
								relation = Attendees.RELATIONSHIP_ORGANIZER;
							}
						}
					}
				}
			}

			final ContentValues guest = new ContentValues();
			guest.put(Attendees.ATTENDEE_STATUS, status);
			guest.put(Attendees.ATTENDEE_TYPE, type);
			guest.put(Attendees.ATTENDEE_RELATIONSHIP, relation);
			guest.put(Attendees.ATTENDEE_NAME, address.getDisplayName());
			guest.put(Attendees.ATTENDEE_EMAIL, address.getEmailAddress());
			vals.add(new Row(Attendees.CONTENT_URI, guest, Attendees.EVENT_ID));
		}
	}

	/**
	 * Names with the X- prefix are kept upper-cased and given property -1. Known names are stored
	 * by their property code, and unknown names keep their original case.
	 */
	protected void field(final VConsumer<?> consumer, final ArrayList<Field> exiles, final VNode node) throws VException {
		String name = node.getName().toUpperCase();
		if (name.startsWith(EXTENSION_PREFIX)) {
			exiles.add(new Field(name, node));
		} else {
			final int property = VCalendarConstants.property(name);
			switch (property) {
				case 15:
				case 16:
				case 17:
					exiles.add(new Field(property, node));
					break;

				default:
					if (property == -1) {
						name = node.getName(); // keep case
						exiles.add(new Field(name, node));
					} else {
						exiles.add(new Field(property, node));
					}
					break;
			}
		}
	}

	protected String asString(final VValue v) throws IOException {
		return v == null ? null : v.decodeCharacters();
	}

	/**
	 * Accepts only digits and ':' plus one leading sign. "+05:00" and "05:00" pass;
	 * "America/New_York" and "" fail.
	 */
	protected boolean isTz(final String timezone) {
		// accepts numeric offsets such as +05:00 or 05:00
		final int length = timezone.length();
		boolean valid = length > 0;
		for (int i = 0; valid && i < length; i++) {
			char ch = timezone.charAt(i);
			valid = (ch >= '0' && ch <= '9') ||
					(ch == ':') ||
					(i == 0 && (ch == '-' || ch == '+'));
		}
		return valid;
	}

	/**
	 * Holds either a known property code with a null name, or a name with property -1.
	 */
	static class Field {

		public final int property;
		public final String name;
		public final VNode field;

		public Field(final String name, final VNode field) {
			this(-1, name, field);
		}

		public Field(final int property, final VNode field) {
			this(property, null, field);
		}

		private Field(final int property, final String name, final VNode field) {
			this.property = property;
			this.name = name;
			this.field = field;
		}
	}

	/**
	 * Tracks the framing in order: the first BEGIN must be VCALENDAR and later ones VEVENT; the
	 * first END must be VEVENT and the next VCALENDAR. Each check is done by
	 * equalsNameWithValueOrThrow.
	 */
	static class VCalendarConsumer extends V21Consumer<ArrayList<Field>> {
		private final ArrayList<Field> mFields;
		private final VCalendarContractDecoder mDecoder;
		private boolean mBeginVCalendar;
		private boolean mBeginVEvent;
		private boolean mEndVCalendar;
		private boolean mEndVEvent;
		private boolean mVersion;

		public VCalendarConsumer(final ArrayList<Field> fields, final VCalendarContractDecoder decoder) {
			if (fields == null || decoder == null) {
				throw new NullPointerException();
			}
			mFields = fields;
			mDecoder = decoder;
		}

		@Override
		public void node(final VNode node) throws VException {
			final String name = node.getName();
			// Nodes with an empty name are ignored.
			if (!TextUtils.isEmpty(name)) {
				final String up = name.toUpperCase();
				// Any named node after END:VCALENDAR is rejected.
				if (mEndVCalendar) {
					throw new VException ("Unexpected field trailing END:VCALENDAR, " + node);
				}

				if ("BEGIN".equals(up)) {
					if (!mBeginVCalendar) {
						mBeginVCalendar = equalsNameWithValueOrThrow(node, "BEGIN", "VCALENDAR");
					} else {
						mBeginVEvent = equalsNameWithValueOrThrow(node, "BEGIN", "VEVENT");
					}

				} else if ("END".equals(up)) {
					if (!mEndVEvent) {
						mEndVEvent = equalsNameWithValueOrThrow(node, "END", "VEVENT");
					} else {
						mEndVCalendar = equalsNameWithValueOrThrow(node, "END", "VCALENDAR");
					}

				} else if("VERSION".equals(up)) {
					mVersion = equalsNameWithValueOrThrow(node, "VERSION", "1.0");

				} else {
					mDecoder.field(this, mFields, node);
				}
			}
		}

		@Override
		public void close(final VParser parser) throws VException {
			// The object is invalid unless both BEGINs, both ENDs and VERSION:1.0 were all seen.
			final boolean valid = mBeginVCalendar && mBeginVEvent &&
					mVersion && mEndVCalendar && mEndVEvent;
			if (!valid) {
				throw new VException("Invalid vCalendar object");
			}
		}

		@Override
		public ArrayList<Field> results() {
			return mFields;
		}
	}
}
