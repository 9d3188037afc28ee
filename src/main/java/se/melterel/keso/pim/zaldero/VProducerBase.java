package se.melterel.keso.pim.zaldero;

import java.nio.charset.Charset;
import java.util.Collection;

/**
 * Base of the producers, which build nodes and their values in the syntax of a version.
 */
public abstract class VProducerBase<T> implements VProducer<T> {

	/**
	 * The charset of the values; when null, {@link #open(VEncoder)} takes the encoder's.
	 */
	protected Charset charset;

	/**
	 * Takes the encoder's charset unless one is set; gives no head node.
	 */
	@Override
	public VNode open(VEncoder encoder) {
		if (charset == null) charset = encoder.getCharset();
		return null;
	}

	/**
	 * Gives no trailing node.
	 */
	@Override
	public VNode close(VEncoder encoder) {
		return null;
	}

	/**
	 * Turns an item into nodes; gives null unless overridden.
	 */
	protected Collection<VNode> marshall(T input) {
		return null;
	}

	/**
	 * Sets {@code value} as the binary value of {@code parent}.
	 */
	public abstract VNode binary(VNode parent, byte[] value);

	/**
	 * Adds the parameter {@code name} with {@code values} to {@code parent}.
	 */
	public abstract VNode parameters(VNode parent, String name, String... values);

	/**
	 * Sets the parts of {@code text}, joined by {@code delim}, as the value of {@code parent}.
	 */
	public abstract VNode text(VNode parent, char delim, String... text);

	/**
	 * Sets {@code text} as the value of {@code parent}.
	 */
	public abstract VNode text(VNode parent, String text);

	/**
	 * Sets the parts of {@code text}, separated by a semi-colon, as the value of {@code parent}.
	 */
	public VNode text(VNode parent, String... text) {
		return text(parent, ';', text);
	}
}
