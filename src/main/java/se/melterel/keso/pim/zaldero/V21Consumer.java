package se.melterel.keso.pim.zaldero;

import java.util.Collection;

/**
 * Consumer of vCard 2.1, vCalendar 1.0 and vMessage: the ENCODING parameter (or a bare
 * QUOTED-PRINTABLE, BASE64 or B) decides how a value is read.
 */
public abstract class V21Consumer<T> extends VConsumer<T> {

	@Override
	public VParser.VValueReader encoding(VNode node) throws VException {
		Collection<String> parameters = node.getParameters();
		if (parameters != null) {
			for (String p : parameters) {
				int eq = p.indexOf('=');
				if (eq > 0 && !"ENCODING".equalsIgnoreCase(p.substring(0, eq).trim())) continue;
				String value = parameter(p).trim();
				if ("QUOTED-PRINTABLE".equalsIgnoreCase(value)) return VParser.VEncoding.QuotedPrintable;
				if ("BASE64".equalsIgnoreCase(value)) return VParser.VEncoding.Base64;
				if ("B".equalsIgnoreCase(value)) return VParser.VEncoding.B;
			}
		}
		return VParser.VEncoding.None;
	}

	/**
	 * @return the value of a raw parameter: what follows '=', or all of a bare one
	 */
	protected String parameter(String rawParam) {
		int eq = rawParam.indexOf('=');
		return eq < 0 ? rawParam : rawParam.substring(eq + 1);
	}
}
