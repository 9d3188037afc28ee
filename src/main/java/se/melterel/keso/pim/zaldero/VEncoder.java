package se.melterel.keso.pim.zaldero;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Iterator;

import se.melterel.keso.codec2.AbstractEncoder;

/**
 * Core class for encoding VNodes to an output stream. It relies on a concrete
 * {@link VProducer} to generate a set of VNodes.
 */
public class VEncoder {

	/**
	 * Set only by encode(), so it is null before the first call.
	 */
	private Charset charset;
	private VProducer producer;
	
	private char[] CRLF = new char[]{'\r','\n'};
	private char[] eol  = CRLF;

	private boolean empty(String value) {
		return value == null || value.length() == 0;
	}

	/**
	 * Encodes the output provided by the given {@link #producer} to the specified
	 * {@code os} using the provided {@code charsetName}.
	 * 
	 * @param os to write the encoded result
	 * @param charsetName to be used to encode the results
	 * 
	 * @throws UnsupportedEncodingException if {@code charsetName} is {@code null}
	 * @throws IOException if an I/O error occurs during the encoding process
	 * @throws IllegalArgumentException if no {@link #producer} is set or
	 * {@code os} is {@code null}.
	 */
	public void encode(OutputStream os, String charsetName) throws UnsupportedEncodingException, IOException {
		if (producer == null) throw new IllegalArgumentException();
		if (os == null) throw new IllegalArgumentException();
		if (charsetName == null) throw new UnsupportedEncodingException("No character set defined");

		this.charset = Charset.forName(charsetName);
		OutputStreamWriter writer   = new OutputStreamWriter(os, this.charset);

		// Write the head nodes first.
		writeVNode(writer, producer.open(this));

		// Now iterate over the available body nodes.
		Iterator<VNode> nodeIt = producer.nodes();
		// A null iterator means there are no body nodes; the open and close nodes are still
		// written.
		if (nodeIt != null) {
			while (nodeIt.hasNext()) {
				writeVNode(writer, nodeIt.next());
			}			
		}

		// Close with the trailing nodes.
		writeVNode(writer, producer.close(this));
		// The writer buffers, so without flush the last nodes may not reach os. os is left open.
		writer.flush();
	}

	public Charset getCharset() {
		return this.charset;
	}

	public VProducer getProducer() {
		return this.producer;
	}

	public void setProducer(VProducer producer) {
		this.producer = producer;
	}

	/**
	 * Writes "group.name", so group "item1" and name "TEL" give "item1.TEL". An empty group is
	 * left out.
	 */
	protected void writeName(Writer os, VNode node) throws IOException
	{
		if (node != null && node.getName() != null)
		{
			if (!empty(node.getGroup()))
			{
				os.write(node.getGroup()); /* We don't check rawness, but we maybe should */
				os.write('.');
			}
			os.write(node.getName());
		}
	}
	
	protected void writeParameters(Writer os, VNode node) throws IOException
	{
		if (node != null)
		{
			Collection<String> p = node.getParameters();
			if (p != null)
			{
				for (String s : p)
				{
					if (s != null && !"".equals(s))
					{
						os.write(';');
						os.write(s); /* We don't check rawness, but we maybe should */
					}
				}
			}
		}
	}
	
	/**
	 * Name, parameters and value are written in this order to give NAME;PARAM:VALUE. A node with a
	 * null name still gets its parameters and value.
	 */
	protected void writeVNode(Writer os, VNode node) throws IOException
	{
		if (os != null && node != null)
		{
			writeName(os, node);
			writeParameters(os, node);
			writeValue(os, node.getValue());
		}
	}
	
	/**
	 * The colon is always written, so a node with a null value becomes "NAME:" followed by CRLF.
	 */
	protected void writeValue(Writer os, VValue value) throws IOException
	{
		os.write(':'); /* We don't check rawness, but we maybe should */
		if (value != null)
		{
			Charset valueCharSet = this.charset;
			if (value.getCharset() != null) {
				valueCharSet = value.getCharset();
			}
			
			AbstractEncoder<?> encoder = value.getEncoder();
			// Characters win over bytes when a value holds both. Bytes without an encoder are
			// decoded with the value's charset, falling back to the one given to encode().
			if (value.getCharacters() != null) {
				if (encoder == null) {
					// Not encoded at the VProducer stage; the characters are written as is.
					os.write(value.getCharacters());
				} else {
					CharBuffer cb = encoder.encodeAsCharacters(value.getCharacters());
					os.append(cb);
				}
			} else if (value.getBytes() != null) {
				if (encoder == null) {
					// Simple case - write it out.
					CharBuffer cb = valueCharSet.decode(ByteBuffer.wrap(value.getBytes()));
					os.write(cb.array(), cb.position(), cb.remaining());
				} else {
					CharBuffer cb = encoder.encodeAsCharacters(value.getBytes());
					os.append(cb);
				}
			}
		}
		os.write(this.eol); /* We don't check rawness, but we maybe should */
	}
	

}
