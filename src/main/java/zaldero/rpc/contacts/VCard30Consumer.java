package zaldero.rpc.contacts;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import se.melterel.keso.pim.zaldero.V30Consumer;
import se.melterel.keso.pim.zaldero.VException;
import se.melterel.keso.pim.zaldero.VNode;
import se.melterel.keso.pim.zaldero.VParser;

/**
 * Zaldero consumer that forwards the nodes of a vCard 3.0 item to a {@link VCardIItemParser}
 */
class VCard30Consumer extends V30Consumer<String> {

	/**
	 * The result returned by the latest parse
	 */
	private String result;

	/**
	 * The parser to use for parsing vCard 3.0 android-contact entries
	 */
	private VCardIItemParser parser;
	
	/**
	 * Is set to <code>true</code> when BEGIN:VCARD is received, reset to <code>false</code> by
	 * {@link #open(VParser)}
	 */
	private boolean vCardOpened;

	/**
	 * Create a new vCard 3.0 {@link V30Consumer}
	 * 
	 * @param parser
	 *            the {@link VCardIItemParser} that produce records for the nodes
	 *            parsed by this {@link V30Consumer}.
	 */
	public VCard30Consumer(VCardIItemParser parser) {
		this.parser = parser;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see se.melterel.keso.pim.zaldero.V30Consumer#open(se.melterel.keso.pim.zaldero.VParser)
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
	 * @see se.melterel.keso.pim.zaldero.V30Consumer#close(se.melterel.keso.pim.zaldero.VParser)
	 */
	@Override
	public void close(VParser parser) throws VException {
		result = this.parser.onStop();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see se.melterel.keso.pim.zaldero.V30Consumer#node(se.melterel.keso.pim.zaldero.VNode)
	 */
	@Override
	public void node(VNode node) throws VException {
		Collection<String> parameters = node.getParameters();
		try {
			// Unlike the 2.1 consumer, VERSION and END nodes are forwarded to the parser too.
			if(equalsNameAndValue(node, "BEGIN", "VCARD")) {
				vCardOpened = true;
			} else if(parameters == null) {
				parser.onNode(node);
			} else {
				ArrayList<String> types = new ArrayList<String>(parameters.size());
				for (String parameter : parameters) {
					// One parameter can carry several values, and each becomes its own upper-cased
					// type. A null list adds none.
					String[] values = parameters(parameter);
					if (values != null) {
						for (String type : values) {
							types.add(type.toUpperCase());
						}
					}
				}
				parser.onNode(node, types.toArray(new String[types.size()]));
			}
			
			// Checked after forwarding, so a node arriving before BEGIN:VCARD has already reached
			// the parser.
			if (!vCardOpened) {
				throw new VException("Malformed vCard item, no BEGIN:VCARD found!");
			}
		} catch (IOException e) {
			// I/O errors from parameter parsing surface as VException, the only checked exception
			// node() may throw.
			throw new VException(e); 
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see se.melterel.keso.pim.zaldero.V30Consumer#results()
	 */
	@Override
	public String results() {
		// Null until close(VParser) has run for an item.
		return result;
	}
}
