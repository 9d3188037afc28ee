package zaldero.rpc.contacts;

import java.util.ArrayList;
import java.util.Collection;

import se.melterel.keso.pim.zaldero.V21Consumer;
import se.melterel.keso.pim.zaldero.VException;
import se.melterel.keso.pim.zaldero.VNode;
import se.melterel.keso.pim.zaldero.VParser;

/**
 * Zaldero consumer that forwards the nodes of a vCard 2.1 item to a {@link VCardIItemParser}
 */
class VCard21Consumer extends V21Consumer<String> {

	/**
	 * The result returned by the latest parse
	 */
	private String result;

	/**
	 * The parser to use for parsing vCard 2.1 android-contact entries
	 */
	private VCardIItemParser parser;
	
	/**
	 * Is set to <code>true</code> when BEGIN:VCARD is received, reset to <code>false</code> by
	 * {@link #open(VParser)}
	 */
	private boolean vCardOpened;

	/**
	 * Create a new vCard 2.1 {@link V21Consumer}
	 * 
	 * @param parser
	 *            the {@link VCardIItemParser} that produce records for the
	 *            nodes parsed by this {@link V21Consumer}.
	 */
	public VCard21Consumer(VCardIItemParser parser) {
		this.parser = parser;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see se.melterel.keso.pim.zaldero.V21Consumer#open(se.melterel.keso.pim.zaldero.VParser)
	 */
	@Override
	public void open(VParser parser) throws VException {
		// Reset for each item, so one consumer can parse several vCards in turn.
		vCardOpened = false;
		this.parser.onStart();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see se.melterel.keso.pim.zaldero.V21Consumer#close(se.melterel.keso.pim.zaldero.VParser)
	 */
	@Override
	public void close(VParser parser) throws VException {
		result = this.parser.onStop();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see se.melterel.keso.pim.zaldero.V21Consumer#node(se.melterel.keso.pim.zaldero.VNode)
	 */
	@Override
	public void node(VNode node) throws VException {
		// BEGIN, VERSION and END are consumed here. Every other node goes to the parser.
		if(equalsNameWithValueOrThrow(node, "BEGIN", "VCARD")){
			vCardOpened = true;
		} else if (equalsNameWithValueOrThrow(node, "VERSION", "2.1")) {
			// The version node carries no contact data
		} else if(equalsNameWithValueOrThrow(node, "END", "VCARD")) {
			// The end node carries no contact data
		} else {
			Collection<String> parameters = node.getParameters();
			if (parameters == null) {
				parser.onNode(node);
			} else {
				ArrayList<String> types = new ArrayList<String>(parameters.size());
				for (String type : parameters) {
					// Each parameter is upper-cased before being handed on.
					types.add(parameter(type).toUpperCase());
				}
				parser.onNode(node, types.toArray(new String[types.size()]));
			}
		}
		// Checked after the node is handled, so a node arriving before BEGIN:VCARD has already
		// reached the parser when the parse is aborted.
		if (!vCardOpened) {
			throw new VException("Malformed vCard item, no BEGIN:VCARD found!");
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see se.melterel.keso.pim.zaldero.V21Consumer#results()
	 */
	@Override
	public String results() {
		// Null until close(VParser) has run for an item.
		return result;
	}
}
