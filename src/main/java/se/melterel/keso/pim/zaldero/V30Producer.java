package se.melterel.keso.pim.zaldero;

import java.io.IOException;
import java.nio.charset.Charset;

import se.melterel.keso.codec2.Base64Encoder;
import se.melterel.keso.codec2.EscapeEncoder;

public abstract class V30Producer<ItemType> extends VProducerBase<ItemType> {

	protected static final String ENCODINGB   = "ENCODING=B";
	protected static final String VALUEBINARY = "VALUE=BINARY";
	
	/**
	 * Shared and configured once: UTF-8, LF line ends and lines of at most 72 characters. binary()
	 * attaches a clone of it rather than this instance.
	 */
	protected static final Base64Encoder encoderb;

	static {
		encoderb = new Base64Encoder();
		encoderb.setCharset(Charset.forName("UTF-8"));
		encoderb.setEndOfLineDelimiter("\n");
		encoderb.setPadWithWhitespace(true);
		encoderb.setMaximumLineLength(72);
	}

	public V30Producer() {
		super();
	}

	/**
	 * Adds the specified {@code binary} data to the provided {@code node}.
	 * This method assumes that the data is encoded per the {@link #charset}.
	 * If {@code binary} is null or has a zero length, the value will be set
	 * to null.
	 * 
	 * This method also updates the parameters for the {@code parent} node to include
	 * the BASE64 encoding ({@code ENCODING=B}) and the binary value ({@code VALUE=BINARY}).
	 * 
	 * @param parent to receive the value and parameters
	 * @param value to assign for the given {@code node}
	 * @return {@code node}; never {@code null}
	 * 
	 * @throws IllegalArgumentException if {@code node} is {@code null}
	 */
	@Override
	public VNode binary(VNode parent, byte[] value) {
		if (parent == null) throw new IllegalArgumentException();

		VValue v = null;
		// Null or empty data adds no parameters and sets a null value.
		if (value != null && value.length > 0) {
			v = new VValue();
			v.setValue(value, null, encoderb.clone(), this.charset);

			parent.addParameter(ENCODINGB);
			parent.addParameter(VALUEBINARY);
		}
		parent.setValue(v);
		return parent;
	}

	/**
	 * Joins the escaped values with delim and keeps a delimiter for each null element, so "a",
	 * null, "b" with ';' give "a;;b" when nothing needs escaping. A null array gives null and an
	 * empty one gives "".
	 */
	protected String escape(char delim, String... values) {
		String result = null;
		if (values != null) {
			EscapeEncoder encoder = new EscapeEncoder(this.charset);
			int count = values.length;
			StringBuilder sb = new StringBuilder();
			for (int n = 0; n < count; n++) {
				try {
					if (n > 0) sb.append(delim);
					if (values[n] != null) sb.append(encoder.encodeAsCharacters(values[n]));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			result = sb.toString();
		}
		return result;
	}

	/**
	 * Yields "name=v1,v2" with each value escaped. values must not be null, which parameters()
	 * checks. Returns null when name is null or values is empty.
	 */
	protected String parameter(String name, String... values) {
		StringBuilder result = new StringBuilder();

		if (name != null && values.length > 0) {
			result.append(name).append('=').append(escape(',', values));
		}

		return (result.length() > 0) ? result.toString() : null;
	}

	/**
	 * Adds each of the comma delimited {@code values} as parameters for the
	 * provided {@code node}.
	 * 
	 * <br/><br/>
	 * This technique is most often used for parameters that may have more than one
	 * value.
	 * 
	 * @param parent to receive the parameters
	 * @param name of the parameter
	 * @param values to be associated with {@code name}
	 */
	@Override
	public VNode parameters(VNode parent, String name, String... values) {
		if (parent != null && name != null && values != null && values.length > 0) {
			parent.addParameter(parameter(name, values));
		}
		return parent;
	}

	/**
	 * Escapes each of the provided {@code text} fields as it sets the value for
	 * {@code parent} using the {@link #charset}.
	 * 
	 * @param parent to receive the escaped text
	 * @param delim used in the escaped text response
	 * @param text to escape and assign to the given {@code parent}; it may be
	 * {@code null} or may have zero elements
	 * 
	 * @return {@code parent}
	 */
	@Override
	public VNode text(VNode parent, char delim, String... text) {
		// parent must not be null here, unlike text(VNode, String), which throws
		// IllegalArgumentException.
		parent.setValue(new VValue(escape(delim, text)));
		return parent;
	}

	/**
	 * Encodes the specified {@code text} to the provided {@code parent} using the
	 * {@link #charset}.
	 * 
	 * @param parent to receive the encoded text
	 * @param text to encode and assign to the given {@code parent}
	 * 
	 * @return {@code parent}; never {@code null}
	 * 
	 * @throws IllegalArgumentException if {@code parent} is {@code null}
	 */
	@Override
	public VNode text(VNode parent, String text) {
		if (parent == null) throw new IllegalArgumentException();

		VValue v = null;
		if (text != null && text.length() > 0) {
			v = new VValue();
			v.setValue(text.toCharArray(), null, new EscapeEncoder(this.charset), this.charset);
		}
		parent.setValue(v);
		return parent;
	}

}
