package se.melterel.keso.pim.zaldero;

import java.io.IOException;
import java.util.Collection;

import se.melterel.keso.codec2.EscapeDecoder;

/**
 * Consumer of vCard 3.0: values are escaped text unless ENCODING says b (or BASE64) or
 * QUOTED-PRINTABLE.
 */
public abstract class V30Consumer<T> extends VConsumer<T> {

	@Override
	public VParser.VValueReader encoding(VNode node) throws VException {
		Collection<String> parameters = node.getParameters();
		if (parameters != null) {
			for (String p : parameters) {
				int eq = p.indexOf('=');
				if (eq < 0 || !"ENCODING".equalsIgnoreCase(p.substring(0, eq).trim())) continue;
				String value = p.substring(eq + 1).trim();
				if ("B".equalsIgnoreCase(value) || "BASE64".equalsIgnoreCase(value)) return VParser.VEncoding.B;
				if ("QUOTED-PRINTABLE".equalsIgnoreCase(value)) return VParser.VEncoding.QuotedPrintable;
			}
		}
		return VParser.VEncoding.V30;
	}

	/**
	 * @return the unescaped values of a raw parameter (see {@link #parameterValues(String)})
	 */
	protected String[] parameters(String rawParam) throws IOException {
		String[] values = parameterValues(rawParam);
		if (values != null) {
			EscapeDecoder decoder = new EscapeDecoder(null);
			for (int i = 0; i < values.length; i++) {
				values[i] = decoder.decodeAsCharacters(values[i].toCharArray()).toString();
			}
		}
		return values;
	}
}
