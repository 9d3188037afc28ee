/*
 * Checks RecurrenceUtil's two-way conversion between its compact rule text and RFC 2445 RRULE
 * strings. getRFC2445FromBRRG takes the rule, the zone in which a local end time is read, and an
 * optional Bounds; getBRRGFromRFC2445 converts back. A Bounds passed to one call records that
 * rule's count or end, and a later call given the same Bounds lends that end to a rule that has
 * none of its own.
 */
package zaldero.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.TimeZone;

import org.junit.Test;

public class RecurrenceUtilTest {

	private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

	@Test
	public void rulesRoundTrip() {
		// Each pair is checked in both directions, so each compact rule must map to exactly this
		// RRULE and back; "#0" yields no COUNT, and a trailing UTC time yields UNTIL.
		final String[][] rules = {
				{ "W1 MO TH #10", "FREQ=WEEKLY;COUNT=10;INTERVAL=1;BYDAY=MO,TH" },
				{ "MP1 1+ MO #0", "FREQ=MONTHLY;INTERVAL=1;BYDAY=1MO" },
				{ "MD1 1- #0", "FREQ=MONTHLY;INTERVAL=1;BYMONTHDAY=-1" },
				{ "YM1 6 #3", "FREQ=YEARLY;COUNT=3;INTERVAL=1;BYMONTH=6" },
				{ "W2 MO WE FR 19971231T230000Z", "FREQ=WEEKLY;UNTIL=19971231T230000Z;INTERVAL=2;BYDAY=MO,WE,FR" },
		};
		for (String[] rule : rules) {
			assertEquals(rule[1], RecurrenceUtil.getRFC2445FromBRRG(rule[0], UTC, null));
			assertEquals(rule[0], RecurrenceUtil.getBRRGFromRFC2445(rule[1]));
		}
	}

	@Test
	public void localUntilIsReadInTheEventsZone() {
		// Midnight on 31 December in New York, five hours behind UTC in winter, is 05:00 UTC, so
		// the local end gains five hours and a Z.
		assertEquals("FREQ=DAILY;UNTIL=19971231T050000Z;INTERVAL=1", RecurrenceUtil.getRFC2445FromBRRG(
				"D1 19971231T000000", TimeZone.getTimeZone("America/New_York"), null));
	}

	@Test
	public void exruleWithoutEndTakesTheRrulesEnd() {
		RecurrenceUtil.Bounds bounds = new RecurrenceUtil.Bounds();
		RecurrenceUtil.getRFC2445FromBRRG("W1 MO TH #10", UTC, bounds);
		assertEquals(10, bounds.count);
		// This rule has no end of its own, so it takes the COUNT=10 that the first call recorded
		// in bounds; the next line shows that an own "#1" wins.
		assertEquals("FREQ=WEEKLY;COUNT=10;INTERVAL=1;BYDAY=TH", RecurrenceUtil.getRFC2445FromBRRG("W1 TH", UTC, bounds));
		assertEquals("FREQ=WEEKLY;COUNT=1;INTERVAL=1;BYDAY=TH", RecurrenceUtil.getRFC2445FromBRRG("W1 TH #1", UTC, bounds));

		bounds = new RecurrenceUtil.Bounds();
		// A fresh Bounds that records an UNTIL instead of a count lends that end date in the same
		// way.
		RecurrenceUtil.getRFC2445FromBRRG("D1 19971231T230000Z", UTC, bounds);
		assertEquals("FREQ=WEEKLY;UNTIL=19971231T230000Z;INTERVAL=1;BYDAY=FR",
				RecurrenceUtil.getRFC2445FromBRRG("W1 FR", UTC, bounds));
	}

	@Test
	public void providerRulesAndUnreadableOnes() {
		// A plain yearly rule keeps the start's month and day.
		assertEquals("YM1 #0", RecurrenceUtil.getBRRGFromRFC2445("FREQ=YEARLY;WKST=SU"));
		assertEquals("W1 TU 20240101T000000Z",
				RecurrenceUtil.getBRRGFromRFC2445("FREQ=WEEKLY;WKST=SU;BYDAY=TU;UNTIL=20240101T000000Z"));
		// Unreadable input gives an empty string in one direction and null in the other, here for
		// the unknown day code XX.
		assertEquals("", RecurrenceUtil.getBRRGFromRFC2445("not a rule"));
		assertNull(RecurrenceUtil.getRFC2445FromBRRG("W1 XX #2", UTC, null));
	}
}
