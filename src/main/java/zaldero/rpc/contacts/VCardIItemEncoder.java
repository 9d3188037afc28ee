/*
 * Encodes contact rows from an Android Cursor as lists of vCard nodes, in 2.1 or 3.0 form chosen
 * by MIME type. getProducer builds one producer per version on first use and keeps it. Each
 * producer's nodes() reads the cursor's current row and emits BEGIN, VERSION and the default FN,
 * N, X-IRMC-LUID and NOTE properties. It then lets every configured joiner append properties for
 * that contact id, and ends with END. The nested joiners turn rows of related cursors (groups,
 * phones, photos, contact methods, organizations) into properties, sharing the customize helper
 * and the PARAMETERS set for free-text labels.
 */
package zaldero.rpc.contacts;

import android.content.Context;
import android.database.Cursor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import se.melterel.keso.pim.zaldero.V21Producer;
import se.melterel.keso.pim.zaldero.V30Producer;
import se.melterel.keso.pim.zaldero.VCard21Constants;
import se.melterel.keso.pim.zaldero.VCard30Constants;
import se.melterel.keso.pim.zaldero.VNode;
import se.melterel.keso.pim.zaldero.VProducer;
import se.melterel.keso.pim.zaldero.VProducerBase;
import se.melterel.keso.pim.zaldero.VValue;

import sync.service.SyncApplication;
import sync.service.log.Log;

import zaldero.rpc.DbgTool;

public class VCardIItemEncoder extends ContactsIItemIterator {
	protected final static VValue VCARD = new VValue("VCARD");
	protected final static VNode BEGIN = new VNode("BEGIN", VCARD);
	protected final static VNode END = new VNode("END", VCARD);
	protected final static VNode VERSION_21 = new VNode("VERSION",
			new VValue("2.1"));
	protected final static VNode VERSION_30 = new VNode("VERSION",
			new VValue("3.0"));
	/**
	 * Set of accepted words for custom label types: every vCard 2.1 parameter plus three extra
	 * words. A label such as "Mobile" becomes TYPE=MOBILE, while words outside the set are
	 * dropped.
	 */
	protected final static HashSet<String> PARAMETERS = new HashSet<String>();
	static {
		PARAMETERS.addAll(VCard21Constants.PARAMETERS);
		PARAMETERS.add("PERSONAL");
		PARAMETERS.add("BUSINESS");
		PARAMETERS.add("MOBILE");
	}

	private final NameSplitter splitter;
	/**
	 * One Name instance serves every call to asN, so asN keeps state between calls and is cleared
	 * before each split.
	 */
	private final NameSplitter.Name name;
	private VProducer mVCard21;
	private VProducer mVCard30;
	/**
	 * When true, a producer's nodes() closes this encoder right after building its card.
	 */
	protected boolean single;

	public VCardIItemEncoder(Context context, Cursor cursor,
			ContactPropertyJoiner[] properties, String filter, String sort) {
		super(cursor, properties, filter, sort);
		// A null context is rejected here before it reaches getSyncResources, which is needed to
		// obtain the name splitter.
		if (context == null)
			throw new NullPointerException();
		splitter = SyncApplication.getSyncResources(context).getNameSplitter();
		name = new NameSplitter.Name();
	}
	
    protected void single(boolean single) {
    	this.single = single;
    }

	/**
	 * Returns the 3.0 producer only when mimeType equals the 3.0 MIME type object; any other
	 * value, null included, gets the 2.1 producer. Each producer is created on first request and
	 * then reused, so it reads whatever row the cursor is on when nodes() is called.
	 */
	@SuppressWarnings("rawtypes")
	@Override
	protected VProducer getProducer(String mimeType, String data){
		VProducer producer = null;
		if (VCard30Constants.MIME_TYPE_OBJ.equals(mimeType)) {
			if (mVCard30 == null) {
				mVCard30 = new V30Producer<Void>() {
					@Override
					public Iterator<VNode> nodes() {
						final List<VNode> list = new ArrayList<VNode>(10);
						list.add(BEGIN);
						list.add(VERSION_30);
						// Defaults come right after VERSION, so FN and N, treated as mandatory,
						// precede every joined property.
						defaultProperties(list,this);
						// Iterate the join properties
						if (mProperties != null) {
							final Cursor cursor = VCardIItemEncoder.this.cursor;
							// The contact id of the current row is what each joiner receives to
							// match its related rows, so the cursor must already be positioned on
							// a contact.
							final long id = cursor.getLong(id_idx);
							int i = 0;
							while (i < mProperties.length)
								mProperties[i++].next(id,this,list);
						}
						list.add(END);
						// The list is fully built before the encoder is closed, so the returned
						// iterator walks a complete card.
						if (VCardIItemEncoder.this.single) {
                          VCardIItemEncoder.this.close();
                        }
						return list.iterator();
					}
					@Override
					protected Collection<VNode> marshall(Void input) {
						return null;
					}
				};
			}
			producer = mVCard30;
		} else {
			if (mVCard21 == null) {
				mVCard21 = new V21Producer<Void>() {
					{
						prefixParameters = true;
						padB64 = true;
					}
					@Override
					public Iterator<VNode> nodes() {
						final List<VNode> list = new ArrayList<VNode>(10);
						list.add(BEGIN);
						// Same structure as the 3.0 branch, differing only in the VERSION node and
						// the producer settings set in the initializer above.
						list.add(VERSION_21);
						defaultProperties(list,this);
						// Iterate the join properties
						if (mProperties != null) {
							final Cursor cursor = VCardIItemEncoder.this.cursor;
							final long id = cursor.getLong(id_idx);
							int i = 0;
							while (i < mProperties.length)
								mProperties[i++].next(id,this,list);
						}
						list.add(END);
						if (VCardIItemEncoder.this.single) {
                          VCardIItemEncoder.this.close();
                        }
						return list.iterator();
					}
					@Override
					protected Collection<VNode> marshall(Void input) {
						return null;
					}
				};
			}
			producer = mVCard21;
		}
		
		return producer;
	}

	
	/**
	 * FN gets the raw display name and N gets its split parts from asN, which returns null for a
	 * null name. X-IRMC-LUID carries the row id as decimal text, e.g. id 42 gives "42". NOTE is
	 * written only when the cursor has a note column and the value is not null.
	 */
	@SuppressWarnings("rawtypes")
	protected void defaultProperties(List<VNode> list, VProducerBase<?> producer) {
		// N and FN is mandatory
		final long id = cursor.getLong(id_idx);
		final String displayName = cursor.getString(name_idx);
		list.add(producer.text(new VNode("FN"), displayName));
		list.add(producer.text(new VNode("N"), asN(displayName)));
		list.add(producer.text(new VNode("X-IRMC-LUID"),String.valueOf(id)));

		// NOTE is optional
		if (note_idx != -1 && !cursor.isNull(note_idx))
			list.add(producer.text(new VNode("NOTE"),cursor.getString(note_idx)));
	}

	/** Split contact name into N properties. */
	protected String[] asN(String name) {
		String[] value = null;
		if (name != null) {
			this.name.clear();
			splitter.split(this.name, name);
			value = this.name.asN();
		}
		return value;
	}

	/** Add a set of suggested types to a node. */
	protected static void customize(VProducerBase<?> producer, VNode node,
			String name, String labels, HashSet<String> suggestions) {
		// Labels split on spaces, commas, semicolons or pipes. Adjacent separators yield empty
		// tokens, which pass only when suggestions is null. Example: "mobile;business" checked
		// against PARAMETERS gives MOBILE and BUSINESS, both added to the set above, so the node
		// gets TYPE with those two values in that order.
		final String[] types = labels.split("[ ,;\\|]");
		final ArrayList<String> values = new ArrayList<String>(types.length);
		for (int i = 0; i < types.length; i++) {
			types[i] = types[i].trim().toUpperCase();
			if (suggestions == null || suggestions.contains(types[i]))
				values.add(types[i]);
		}
		// A label with no accepted token adds no parameter, leaving the node untyped.
		if (!values.isEmpty())
			producer.parameters(node, name, values.toArray(new String[values
					.size()]));
	}

	public static class VCardGroupsJoiner extends ContactPropertyJoiner {
		protected final int name_idx;

		public VCardGroupsJoiner(Cursor cursor) {
			super(cursor, "person");
			name_idx = cursor.getColumnIndexOrThrow("name");
		}

		@SuppressWarnings("rawtypes")
		@Override
		protected Object nodes(VProducerBase<?> producer, List<VNode> list,
				long id, Cursor cursor, Object node) {
			// With a null node, one CATEGORIES node is created and added to the list. With a node
			// passed in, the new group name is merged into it, so no second property is added.
			// Example: current value "Friends" and group "Work" give "Friends;Work". A null group
			// name leaves the node unchanged.
			if (node == null) {
				node = new VNode("CATEGORIES");
				list.add((VNode) node);
			}
			try {
				// Merge multiple categories
				final String mem = ((VNode) node).getValue() == null ? null
						: ((VNode) node).getValue().decodeCharacters();
				final String groups = cursor.getString(name_idx);
				if (groups != null)
					if (mem != null)
						producer.text((VNode) node, mem + ";" + groups);
					else
						producer.text((VNode) node, groups);
			} catch (IOException e) {
			}
			// The node is returned so a caller passing it back in gets later group names merged
			// into the same property.
			return node;
		}
	}

	public static class VCardPhonesJoiner extends ContactPropertyJoiner {
		protected final String property;
		protected final int number_idx;
		protected final int type_idx;
		protected final int label_idx;

		public VCardPhonesJoiner(Cursor cursor) {
			this("TEL", cursor);
		}

		public VCardPhonesJoiner(String property, Cursor cursor) {
			super(cursor, "person");
			this.property = property;
			// The number and type columns are required; without a label column, custom types are
			// never applied.
			number_idx = cursor.getColumnIndex("number");
			type_idx = cursor.getColumnIndex("type");
			label_idx = cursor.getColumnIndex("label");
			if (number_idx == -1 || type_idx == -1)
				throw new IllegalArgumentException();
		}

		@SuppressWarnings("rawtypes")
		@Override
		protected Object nodes(VProducerBase<?> producer, List<VNode> list,
				long id, Cursor cursor, Object node) {
			final String number = cursor.getString(number_idx);
			final int type = cursor.getInt(type_idx);
			final String label = label_idx == -1 ? null : cursor
					.getString(label_idx);
			final VNode phone = new VNode(property);
			// Type 0 with a label takes the label words filtered by PARAMETERS. Type 0 without a
			// label, or any type outside 1 to 6, gets no TYPE parameter. Both fax types carry two
			// values, e.g. type 4 gives FAX and WORK.
			if (type == 0 && label != null) {
				// Custom types
				customize(producer, phone, "TYPE", label, PARAMETERS);				
			} else {
				switch (type) {
				case 1: // home
					producer.parameters(phone, "TYPE", "HOME");
					break;
				case 2: // mobile
					producer.parameters(phone, "TYPE", "CELL");
					break;
				case 3: // work
					producer.parameters(phone, "TYPE", "WORK");
					break;
				case 4: // work fax
					producer.parameters(phone, "TYPE", "FAX", "WORK");
					break;
				case 5: // home fax
					producer.parameters(phone, "TYPE", "FAX", "HOME");
					break;
				case 6: // pager
					producer.parameters(phone, "TYPE", "PAGER");
					break;
				}
			}
			list.add(producer.text(phone, number));
			// No node is returned here, so each phone row adds its own TEL node.
			return null;
		}
	}

	/**
	 * Reads a blob column and emits it as a binary property whose TYPE comes from its leading
	 * bytes. MAGIC_NUMBERS and MAGIC_TYPE are parallel arrays: the signature at index n maps to
	 * the name at index n, so both must grow together.
	 */
	public static class VCardPhotosJoiner extends ContactPropertyJoiner {
		// Fill in as needed
		protected final static int[][] MAGIC_NUMBERS = {
				{ 0x47, 0x49, 0x46, 0x38 }, // GIF
				{ 0xFF, 0xD8, 0xFF }, // JPEG
				{ 0x89, 0x50, 0x4E, 0x47 }, // PNG
		};

		// Fill in as needed
		protected final static String[] MAGIC_TYPE = { "GIF", "JPEG", "PNG", };

		protected final String property;
		protected final int data_idx;

		public VCardPhotosJoiner(Cursor cursor) {
			this(cursor, "PHOTO");
		}

		public VCardPhotosJoiner(Cursor cursor, String property) {
			super(cursor, "person");
			this.property = property;
			data_idx = cursor.getColumnIndex("data");
			if (data_idx == -1)
				throw new IllegalArgumentException();
		}

		@SuppressWarnings("rawtypes")
		@Override
		protected Object nodes(VProducerBase<?> producer, List<VNode> list,
				long id, Cursor cursor, Object node) {
			// The TYPE param is derived from the magic numbers of the data
			final byte[] data = cursor.getBlob(data_idx);
			final VNode photo = new VNode(property);
			if (data != null) {
				// O(j*i)
				final int dataLen = data.length;
				int i = MAGIC_NUMBERS.length;
				int j = MAGIC_NUMBERS[0].length;
				boolean match = false;
				// Signatures are tried in table order, and the loop stops at the first match, so
				// at most one node is added per row. A signature is tested only when it is shorter
				// than the data. A null blob, or data matching no signature, adds nothing.
				for (int n = 0; !match && n < i; n++) {
					j = MAGIC_NUMBERS[n].length;
					if (j < dataLen) {
						match = true;
						for (int m = 0; match && m < j; m++)
							match = MAGIC_NUMBERS[n][m] == (data[m] & 0xFF);
						if (match) {
							producer.parameters(photo, "TYPE", MAGIC_TYPE[n]);
							list.add(producer.binary(photo, data));
						}
					}
				}
			}
			return null;
		}
	}

	public static class VCardContactMethodsJoiner extends
			ContactPropertyJoiner {
		protected final String propertyEmail;
		protected final String propertyIm;
		protected final String propertyPostal;
		protected final int kind_idx;
		protected final int data_idx;
		protected final int type_idx;
		protected final int label_idx;
		protected final int aux_data_idx;

		public VCardContactMethodsJoiner(Cursor cursor) {
			this(cursor, "EMAIL", "IMPP", "LABEL");
		}

		public VCardContactMethodsJoiner(Cursor cursor,String propertyEmail,
				String propertyIm, String propertyPostal) {
			super(cursor, "person");
			this.propertyEmail = propertyEmail;
			this.propertyIm = propertyIm;
			this.propertyPostal = propertyPostal;
			kind_idx = cursor.getColumnIndex("kind");
			data_idx = cursor.getColumnIndex("data");
			type_idx = cursor.getColumnIndex("type");
			label_idx = cursor.getColumnIndex("label");
			aux_data_idx = cursor.getColumnIndex("aux_data");
			// The kind, data and type columns are required; the label and aux_data columns may be
			// absent.
			if (kind_idx == -1 || data_idx == -1 || type_idx == -1)
				throw new IllegalArgumentException();
		}

		@SuppressWarnings("rawtypes")
		@Override
		protected Object nodes(VProducerBase<?> producer, List<VNode> list,
				long id, Cursor cursor, Object node) {
			final int kind = cursor.getInt(kind_idx);
			final int type = cursor.getInt(type_idx);
			// Prefixes are picked by the number after "pre:" in aux_data, so the order of entries
			// is the mapping.
			final String[] auxTypes = new String[] { "aim:", "msn:", "ymsgr:",
					"skype://", "qq:", "gtalk:", "icq:", "xmpp:" };
			String data = cursor.getString(data_idx);
			final String label = label_idx == -1 ? null : cursor.getString(label_idx);
			String attribute = null;
			// Kinds 1, 2 and 3 select the email, postal or IM property name. Any other kind is
			// only logged and leaves attribute null, so that row produces nothing.
			switch (kind) {
			case 1: // email
				attribute = propertyEmail;
				break;
			case 2: // postal
				attribute = propertyPostal;
				break;
			case 3: // instant messaging
				attribute = propertyIm;
				break;
			default:
				// Issue a warning debug message
				Log.debug(
						"ContactMethodsJoiner",
						DbgTool.D("Cannot handle row kind="
								+ kind));
			}
			if (attribute != null) {
				final VNode prop = new VNode(attribute);
				if (type == 0 && label != null) {
					// Custom types
					customize(producer, prop, "TYPE", label, PARAMETERS);
				} else {
					// Only home and work map to a TYPE here; other nonzero types get none.
					switch (type) {
					case 1: // home
						producer.parameters(prop, "TYPE", "HOME");
						break;
					case 2: // work
						producer.parameters(prop, "TYPE", "WORK");
						break;
					}
				}
				// For IM rows the protocol from aux_data is put before the address. Example:
				// "pre:1" with data "user" gives "msn:user", and "custom:foo" gives "foouser". A
				// number outside the table, or non-numeric text after "pre:", stays as the prefix,
				// e.g. "pre:9" gives "9user". Other aux values are prepended unchanged.
				if (kind == 3 && aux_data_idx != -1) {
					String auxType = cursor.getString(aux_data_idx);
					if (auxType != null) {
						if (auxType.startsWith("pre:")) {
							auxType = auxType.substring(4);
							try {
								final int index = Integer.parseInt(auxType);
								// Map the predefined protocol to its prefix
								if (index >= 0 && index < auxTypes.length)
									auxType = auxTypes[index];
							} catch (NumberFormatException e) {
							}
						} else if (auxType.startsWith("custom:")) {
							auxType = auxType.substring(7);
						}
						StringBuilder pre = new StringBuilder(auxType);
						// A null address still yields the bare prefix as the value.
						if  (data != null) {
							pre.append(data);
						}
						data = pre.toString();
					}
				}
				list.add(producer.text(prop, data));
			}			
			return null;
		}
	}

	public static class VCardOrganizationsJoiner extends ContactPropertyJoiner {
		protected final int type_idx;
		protected final int title_idx;
		protected final int company_idx;
		protected final int label_idx;
		protected final boolean group;
		/**
		 * groupLetter lives on the joiner, not per contact, so it keeps counting across every row
		 * this instance handles and wraps from Z back to A.
		 */
		protected char groupLetter;

		public VCardOrganizationsJoiner(Cursor cursor, boolean group) {
			super(cursor, "person");
			this.group = group;
			this.groupLetter = 'A';
			type_idx = cursor.getColumnIndex("type");
			title_idx = cursor.getColumnIndex("title");
			company_idx = cursor.getColumnIndex("company");
			label_idx = cursor.getColumnIndex("label");
			if (type_idx == -1 || title_idx == -1 || company_idx == -1)
				throw new IllegalArgumentException();
		}

		@SuppressWarnings("rawtypes")
		@Override
		protected Object nodes(VProducerBase<?> producer, List<VNode> list,
				long id, Cursor cursor, Object node) {
			final String title = cursor.getString(title_idx);
			final String company = cursor.getString(company_idx);
			// Grouping applies only when company and title are both present. Both nodes then get
			// the same letter as their second constructor argument, tying each ORG to its TITLE;
			// the first such row gets A, the next B. Otherwise each present value becomes its own
			// ungrouped node, and the letter is not advanced.
			if (company != null && title != null && group) {
				list.add(producer.text(new VNode("ORG",
							String.valueOf(groupLetter)), company));
				list.add(producer.text(new VNode("TITLE",
							String.valueOf(groupLetter)), title));
				groupLetter++;
				if (groupLetter > 'Z')
				  groupLetter = 'A';
			} else {
				if (company != null) {
				  list.add(producer.text(new VNode("ORG"), company));
				}
				if (title != null) {
				  list.add(producer.text(new VNode("TITLE"), title));
				}
			}
			return null;
		}
	}
}
