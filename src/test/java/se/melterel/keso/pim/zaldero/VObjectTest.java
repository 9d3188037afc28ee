/*
 * Round-trips vCard 2.1, vCard 3.0 and vCalendar 1.0 text through VParser and VEncoder. Each test
 * builds input bytes with bytes() and parses them into a name-keyed map through a Nodes21 or
 * Nodes30 consumer. It checks the decoded values with check21 or check30, then writes the same
 * values back through a V21Producer or V30Producer. It checks the written text and parses it again
 * with the same checks. Both helpers use UTF-8 as the stream charset, yet FN's CHARSET parameter
 * still decides how its raw byte is read.
 */
package se.melterel.keso.pim.zaldero;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class VObjectTest {

	/**
	 * Keeps one node per property name. A later node with the same name replaces the earlier value
	 * while the map keeps the first insertion order, so repeated BEGIN and END nodes leave only
	 * the last one. Nodes for which equalsNameWithValueOrThrow returns true are not stored. A
	 * VERSION other than version ends the parse with VException, as the end of vCalendarEvent
	 * checks.
	 */
	static class Nodes21 extends V21Consumer<Map<String, VNode>> {
		final Map<String, VNode> nodes = new LinkedHashMap<String, VNode>();
		@Override public void node(VNode node) throws VException {
			// BEGIN/END repeat in a vCalendar; they are checked as the first-commit consumers do.
			if (!equalsNameWithValueOrThrow(node, "VERSION", version)) nodes.put(node.getName(), node);
		}
		/**
		 * Expected VERSION value, read at each node, so it must be set before parse, as
		 * vCalendarEvent does with "1.0".
		 */
		String version = "2.1";
		@Override public Map<String, VNode> results() { return nodes; }
	}

	static class Nodes30 extends V30Consumer<Map<String, VNode>> {
		final Map<String, VNode> nodes = new LinkedHashMap<String, VNode>();
		@Override public void node(VNode node) { nodes.put(node.getName(), node); }
		@Override public Map<String, VNode> results() { return nodes; }
	}

	/**
	 * The consumer is attached before parsing, and its results are read only after parse has
	 * consumed the whole stream.
	 */
	private static <T> T parse(VConsumer<T> consumer, byte[] item) throws Exception {
		VParser parser = new VParser();
		parser.setConsumer(consumer);
		parser.parse(new ByteArrayInputStream(item), "UTF-8");
		return consumer.results();
	}

	private static byte[] encode(VProducer<?> producer) throws IOException {
		VEncoder encoder = new VEncoder();
		encoder.setProducer(producer);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		encoder.encode(out, "UTF-8");
		return out.toByteArray();
	}

	/**
	 * Throws NullPointerException when the name was not parsed, which fails the calling test at
	 * that point.
	 */
	private static String str(Map<String, VNode> nodes, String name) throws IOException {
		return nodes.get(name).getValue().decodeCharacters();
	}

	/**
	 * Drains decodeBinary one byte at a time until -1, so the array holds the whole decoded value.
	 */
	private static byte[] bin(Map<String, VNode> nodes, String name) throws IOException {
		InputStream in = nodes.get(name).getValue().decodeBinary();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int b; (b = in.read()) != -1; ) out.write(b);
		return out.toByteArray();
	}

	/**
	 * Strings are written as UTF-8 and byte arrays verbatim, which lets a test put a raw non-UTF-8
	 * byte into a line; any other argument type fails the cast.
	 */
	private static byte[] bytes(Object... parts) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Object p : parts) {
			if (p instanceof String) out.write(((String) p).getBytes("UTF-8"));
			else out.write((byte[]) p);
		}
		return out.toByteArray();
	}

	private static final byte[] PHOTO = new byte[100];
	static {
		// Multiples of 37 wrap modulo 256, so the 100 bytes cover many values, including ones
		// above 0x7f; for example i = 7 gives 259, stored as 3.
		for (int i = 0; i < PHOTO.length; i++) PHOTO[i] = (byte) (i * 37);
	}

	/** Checks what both vCard 2.1 forms, the peer's and ours, must give. */
	private static void check21(Map<String, VNode> v) throws IOException {
		// The escaped semicolon stays inside the first component while the trailing empty fields
		// still count, giving five components.
		assertArrayEquals(new String[] {"Doe;x", "John", "", "", ""}, v.get("N").getValue().decodeArray());
		assertEquals("Jörg", str(v, "FN"));
		assertEquals("Line one\r\nand Jörg", str(v, "NOTE"));
		assertEquals("item1", v.get("EMAIL").getGroup());
		assertEquals("a@b.c", str(v, "EMAIL"));
		Nodes21 c = new Nodes21();
		List<String> types = new ArrayList<String>();
		// The peer's bare WORK and VOICE parameters and the TYPE=WORK and TYPE=VOICE ones written
		// later must both reduce to the same names through parameter.
		for (String p : v.get("TEL").getParameters()) types.add(c.parameter(p));
		assertEquals(Arrays.asList("WORK", "VOICE"), types);
		assertArrayEquals(PHOTO, bin(v, "PHOTO"));
		assertArrayEquals(new String[] {"", "", "Storgatan 1", "Göteborg", "", "", ""}, v.get("ADR").getValue().decodeArray());
	}

	@Test
	public void vCard21ParseWriteParse() throws Exception {
		// MIME lines of 40 characters, each line break followed by a space, so the base64 body
		// arrives folded over several continuation lines.
		String b64 = java.util.Base64.getMimeEncoder(40, "\r\n".getBytes()).encodeToString(PHOTO).replace("\r\n", "\r\n ");
		// FN holds a raw ISO-8859-1 byte decoded by its CHARSET, NOTE's quoted-printable soft line
		// break splits the two UTF-8 bytes of ö, and a blank line ends the base64 PHOTO body
		// before ADR.
		byte[] card = bytes("BEGIN:VCARD\r\nVERSION:2.1\r\nN:Doe\\;x;John;;;\r\n",
				"FN;CHARSET=ISO-8859-1:J", new byte[] {(byte) 0xf6}, "rg\r\n",
				"NOTE;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:Line one=0D=0Aand J=C3=\r\n=B6rg\r\n",
				"item1.EMAIL;INTERNET:a@b.c\r\nTEL;WORK;VOICE:+123\r\n",
				"PHOTO;ENCODING=BASE64;TYPE=JPEG:\r\n ", b64, "\r\n\r\n",
				"ADR;HOME:;;Storgatan 1;Göteborg;;;\r\nEND:VCARD\r\n");
		final Map<String, VNode> v = parse(new Nodes21(), card);
		check21(v);

		byte[] out = encode(new V21Producer<Void>() {
			{ prefixParameters = true; padB64 = true; }
			@Override public Iterator<VNode> nodes() {
				try {
					List<VNode> l = new ArrayList<VNode>();
					l.add(new VNode("BEGIN", new VValue("VCARD")));
					l.add(new VNode("VERSION", new VValue("2.1")));
					l.add(text(new VNode("N"), v.get("N").getValue().decodeArray()));
					l.add(text(new VNode("FN"), str(v, "FN")));
					l.add(text(new VNode("NOTE"), str(v, "NOTE")));
					l.add(text(new VNode("EMAIL", "item1"), str(v, "EMAIL")));
					l.add(parameters(text(new VNode("TEL"), str(v, "TEL")), "TYPE", "WORK", "VOICE"));
					l.add(binary(new VNode("PHOTO"), bin(v, "PHOTO")));
					l.add(text(new VNode("ADR"), v.get("ADR").getValue().decodeArray()));
					l.add(new VNode("END", new VValue("VCARD")));
					return l.iterator();
				} catch (IOException e) {
					// nodes() cannot throw IOException, so a decoding failure surfaces as
					// AssertionError and fails the test.
					throw new AssertionError(e);
				}
			}
		});
		String written = new String(out, "UTF-8");
		assertTrue(written, written.contains("\r\nN:Doe\\;x;John;;;\r\n"));
		// The written NOTE stays on one line, with no soft line break inside the UTF-8 sequence.
		assertTrue(written, written.contains("\r\nNOTE;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:Line one=0D=0Aand J=C3=B6rg\r\n"));
		assertTrue(written, written.contains("\r\nTEL;TYPE=WORK;TYPE=VOICE:+123\r\n"));
		assertTrue(written, written.contains("\r\n\r\nADR;"));
		// Reparsing our own output with the same checks shows the encoder and parser agree on
		// every property.
		check21(parse(new Nodes21(), out));
	}

	/** Checks what both vCard 3.0 forms, the peer's and ours, must give. */
	private static void check30(Map<String, VNode> v) throws IOException {
		assertArrayEquals(new String[] {"Doe;x", "Jöhn", "", "", ""}, v.get("N").getValue().decodeArray());
		// The card holds escaped n, comma, backslash and semicolon; decoding gives a newline and
		// the bare characters.
		assertEquals("a\nb, c\\d;e", str(v, "NOTE"));
		List<String> types = new ArrayList<String>();
		// parameters splits the comma list TYPE=WORK,VOICE, in both the peer's form and ours, into
		// separate names.
		for (String p : v.get("TEL").getParameters()) types.addAll(Arrays.asList(new Nodes30().parameters(p)));
		assertEquals(Arrays.asList("WORK", "VOICE"), types);
		assertArrayEquals(PHOTO, bin(v, "PHOTO"));
	}

	@Test
	public void vCard30ParseWriteParse() throws Exception {
		String b64 = java.util.Base64.getEncoder().encodeToString(PHOTO);
		// The base64 is folded after its first 50 characters, so the parser has to unfold it.
		byte[] card = bytes("BEGIN:VCARD\r\nVERSION:3.0\r\nN:Doe\\;x;Jöhn;;;\r\nNOTE:a\\nb\\, c\\\\d\\;e\r\n",
				"TEL;TYPE=WORK,VOICE:+1\r\nPHOTO;ENCODING=b;TYPE=JPEG:", b64.substring(0, 50), "\r\n ",
				b64.substring(50), "\r\nEND:VCARD\r\n");
		final Map<String, VNode> v = parse(new Nodes30(), card);
		check30(v);

		byte[] out = encode(new V30Producer<Void>() {
			@Override public Iterator<VNode> nodes() {
				try {
					List<VNode> l = new ArrayList<VNode>();
					l.add(text(new VNode("N"), v.get("N").getValue().decodeArray()));
					l.add(text(new VNode("NOTE"), str(v, "NOTE")));
					l.add(parameters(text(new VNode("TEL"), str(v, "TEL")), "TYPE", "WORK", "VOICE"));
					l.add(binary(new VNode("PHOTO"), bin(v, "PHOTO")));
					return l.iterator();
				} catch (IOException e) {
					throw new AssertionError(e);
				}
			}
		});
		String written = new String(out, "UTF-8");
		assertTrue(written, written.contains("N:Doe\\;x;Jöhn;;;\r\nNOTE:a\\nb\\, c\\\\d\\;e\r\nTEL;TYPE=WORK,VOICE:+1\r\n"));
		// PHOTO's 100 bytes make 136 base64 characters, so the last 64, from index 72, must stand
		// alone on one continuation line that ends the property.
		assertTrue(written, written.contains("\n " + java.util.Base64.getEncoder().encodeToString(PHOTO).substring(72) + "\r\n"));
		check30(parse(new Nodes30(), out));
	}

	@Test
	public void vCalendarEvent() throws Exception {
		byte[] cal = bytes("BEGIN:VCALENDAR\r\nVERSION:1.0\r\nBEGIN:VEVENT\r\n",
				"SUMMARY;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:Caf=C3=A9\r\nDTSTART:20240101T100000Z\r\n",
				"ATTENDEE;ROLE=ATTENDEE;STATUS=NEEDS ACTION:mailto:a@b.c\r\nAALARM:20240101T094500Z;;0;\r\n",
				"END:VEVENT\r\nEND:VCALENDAR\r\n");
		Nodes21 consumer = new Nodes21();
		// The same 2.1 consumer reads vCalendar 1.0 once its expected version is changed.
		consumer.version = "1.0";
		Map<String, VNode> v = parse(consumer, cal);
		assertEquals("Café", str(v, "SUMMARY"));
		assertEquals("20240101T100000Z", str(v, "DTSTART"));
		List<String> values = new ArrayList<String>();
		// parameterValues gives the value after each equals sign, keeping the space in NEEDS
		// ACTION.
		for (String p : v.get("ATTENDEE").getParameters()) values.addAll(Arrays.asList(consumer.parameterValues(p)));
		assertEquals(Arrays.asList("ATTENDEE", "NEEDS ACTION"), values);
		// Empty components between and after semicolons are kept, giving four.
		assertArrayEquals(new String[] {"20240101T094500Z", "", "0", ""}, v.get("AALARM").getValue().decodeArray());

		// A VERSION other than the one expected ends the parse.
		consumer = new Nodes21();
		try {
			// The default version 2.1 does not match VERSION:1.0, so parse must throw VException
			// before fail is reached.
			parse(consumer, cal);
			fail();
		} catch (VException expected) {
		}
	}
}
