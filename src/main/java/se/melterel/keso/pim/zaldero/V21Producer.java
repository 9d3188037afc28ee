package se.melterel.keso.pim.zaldero;

import java.nio.charset.Charset;
import java.util.Collection;

import se.melterel.keso.codec2.Base64Encoder;
import se.melterel.keso.codec2.QuotedPrintableEncoder;

/**
 * Producer of vCard 2.1, vCalendar 1.0 and vMessage values: text with line breaks or non-ASCII
 * characters is written quoted-printable (with its CHARSET), binary data as base64 ending in a
 * blank line.
 */
public abstract class V21Producer<T> extends VProducerBase<T> {

	private static final Charset UTF8 = Charset.forName("UTF-8");

	/**
	 * Whether parameters are written as NAME=value (true) or as the bare value (false).
	 */
	protected boolean prefixParameters;

	/**
	 * Whether base64 is padded with '=' to full groups of four.
	 */
	protected boolean padB64;

	private Charset charset() {
		return charset != null ? charset : UTF8;
	}

	private void parameter(VNode parent, String name, String value) {
		String p = prefixParameters ? name + "=" + value : value;
		Collection<String> present = parent.getParameters();
		// A node given a value twice keeps one copy of each parameter.
		if (present == null || !present.contains(p)) parent.addParameter(p);
	}

	/**
	 * Adds one parameter per value: TYPE=FAX;TYPE=WORK, or FAX;WORK without prefixes.
	 */
	@Override
	public VNode parameters(VNode parent, String name, String... values) {
		if (parent != null && name != null && values != null) {
			for (String value : values) {
				if (value != null) parameter(parent, name, value);
			}
		}
		return parent;
	}

	/**
	 * Base64 with CRLF line ends and folded lines, followed by an empty line; null or empty data
	 * gives a null value.
	 */
	@Override
	public VNode binary(VNode parent, byte[] value) {
		if (parent == null) throw new IllegalArgumentException();
		VValue v = null;
		if (value != null && value.length > 0) {
			Base64Encoder encoder = new Base64Encoder();
			encoder.setEndOfLineDelimiter("\r\n");
			encoder.setPadWithWhitespace(true);
			encoder.setMaximumLineLength(72);
			encoder.setPadding(padB64);
			// VParser reads base64 up to an empty line.
			encoder.setEndWithEndOfLine(true);
			v = new VValue();
			v.setValue(value, null, encoder, charset());
			parameter(parent, "ENCODING", "BASE64");
		}
		parent.setValue(v);
		return parent;
	}

	/**
	 * Escapes {@code delim} as "\" delim in each part and joins the parts; a null part gives an
	 * empty one and a null array a null value.
	 */
	@Override
	public VNode text(VNode parent, char delim, String... text) {
		String value = null;
		if (text != null) {
			StringBuilder sb = new StringBuilder();
			String d = String.valueOf(delim);
			for (int n = 0; n < text.length; n++) {
				if (n > 0) sb.append(delim);
				if (text[n] != null) sb.append(text[n].replace(d, "\\" + d));
			}
			value = sb.toString();
		}
		return text(parent, value);
	}

	/**
	 * Plain text as it is; text with CR, LF or non-ASCII characters quoted-printable, non-ASCII
	 * with a CHARSET parameter. Null or empty text gives a null value.
	 */
	@Override
	public VNode text(VNode parent, String text) {
		if (parent == null) throw new IllegalArgumentException();
		VValue v = null;
		if (text != null && text.length() > 0) {
			boolean nonAscii = false;
			boolean lineBreak = false;
			for (int i = 0; i < text.length(); i++) {
				char c = text.charAt(i);
				if (c > 0x7f) nonAscii = true;
				else if (c == '\r' || c == '\n') lineBreak = true;
			}
			Charset cs = charset();
			v = new VValue();
			if (nonAscii || lineBreak) {
				v.setValue(text.toCharArray(), null, new QuotedPrintableEncoder(cs), cs);
				parameter(parent, "ENCODING", "QUOTED-PRINTABLE");
				if (nonAscii) parameter(parent, "CHARSET", cs.name());
			} else {
				v.setValue(text.toCharArray(), null, null, cs);
			}
		}
		parent.setValue(v);
		return parent;
	}
}
