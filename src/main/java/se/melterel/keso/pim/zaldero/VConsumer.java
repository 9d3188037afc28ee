package se.melterel.keso.pim.zaldero;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Receives the nodes that {@link VParser} reads and decides how each value is read.
 * 
 * @param <T> the type of the result
 */
public abstract class VConsumer<T> {

	/**
	 * Called before the first node; does nothing by default.
	 */
	public void open(VParser parser) throws VException {
	}

	/**
	 * Called after the last node; does nothing by default.
	 */
	public void close(VParser parser) throws VException {
	}

	public abstract void node(VNode node) throws VException;

	public abstract T results();

	/**
	 * @return how the value of {@code node}, whose parameters are read, is to be read
	 */
	public abstract VParser.VValueReader encoding(VNode node) throws VException;

	/**
	 * @return the charset named by a CHARSET parameter of {@code node}, else {@code dflt}
	 * @throws VException if the named charset is unknown
	 */
	public Charset charset(VNode node, Charset dflt) throws VException {
		Collection<String> parameters = node.getParameters();
		if (parameters != null) {
			for (String p : parameters) {
				int eq = p.indexOf('=');
				if (eq > 0 && "CHARSET".equalsIgnoreCase(p.substring(0, eq).trim())) {
					try {
						return Charset.forName(unquote(p.substring(eq + 1).trim()));
					} catch (IllegalArgumentException e) {
						throw new VException("Unknown charset in " + node, e);
					}
				}
			}
		}
		return dflt;
	}

	/**
	 * Splits the values of a raw parameter at each ',' not escaped by '\' and removes enclosing
	 * double quotes: "TYPE=WORK,VOICE" gives "WORK", "VOICE" and a bare "ACCEPTED" gives
	 * "ACCEPTED". Escapes are kept and blanks inside values too.
	 */
	public String[] parameterValues(String rawParam) throws IOException {
		if (rawParam == null) return null;
		int eq = rawParam.indexOf('=');
		String value = eq < 0 ? rawParam : rawParam.substring(eq + 1);
		ArrayList<String> values = new ArrayList<String>();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '\\' && i + 1 < value.length()) {
				sb.append(c).append(value.charAt(++i));
			} else if (c == ',') {
				values.add(unquote(sb.toString()));
				sb.setLength(0);
			} else {
				sb.append(c);
			}
		}
		values.add(unquote(sb.toString()));
		return values.toArray(new String[values.size()]);
	}

	private static String unquote(String s) {
		if (s.length() > 1 && s.charAt(0) == '"' && s.charAt(s.length() - 1) == '"') {
			return s.substring(1, s.length() - 1);
		}
		return s;
	}

	/**
	 * @return true if the node has the name and its decoded, trimmed value equals {@code value},
	 * both ignoring case
	 */
	protected boolean equalsNameAndValue(VNode node, String name, String value) throws IOException {
		if (node.getName() == null || !node.getName().equalsIgnoreCase(name)) return false;
		VValue v = node.getValue();
		String s = v == null ? null : v.decodeCharacters();
		return s != null && s.trim().equalsIgnoreCase(value);
	}

	/**
	 * Like {@link #equalsNameAndValue(VNode, String, String)}, but a node with the name and
	 * another value is an error.
	 * 
	 * @return false if the node has another name; true if name and value match
	 * @throws VException if the name matches and the value does not
	 */
	protected boolean equalsNameWithValueOrThrow(VNode node, String name, String value) throws VException {
		try {
			if (node.getName() == null || !node.getName().equalsIgnoreCase(name)) return false;
			if (equalsNameAndValue(node, name, value)) return true;
		} catch (IOException e) {
			throw new VException(node.toString(), e);
		}
		throw new VException("Expected " + name + ":" + value + ", got " + node);
	}
}
