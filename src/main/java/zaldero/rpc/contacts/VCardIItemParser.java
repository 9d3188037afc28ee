/*
 * Turns the properties of one vCard into a legacy Android Contacts row plus child rows, then
 * inserts or updates them through a content resolver. getConsumer attaches a cached 3.0 or 2.1
 * consumer to the shared parser, chosen by the item's content type. onStart resets the shared
 * people values and every creator, and it must run before onNode because it creates people on
 * first use. onNode writes name, note and phonetic fields into people and offers every other
 * property to the creators in array order. onStop inserts a new contact or updates the target id,
 * and each creator then writes its own rows. The nested creators collect pending ContentValues for
 * groups, photos, contact methods, phones and organizations, and some pair them with existing
 * rows.
 */
package zaldero.rpc.contacts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeMap;

import se.melterel.keso.pim.zaldero.VConsumer;
import se.melterel.keso.pim.zaldero.VException;
import se.melterel.keso.pim.zaldero.VNode;
import se.melterel.keso.pim.zaldero.VParser;
import se.melterel.keso.pim.zaldero.VValue;
import se.melterel.keso.util.DirectOutputStream;

import sync.service.log.Log;
import sync.service.rpc.IItem;

import zaldero.rpc.DbgTool;
import zaldero.rpc.RowCreator;

/**
 * Subclasses supply the content resolver; people, id and the creators are instance state reused
 * across calls, so one instance handles one vCard at a time.
 */
public abstract class VCardIItemParser {
	/**
	 * One parser for the instance, whose consumer is replaced on each getConsumer call.
	 */
	private VParser parser;
	
	/**
	 * Consulted in array order by onNode, so an earlier creator that claims a property hides it
	 * from later ones.
	 */
	protected ContactPropertyCreator[] creators;
	protected RowCreator creator;
	protected ContentValues people;
	/**
	 * -1 means insert a new contact; onStop overwrites it with the new id, or with -1 when an
	 * update finds no row.
	 */
	protected long id;
	
	/**
	 * Both the row creator and the creator array are required; a null for either throws at once.
	 */
	public VCardIItemParser(RowCreator creator, long id, ContactPropertyCreator[] factory) {
		if ( creator == null || factory == null )
			throw new NullPointerException();
		this.parser = new VParser();
		this.creators = factory;
		this.creator = creator;
		this.id = id;
	}
	
	protected static final String TAG = "VCARD";
	
	/**
	 * Built lazily and cached, so items of the same content type reuse one consumer instance.
	 */
	private VCard30Consumer v30;
	private VCard21Consumer v21;

	public VConsumer<String> getConsumer(IItem item) {
		Log.debug(TAG, DbgTool.D("Create VConsumer for " + item.contentType + "; id="+item.id));
		final VConsumer<String> consumer;
		// Only text/vcard, in any letter case, selects the 3.0 consumer; any other type, including
		// null, falls back to 2.1.
		if ( "text/vcard".equalsIgnoreCase(item.contentType) ) {
			if ( v30 == null ) {
				v30 = new VCard30Consumer(this);
			}
			parser.setConsumer(consumer = v30);
		} else {
			if ( v21 == null )
				v21 = new VCard21Consumer(this);
			parser.setConsumer(consumer = v21);
		}
		return consumer;
	}

	protected abstract ContentResolver getContentResolver();

	/**
	 * The new contact id is parsed from the URI that the insert returns, and each creator then
	 * inserts its rows under that id. If a creator throws a RuntimeException, the contact row is
	 * deleted before the exception is rethrown, so no contact is left without its properties.
	 */
	protected long insert(ContentResolver resolver) {
		Log.debug(TAG, DbgTool.D("Performing insert with " + people));
		final Uri uri = creator.insert(resolver, people);
		final long id = ContentUris.parseId(uri);
		Log.debug(TAG, DbgTool.D("New item id=" + id));
		try {
			for (ContactPropertyCreator pimpl : creators)
				pimpl.insert(resolver, id);
		} catch (RuntimeException e) {
			Log.warn(TAG, DbgTool.D("Exception caught, deleting inserted item, id=" + id), e);
			creator.delete(resolver, id);
			throw e;
		}
		return id;
	}

	/**
	 * Creators are updated only when exactly one contact row changed; with any other count they
	 * are skipped and false is returned, which onStop treats as a missing item.
	 */
	protected boolean update(ContentResolver resolver, long id) {
		if ( id < 0 )
			throw new IllegalArgumentException();
		Log.debug(TAG, DbgTool.D("Performing update, id="+id+", with " + people));
		boolean success = creator.update(resolver, id, people) == 1;
		if ( success ) {
			Log.debug(TAG, DbgTool.D("Update successful"));
			for (ContactPropertyCreator pimpl : creators)
				pimpl.update(resolver, id);
		} else {
			Log.debug(TAG, DbgTool.D("Update of item (id="+id+") failed, item not found?"));
		}
		return success;
	}
	
	protected void onStart() {
		if ( people == null )
			people = new ContentValues();
		else
			people.clear();
		// Preset to null so that an update clears the stored notes and phonetic name when the
		// vCard has no NOTE, SOUND or SORT-STRING.
		people.putNull(Contacts.People.NOTES);
		people.putNull(Contacts.People.PHONETIC_NAME);
		for (ContactPropertyCreator pimpl : creators)
			pimpl.onStart();
	}
	
	/**
	 * Example: with id 42 and no matching row, update returns false and id becomes -1, so null is
	 * returned and the next onStop on this instance inserts instead.
	 */
	protected String onStop() {
		if ( id != -1 ) {
			if ( !update(getContentResolver(), id) )
				id = -1;
		} else
			id = insert(getContentResolver());
		
		return id > -1 ? String.valueOf(id) : null;
	}

	
	/**
	 * Names are upper-cased before matching. FN always sets NAME, while N builds NAME only when
	 * none is present, so FN wins when it comes first, and an FN after N overwrites the built
	 * name. SOUND and SORT-STRING both write PHONETIC_NAME, so the later one wins. An IOException
	 * is wrapped in a VException that carries the property name.
	 */
	protected void onNode(VNode node, final String... group) throws VException {
		final String name = node.getName().toUpperCase();
		final VValue value = node.getValue();
		try {
			Log.debug(TAG, "Received " + name);
			
			if ( "FN".equals(name) ) {
				// Non-vendor FullName property
				people.put(Contacts.People.NAME, asString(node));
			} else
			if ( "N".equals(name) ) {
				if ( !people.containsKey(Contacts.People.NAME) && value != null ) {
					// Synthesize FullName
					String[] array = value.decodeArray();
					people.put(Contacts.People.NAME, asFN(array));
				}
			} else
			if ( "NOTE".equals(name) ) {
				people.put(Contacts.People.NOTES, asString(node));
			} else
			if ( "SOUND".equals(name) || "SORT-STRING".equals(name) ) {
				people.put(Contacts.People.PHONETIC_NAME, asString(node));
			} else {
				// The creators receive both the node's own group and the group strings passed to
				// this method.
				final String groupName = node.getGroup();
				for (ContactPropertyCreator creator : creators) {
					// The first creator that returns true ends the search; a property no creator
					// claims is dropped.
					if ( creator.onProperty(people, groupName, name, group, node, value) )
						break;
				}
			}
		} catch (IOException e) {
			throw new VException(name, e);
		}
	}
	
	/**
	 * Convert {@link VValue} using {@link VValue#decodeCharacters()} 
	 * suppressing {@link IOException} and returning null on error.
	 */
	protected static String asString(VNode node) {
		if ( node != null ) {
			final VValue value = node.getValue();
			if ( value != null )
				try {
					return value.decodeCharacters();
				} catch (IOException e) {
				}
		}
		return null;
	}
	
	/**
	 * Convert {@link VValue} using {@link VValue#decodeCharacters()} 
	 * suppressing {@link IOException} and returning null on error.
	 */
	protected static String asString(VValue value) {
		if ( value != null )
			try {
				return value.decodeCharacters();
			} catch (IOException e) {
			}
		return null;
	}
	
	
	/**
	 * Convert array of strings into one string, omitting null and empty entries.
	 */
	protected static String asFN(String[] n) {
		String fn = null;
		if (n != null && n.length > 0) {
			StringBuilder sb = new StringBuilder();
			// Order is index 3, 1, 2, 0, 4; example: Doe, John, Q, Dr, Jr gives Dr John Q Doe Jr.
			// An empty array, or one whose entries are all empty, gives null.
			if (n.length > 3 && !TextUtils.isEmpty(n[3]))
				sb.append(n[3]);
			if (n.length > 1 && !TextUtils.isEmpty(n[1])) {
				if (sb.length() > 0)
					sb.append(' ');
				sb.append(n[1]);
			}
			if (n.length > 2 && !TextUtils.isEmpty(n[2])) {
				if (sb.length() > 0)
					sb.append(' ');
				sb.append(n[2]);
			}
			if (!TextUtils.isEmpty(n[0])) {
				if (sb.length() > 0)
					sb.append(' ');
				sb.append(n[0]);
			}
			if (n.length > 4 && !TextUtils.isEmpty(n[4])) {
				if (sb.length() > 0)
					sb.append(' ');
				sb.append(n[4]);
			}
			if (sb.length() > 0)
				fn = sb.toString();
		}
		return fn;
	}
	
	
	/**
	 * Bit flags, so several type parameters can be OR-ed into one int; PERSONAL and WORK below are
	 * aliases of HOME and BUSINESS.
	 */
	protected static final int TYPE_NONE = 0x0;
	protected static final int TYPE_HOME = 0x1;
	protected static final int TYPE_BUSINESS = 0x2;
	protected static final int TYPE_CELL = 0x4;
	protected static final int TYPE_FAX = 0x8;
	protected static final int TYPE_PAGER = 0x10;
	protected static final int TYPE_PREF = 0x20;
	
	protected static final int TYPE_PERSONAL = TYPE_HOME;
	protected static final int TYPE_WORK = TYPE_BUSINESS;

	/**
	 * Keys are upper case and the lookup is case-sensitive, so a lower-case type such as home is
	 * ignored by asTypes.
	 */
	protected static final HashMap<String, Integer> TYPES = new HashMap<String, Integer>();
	static {
		TYPES.put("CELL", TYPE_CELL);
		TYPES.put("FAX", TYPE_FAX);
		TYPES.put("HOME", TYPE_HOME);
		TYPES.put("PAGER", TYPE_PAGER);
		TYPES.put("PREF", TYPE_PREF);
		TYPES.put("WORK", TYPE_BUSINESS);
	}
	/**
	 * A TreeMap keeps the keys sorted by bit value, so asLabel emits names in the order HOME,
	 * WORK, CELL, FAX, PAGER, PREF.
	 */
	protected static final TreeMap<Integer, String> PARAMS = new TreeMap<Integer, String>();
	static {
		PARAMS.put(TYPE_CELL, "CELL");
		PARAMS.put(TYPE_FAX, "FAX");
		PARAMS.put(TYPE_HOME, "HOME");
		PARAMS.put(TYPE_PAGER, "PAGER");
		PARAMS.put(TYPE_PREF, "PREF");
		PARAMS.put(TYPE_BUSINESS, "WORK");
	}
	/**
	 * Convert string[] representing VCard "types" to flags.
	 * All unknown strings are ignored.
	 */
	protected static int asTypes(String[] types) {
		// Example: WORK, PREF and an unknown string give 0x2 | 0x20 = 0x22; a null array gives
		// TYPE_NONE.
		int value = TYPE_NONE;
		if (types != null)
			for (String type : types) {
				Integer typeInt = TYPES.get(type);
				if ( typeInt != null )
					value |= typeInt;
			}
		return value;
	}
	
	/**
	 * Convert type flags to a label string
	 */
	protected static String asLabel(int value) {
		// Example: 0x9, which is HOME plus FAX, gives Home Fax; zero gives null rather than an
		// empty string.
		String label = null;
		if ( value != 0 ) {
			StringBuilder sb = new StringBuilder();
			for (Integer bit : PARAMS.keySet())
				if ( (bit & value) != 0 ) {
					if ( sb.length() > 0 )
						sb.append(' ');
					sb.append(capitalize(PARAMS.get(bit)));
				}
			label = sb.toString();
		}
		return label;
	}
	
	/**
	 * Standard capitalize
	 */
	protected static String capitalize(String in) {
		// Example: PAGER becomes Pager.
		if ( in == null || in.length() == 0 )
			return in;
		else
			return in.substring(0, 1).toUpperCase() + in.substring(1).toLowerCase();
	}

	
	/**
	 * Contact groups creator
	 */
	public static class VCardGroupsCreator extends AbstractCreator {

		protected static final String[] PROJECTION = { Contacts.GroupMembership._ID, Contacts.GroupMembership.NAME };
		protected static final String[] GROUP_PROJECTION = {Contacts.Groups._ID, Contacts.Groups.NAME};

		final protected String propertyName;
		/**
		 * Maps group name to group id; filled from the Groups table the first time onValidate has
		 * a pending row, and never cleared in this class.
		 */
		protected HashMap<String, Long> nameToGroupId;
		
		public VCardGroupsCreator() {
			this("CATEGORIES", false);
		}
		
		public VCardGroupsCreator(boolean deleteMissing) {
			this("CATEGORIES", deleteMissing);
		}

		/**
		 * A null property name is rejected; deleteMissing is stored in the inherited field.
		 */
		public VCardGroupsCreator(String propertyName, boolean deleteMissing) {
			super("person", PROJECTION, Contacts.GroupMembership.CONTENT_URI);
			if ( propertyName == null )
				throw new NullPointerException();
			this.propertyName = propertyName;
			this.deleteMissing = deleteMissing;
		}

		@Override
		protected boolean onProperty(ContentValues people, final String group, String name, String[] pvs, VNode node, VValue value)
				throws VException, IOException {
			// Each non-empty decoded entry becomes a pending row holding only the group name,
			// which onValidate later swaps for a group id. The property is claimed even when the
			// value is null, so later creators never see it.
			if ( propertyName.equals(name) ) {
				if ( value != null ) {
					final String[] categories = value.decodeArray();
					if ( categories != null )
						for (int i=0, l=categories.length; i<l; i++) {
							if ( TextUtils.isEmpty(categories[i]) )
								continue;
							ContentValues value2 = new ContentValues();
							value2.put(Contacts.Groups.NAME, categories[i]);
							contentValues.add(value2);
						}
				}
				return true;
			}
			return false;
		}
		
		@Override
		protected void onValidate(ContentResolver resolver) {
			// The Groups query runs only when at least one row is pending. When two groups share a
			// name, the one read last wins in the map.
			for (Iterator<ContentValues> iter = contentValues.iterator(); iter.hasNext(); ) {
				final ContentValues value = iter.next();
				if ( nameToGroupId == null ) {
					final Cursor groups = resolver.query(Contacts.Groups.CONTENT_URI, GROUP_PROJECTION, null, null, null);
					try {
						nameToGroupId = new HashMap<String, Long>();
						for (boolean next = groups.moveToFirst(); next; next = groups.moveToNext()) {
							final Long id = groups.getLong(0);
							final String name = groups.getString(1);
							nameToGroupId.put(name, id);
						}
					} finally {
						groups.close();
					}
				}
				final String category = value.getAsString(Contacts.Groups.NAME);
				// A category with no existing group is removed rather than created; example: with
				// only a group named Work known, the categories Work and Golf leave one membership
				// row.
				if ( category != null && nameToGroupId.containsKey(category) ) {
					value.remove(Contacts.Groups.NAME);
					value.put(Contacts.GroupMembership.GROUP_ID, nameToGroupId.get(category));
				} else {
					iter.remove();
				}
			}
		}
	}
	
	/**
	 * Contact photos creator
	 */
	public static class VCardPhotosCreator extends AbstractCreator {
		public VCardPhotosCreator() {
			super("person", null, Contacts.Photos.CONTENT_URI);
		}
		
		/**
		 * Set while a PHOTO is decoded and cleared only for JPEG data, so bad or undecodable data
		 * blocks every photo write for this contact.
		 */
		private boolean invalidPhoto;
		
		@Override
		protected void onStart() {
			// Cleared before the inherited reset so each vCard starts with photo writes allowed.
			invalidPhoto = false;
			super.onStart();
		}
		
		@Override
		protected void insert(ContentResolver resolver, long id) {
			if ( !invalidPhoto ) {
				final ContentValues photo;
				// With no photo collected, a row with null DATA is written, which clears any
				// existing photo.
				if (!contentValues.isEmpty())
					photo = contentValues.get(0);
				else {
					photo = new ContentValues();
					photo.putNull(Contacts.Photos.DATA);
				}
				Uri contactUri = ContentUris.withAppendedId(Contacts.People.CONTENT_URI, id);
				// The contact's photo sub-URI is updated first; if that does not change exactly
				// one row, setPhotoData writes the same bytes instead.
				if (resolver.update(Uri.withAppendedPath(contactUri, "photo"), photo, null, null) != 1)
					Contacts.People.setPhotoData(resolver, ContentUris.withAppendedId(Contacts.People.CONTENT_URI, id), photo.getAsByteArray(Contacts.Photos.DATA));
			}
		}

		@Override
		protected void update(ContentResolver resolver, long id) {
			// Insert and update write the photo the same way.
			insert(resolver, id);
		}

		@Override
		protected boolean onProperty(ContentValues people, String group, String name, String[] pvs, VNode node, VValue value)
				throws VException, IOException {
			
			// Only the first accepted photo is kept; once one is stored, this creator returns
			// false for every later property, including PHOTO.
			if ( value == null || !contentValues.isEmpty() )
				return false;
			
			boolean match = "PHOTO".equals(name);
			if ( match ) {
				try {
					invalidPhoto = true;
					ContentValues photo = new ContentValues();
					DirectOutputStream bytes = new DirectOutputStream(1024);
					bytes.readFrom(value.decodeBinary());
					final byte[] data = bytes.toByteArray();
					// JPEG images start with 0xFF 0xD8
					if ( data.length > 2 && ((data[0] & 0xff) == 0xFF) && ((data[1] & 0xff) == 0xD8) ) {
						photo.put(Contacts.Photos.DATA, data);
						contentValues.add(photo);
						match = true;
						invalidPhoto = false;
					} else {
						Log.error(TAG, "PHOTO is not a JPEG image, no PHOTO will be created or updated");
					}
					bytes.close();
				} catch ( IOException e ) {
					Log.error(TAG, "Error decoding PHOTO tag, failing silently, no PHOTO will be created or updated", e);
				}
			}
			return match;
		}
	};
	
	/**
	 * Contact EMAIL/IMPP/LABEL creator
	 */
	public static class VCardContactMethodsCreator extends AbstractCreator {

		protected final static String[] PROJECTION = {Contacts.ContactMethods._ID, 
			Contacts.ContactMethods.DATA, Contacts.ContactMethods.KIND, 
			Contacts.ContactMethods.ISPRIMARY, Contacts.ContactMethods.TYPE, 
			Contacts.ContactMethods.LABEL, Contacts.ContactMethods.AUX_DATA};

		public VCardContactMethodsCreator() {
			super("person", PROJECTION, Contacts.ContactMethods.CONTENT_URI);
		}

		@Override
		protected boolean onProperty(ContentValues people, String group, String name, String[] pvs, VNode node, VValue value)
				throws VException, IOException {
			
			// EMAIL maps to KIND_EMAIL, IMPP to KIND_IM and LABEL to KIND_POSTAL.
			if ( "EMAIL".equals(name) || "IMPP".equals(name) || "LABEL".equals(name) ) {
				
				int kind;
				boolean email = "EMAIL".equals(name);
				boolean im = false;
				
				ContentValues mv = new ContentValues();
				
				if ( email )
					kind = Contacts.KIND_EMAIL;
				else
				if ( "IMPP".equals(name) ) {
					kind = Contacts.KIND_IM;
					im = true;
				} else 
					kind = Contacts.KIND_POSTAL;
				mv.put(Contacts.ContactMethods.KIND, kind);
				
				// PREF only sets ISPRIMARY and is masked out before the type is mapped.
				int params = asTypes(pvs);
				if ( (params & TYPE_PREF) == TYPE_PREF )
					mv.put(Contacts.ContactMethods.ISPRIMARY, 1);
				else
					mv.put(Contacts.ContactMethods.ISPRIMARY, 0);
				int tvalue = params & ~TYPE_PREF;
				// Only no type, HOME alone or WORK alone map to a fixed type. Any other mix, such
				// as HOME plus WORK (0x3), becomes TYPE_CUSTOM with the label Home Work.
				if (im) {
					switch (tvalue) {
					case TYPE_NONE: tvalue = Contacts.ContactMethods.TYPE_OTHER; break;
					case TYPE_PERSONAL: tvalue = Contacts.ContactMethods.TYPE_HOME; break;
					case TYPE_WORK: tvalue = Contacts.ContactMethods.TYPE_WORK; break;
					default:
						mv.put(Contacts.ContactMethods.LABEL, asLabel(tvalue));
						tvalue = Contacts.ContactMethods.TYPE_CUSTOM; break;
					}
				} else {
					switch ( tvalue ) {
					case TYPE_NONE: tvalue = Contacts.ContactMethods.TYPE_OTHER; break;
					case TYPE_PERSONAL: tvalue = Contacts.ContactMethods.TYPE_HOME; break;
					case TYPE_WORK: tvalue = Contacts.ContactMethods.TYPE_WORK; break;
					default:
						mv.put(Contacts.ContactMethods.LABEL, asLabel(tvalue));
						tvalue = Contacts.ContactMethods.TYPE_CUSTOM; break;
					}
				}
				mv.put(Contacts.ContactMethods.TYPE, tvalue);
				mv.put(Contacts.ContactMethods.DATA, value.decodeCharacters());
				contentValues.add(mv);
				return true;
				
			}
			
			return false;
		}

		/**
		 * Column positions in PROJECTION, resolved once per instance; id_idx is inherited.
		 */
		protected final int kind_idx = projectionOrThrow(PROJECTION, Contacts.ContactMethods.KIND);
		protected final int type_idx = projectionOrThrow(PROJECTION, Contacts.ContactMethods.TYPE);
		protected final int data_idx = projectionOrThrow(PROJECTION, Contacts.ContactMethods.DATA);
		protected final int aux_idx = projectionOrThrow(PROJECTION, Contacts.ContactMethods.AUX_DATA);
		protected final int label_idx = projectionOrThrow(PROJECTION, Contacts.ContactMethods.LABEL);

		/**
		 * Pairs each existing row with the best-scoring pending value of the same kind. An exact
		 * match is left alone, a scored match is queued as an update, and a row with no candidate
		 * is deleted. A chosen value is removed from the pending list, so it pairs with at most
		 * one row, and whatever is left is inserted.
		 */
		@Override
		protected void match(Cursor cursor, ContentResolver resolver, HashMap<Long, ContentValues> update, HashSet<Long> delete, ArrayList<ContentValues> insert) {
			for (boolean next = cursor.moveToFirst(); next; next = cursor.moveToNext()) {
				Long id = cursor.getLong(id_idx);
				// Once the pending values run out, every remaining row is deleted.
				if ( contentValues.isEmpty() ) {
					delete.add(id);
					continue;
				}
					
				final int kind = cursor.getInt(kind_idx);
				final int type = cursor.getInt(type_idx);
				final String data = cursor.getString(data_idx);
				final String label = cursor.getString(label_idx);
				final String aux = cursor.getString(aux_idx);

				final int l = data == null ? 0 : data.length();
				final int ll = label == null ? 0 : label.length();
				final int al = aux == null ? 0 : aux.length();
				
				ContentValues best = null;
				int bestPos = -1;
				
				for (Iterator<ContentValues> iter = contentValues.iterator(); iter.hasNext(); ) {
					ContentValues value = iter.next();
					int type2 = value.getAsInteger(Contacts.ContactMethods.TYPE);
					int kind2 = value.getAsInteger(Contacts.ContactMethods.KIND);
					String data2 = value.getAsString(Contacts.ContactMethods.DATA);
					String label2 = value.getAsString(Contacts.ContactMethods.LABEL);
					String aux2 = value.getAsString(Contacts.ContactMethods.AUX_DATA);
					// Identical - just get over it
					if ( type2 == type
					  && kind2 == kind
					  && equals(data2, data)
					  && equals(label2, label)
					  && equals(aux2, aux)
					   ) {
						best = value;
						bestPos = Integer.MAX_VALUE;
						break;
					} else
					if ( kind2 == kind ) {
						final int l2 = data2.length();
						// Start at -1 for the same type and at -18 for a different type. Each
						// shared leading data character adds 4, each label character 2 and each
						// aux character 1; both-null adds 1 and a one-sided null subtracts 2.
						// Example: abc@x and abc@y, both HOME, score -1 + 16 + 1 + 1 = 17 when
						// labels and aux are null.
						int bestPos2 = type == type2 ? -1 : -18;
						for (int i=0, s=0; i<l2 && s < l; i++, s++) {
							if ( data2.charAt(i) != data.charAt(s) )
									break;
							bestPos2+=4;
						}
						if ( label2 != null && label != null ) {
							final int l3 = label2.length();
							for (int i=0, s=0; i<l3 && s < ll; i++, s++) {
								if ( label2.charAt(i) != label.charAt(s) )
									break;
								bestPos2+=2;
							}
						} else {
							bestPos2 += label == null && label2 == null ? 1 : -2;
						}
						if ( aux2 != null && aux != null ) {
							final int l3 = aux2.length();
							for (int i=0, s=0; i<l3 && s < al; i++, s++) {
								if ( aux2.charAt(i) != aux.charAt(s) )
									break;
								bestPos2++;
							}
						} else {
							bestPos2 += aux == null && aux2 == null ? 1 : -2;
						}
					
						// A candidate needs a score above -1 to win; a type mismatch with no
						// shared data scores -16 and loses.
						if ( bestPos2 > bestPos ) {
							bestPos = bestPos2;
							best = value;
						}
					}
				}
				if ( best != null ) {
					contentValues.remove(best);
					// Exact matches are taken out of the pending list without an update.
					if ( bestPos != Integer.MAX_VALUE )
						update.put(id, best);
				} else {
					delete.add(id);
				}
				
			}
			insert.addAll(contentValues);
		}
	}
	
	/**
	 * Contact phones creator
	 */
	public static class VCardPhonesCreator extends AbstractCreator {

		protected static final String[] PROJECTION = {Contacts.Phones._ID, Contacts.Phones.NUMBER, Contacts.Phones.TYPE, Contacts.Phones.LABEL, Contacts.Phones.ISPRIMARY};

		public VCardPhonesCreator() {
			this("person", PROJECTION, Contacts.Phones.CONTENT_URI);
		}

		public VCardPhonesCreator(final String mimeType, final String[] projection, final Uri uri) {
			super(mimeType, projection, uri);
		}
		
		@Override
		protected boolean onProperty(ContentValues people, String group, String name, String[] pvs, VNode node, VValue value)
				throws VException, IOException {
			
			// Claims every TEL, even one with a null value or null text, so no later creator sees
			// it.
			final boolean match = "TEL".equals(name);
			if ( match && value != null ) {
				final String phone = value.decodeCharacters();
				if ( phone != null ) {
					ContentValues value2 = new ContentValues();
					value2.put(Contacts.Phones.NUMBER, phone);
					final int params = asTypes(pvs);
					if ( (params & TYPE_PREF) == TYPE_PREF )
						value2.put(Contacts.Phones.ISPRIMARY, 1);
					else
						value2.put(Contacts.Phones.ISPRIMARY, 0);
					int tvalue = params & ~TYPE_PREF;
					// Example: CELL plus PREF is 0x24; it sets ISPRIMARY to 1 and masks to 0x4,
					// giving TYPE_MOBILE. FAX alone (0x8) has no case, so it becomes custom with
					// the label Fax.
					switch (tvalue) {
						case TYPE_NONE: tvalue = Contacts.Phones.TYPE_OTHER; break;
						case TYPE_PERSONAL: tvalue = Contacts.Phones.TYPE_HOME; break;
						case TYPE_WORK: tvalue = Contacts.Phones.TYPE_WORK; break;
						case TYPE_CELL: tvalue = Contacts.Phones.TYPE_MOBILE; break;
						case TYPE_FAX+TYPE_HOME: tvalue = Contacts.Phones.TYPE_FAX_HOME; break;
						case TYPE_FAX+TYPE_WORK: tvalue = Contacts.Phones.TYPE_FAX_WORK; break;
						case TYPE_PAGER: tvalue = Contacts.Phones.TYPE_PAGER; break;
						default:
							value2.put(Contacts.Phones.LABEL, asLabel(tvalue));
							tvalue = Contacts.Phones.TYPE_CUSTOM;
					}
					
					value2.put(Contacts.Phones.TYPE, tvalue);
					contentValues.add(value2);
				}
			}
			
			return match;
		}

		final int number_idx = projectionOrThrow(PROJECTION, Contacts.Phones.NUMBER);
		final int label_idx = projectionOrThrow(PROJECTION, Contacts.Phones.LABEL);
		final int type_idx = projectionOrThrow(PROJECTION, Contacts.Phones.TYPE);
		
		@Override
		protected void match(Cursor cursor, ContentResolver resolver, HashMap<Long, ContentValues> update, HashSet<Long> delete, ArrayList<ContentValues> insert) {
			for (boolean next = cursor.moveToFirst(); next; next = cursor.moveToNext()) {
				Long id = cursor.getLong(id_idx);
				if ( contentValues.isEmpty() ) {
					delete.add(id);
					continue;
				}
				
				// The stored number and label are trimmed before comparison.
				String number = cursor.getString(number_idx).trim();
				final int l = number.length();
				String label = cursor.getString(label_idx);
				if ( label != null )
					label = label.trim();
				
				final int ll = label == null ? 0 : label.length();
				final int type = cursor.getInt(type_idx);
				ContentValues best = null;
				int bestPos = -1;
				
				// Unlike contact methods, every pending phone is a candidate, whatever its type.
				for (Iterator<ContentValues> iter = contentValues.iterator(); iter.hasNext(); ) {
					ContentValues value = iter.next();
					int type2 = value.getAsInteger(Contacts.Phones.TYPE);
					String number2 = value.getAsString(Contacts.Phones.NUMBER);
					String label2 = value.getAsString(Contacts.Phones.LABEL);
					// Identical - just get over it
					if ( type2 == type
					  && equals(number2, number)
					  && equals(label2, label)
					   ) {
						best = value;
						bestPos = Integer.MAX_VALUE;
						break;
					} else {
						final int l2 = number2.length();
						// Numbers are compared from the end, 3 points per matching trailing
						// character, and labels from the start, 1 point per character. Example:
						// 5551234 against +15551234, both HOME: seven characters match, giving -1
						// + 21 + 1 = 21.
						int bestPos2 = type == type2 ? -1 : -18;
						// Score matching trailing digits
						for (int i=l2-1, s=l-1; i > -1 && s > -1; i--, s--) {
							if ( number2.charAt(i) != number.charAt(s) )
									break;
							bestPos2+=3;
						}
						
						if ( label2 != null && label != null ) {
							final int l3 = label2.length();
							for (int i=0, s=0; i<l3 && s < ll; i++, s++) {
								if ( label2.charAt(i) != label.charAt(s) )
									break;
								bestPos2++;
							}
						} else {
							bestPos2 += label == null && label2 == null ? 1 : -2;
						}
						
						if ( bestPos2 > bestPos ) {
							bestPos = bestPos2;
							best = value;
						}
					}
				}
				// An exact match still calls onUnchanged with the row's URI, and no update is
				// queued.
				if ( best != null ) {
					contentValues.remove(best);
					if ( bestPos != Integer.MAX_VALUE )
						update.put(id, best);
					else
						onUnchanged(resolver, best, ContentUris.withAppendedId(uri, id));
				} else {
					delete.add(id);
				}
				
			}
			insert.addAll(contentValues);
		}
		
	}
	
	/**
	 * Organizations creator
	 * 
	 */
	public static class VCardOrganizationsCreator extends AbstractCreator {

		protected static final String[] PROJECTION = {Contacts.Organizations._ID, Contacts.Organizations.COMPANY, Contacts.Organizations.TITLE};
		/**
		 * Temporary key holding a pending row's vCard group, so ORG and TITLE in the same group
		 * merge into one row; onValidate removes it before writing.
		 */
		protected static final String GROUP = "_group";
		
		public VCardOrganizationsCreator() {
			super("person", PROJECTION, Contacts.Organizations.CONTENT_URI);
			convolutedDelete = true;
			deleteMissing = true;
		}
		
		@Override
		protected void onValidate(ContentResolver resolver) {
			// The inherited validation runs first, then the group key is stripped and TYPE
			// defaults to TYPE_WORK.
			super.onValidate(resolver);
			for ( ContentValues value : contentValues ) {
				value.remove(GROUP);
				if ( !value.containsKey(Contacts.Organizations.TYPE) )
					value.put(Contacts.Organizations.TYPE, Contacts.OrganizationColumns.TYPE_WORK);
			}
		}
		
		@Override
		protected boolean onProperty(ContentValues people, final String group, String name, String[] pvs, VNode node, VValue value)
				throws VException, IOException {
			
			// A null value stores a null company but still claims the property.
			if ( name.equals("ORG") ) {
				String tmpStr = value != null ? value.decodeCharacters() : null;
				
				ContentValues target = getValues(group, Contacts.Organizations.COMPANY);
				target.put(Contacts.Organizations.COMPANY, tmpStr);
				if ( group != null )
					target.put(GROUP, group);
				
				return true;
			} else
			if ( name.equals("TITLE") ) {
				String tmpStr = value != null ? value.decodeCharacters() : null;
				
				ContentValues target = getValues(group, Contacts.Organizations.TITLE);
				target.put(Contacts.Organizations.TITLE, tmpStr);
				if ( group != null )
					target.put(GROUP, group);
				
				return true;
			} else {
				return false;
			}
		}

		/**
		 * Returns the first pending row in the same group, or an ungrouped row when group is null,
		 * that does not yet hold the field; otherwise it appends a new row. Example: ungrouped
		 * ORG, TITLE, ORG give two rows, because the second ORG finds COMPANY already set.
		 */
		protected ContentValues getValues(String group, String field) {
			ContentValues target = null;
			for (Iterator<ContentValues> iter = contentValues.iterator(); target == null && iter.hasNext(); ) {
				ContentValues in = iter.next();
				
				if ( !in.containsKey(field) && ((group == null && !in.containsKey(GROUP)) || (group != null && group.equals(in.get(GROUP)))) 
				   ) {
					target = in;
				}
			}
			if ( target == null ) {
				target = new ContentValues();
				contentValues.add(target);
			}
			return target;
		}
		
	}
}
