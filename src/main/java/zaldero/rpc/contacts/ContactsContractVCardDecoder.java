package zaldero.rpc.contacts;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import se.melterel.keso.mime.MimeType;
import se.melterel.keso.pim.zaldero.V21Consumer;
import se.melterel.keso.pim.zaldero.V30Consumer;
import se.melterel.keso.pim.zaldero.VCard30Constants;
import se.melterel.keso.pim.zaldero.VConsumer;
import se.melterel.keso.pim.zaldero.VException;
import se.melterel.keso.pim.zaldero.VNode;
import se.melterel.keso.pim.zaldero.VParser;
import se.melterel.keso.pim.zaldero.VValue;
import se.melterel.keso.util.DirectInputStream;
import se.melterel.keso.util.DirectOutputStream;

import sync.service.log.Log;
import sync.service.rpc.IItem;

import zaldero.rpc.contacts.ContactsContractDataSource.ContactsContractDecoder;

/**
 * Decodes a vCard 2.1 or 3.0 into the operations that store it as a raw contact of one account:
 * the inverse of {@link ContactsContractVCardEncoder}, whose TYPE tables it reads backwards.
 * <p>
 * An item without an id is inserted: operation 0 inserts the raw contact and the data rows refer
 * back to it. An item with an id replaces that raw contact's data: operation 0 updates the raw
 * contact (counting 0 rows if the account has no such raw contact, and then it is the only
 * operation), the data rows are deleted and inserted anew. CATEGORIES become memberships of the
 * account's groups of those titles, creating missing groups.
 */
public class ContactsContractVCardDecoder extends ContactsContractDecoder {

	private static final String TAG = "SYNCML/VCARD";

	private static final String RAW_CONTACT_SELECTION = RawContacts._ID + "=? AND " + RawContacts.ACCOUNT_NAME
			+ "=? AND " + RawContacts.ACCOUNT_TYPE + "=?";
	private static final String GROUP_SELECTION = Groups.ACCOUNT_NAME + "=? AND " + Groups.ACCOUNT_TYPE + "=? AND "
			+ Groups.TITLE + " IS NOT NULL";

	/**
	 * Marks the vCard group a row was made from, while properties are paired; removed before
	 * storing.
	 */
	private static final String GROUP = "_group";

	private final ContentResolver mResolver;
	private final Account mAccount;
	private final NameSplitter mSplitter;
	private final EmailSplitter mEmailSplitter = new EmailSplitter();
	private final VParser mParser = new VParser();
	private final DirectInputStream mInputStream = new DirectInputStream();

	/**
	 * A property as parsed: upper-case name, vCard group, upper-case parameter values
	 */
	static class Property {
		final String name;
		final String group;
		final String[] types;
		final VValue value;

		Property(String name, String group, String[] types, VValue value) {
			this.name = name;
			this.group = group;
			this.types = types;
			this.value = value;
		}
	}

	/**
	 * On update all data rows of the raw contact are replaced; its only caller passes false for
	 * keepOtherRows, which is not read.
	 */
	public ContactsContractVCardDecoder(Context context, ContentResolver resolver, Account account,
			NameSplitter splitter, boolean keepOtherRows) {
		mResolver = resolver;
		mAccount = account;
		mSplitter = splitter;
	}

	@Override
	public ArrayList<ContentProviderOperation> decode(IItem item, boolean syncAdapter) throws RemoteException {
		ArrayList<Property> properties;
		try {
			properties = parse(item);
		} catch (VException e) {
			Log.warn(TAG, "Error decoding vCard, id=" + item.id, e);
			throw new RemoteException();
		} catch (IOException e) {
			Log.warn(TAG, "Error decoding vCard, id=" + item.id, e);
			throw new RemoteException();
		}

		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		Uri rawContacts = uri(RawContacts.CONTENT_URI, syncAdapter);
		Uri data = uri(Data.CONTENT_URI, syncAdapter);
		String[] rawContactArgs = new String[] { item.id, mAccount.name, mAccount.type };
		if (item.id == null) {
			operations.add(ContentProviderOperation.newInsert(rawContacts)
					.withValue(RawContacts.ACCOUNT_NAME, mAccount.name)
					.withValue(RawContacts.ACCOUNT_TYPE, mAccount.type).build());
		} else {
			// A sync adapter's write leaves the row clean, anyone else's makes it dirty.
			operations.add(ContentProviderOperation.newUpdate(rawContacts)
					.withSelection(RAW_CONTACT_SELECTION, rawContactArgs)
					.withValue(RawContacts.DIRTY, syncAdapter ? 0 : 1).build());
			if (count(RawContacts.CONTENT_URI, RAW_CONTACT_SELECTION, rawContactArgs) != 1) {
				return operations;
			}
			operations.add(ContentProviderOperation.newDelete(data)
					.withSelection(Data.RAW_CONTACT_ID + "=?", new String[] { item.id }).build());
		}

		ArrayList<String> categories = new ArrayList<String>();
		for (ContentValues row : rows(properties, categories)) {
			operations.add(dataRow(data, item.id, row).build());
		}

		if (!categories.isEmpty()) {
			HashMap<String, Long> groups = groups();
			HashMap<String, Integer> created = new HashMap<String, Integer>();
			for (String title : categories) {
				ContentValues row = new ContentValues();
				row.put(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
				ContentProviderOperation.Builder membership;
				if (groups.containsKey(title)) {
					row.put(GroupMembership.GROUP_ROW_ID, groups.get(title));
					membership = dataRow(data, item.id, row);
				} else {
					if (!created.containsKey(title)) {
						created.put(title, operations.size());
						operations.add(ContentProviderOperation.newInsert(uri(Groups.CONTENT_URI, syncAdapter))
								.withValue(Groups.ACCOUNT_NAME, mAccount.name)
								.withValue(Groups.ACCOUNT_TYPE, mAccount.type)
								.withValue(Groups.TITLE, title).build());
					}
					membership = dataRow(data, item.id, row)
							.withValueBackReference(GroupMembership.GROUP_ROW_ID, created.get(title));
				}
				operations.add(membership.build());
			}
		}
		return operations;
	}

	/**
	 * The insert of a data row below the raw contact id, or below the raw contact operation 0
	 * inserts
	 */
	private static ContentProviderOperation.Builder dataRow(Uri data, String rawContactId, ContentValues row) {
		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(data).withValues(row);
		if (rawContactId == null) {
			builder.withValueBackReference(Data.RAW_CONTACT_ID, 0);
		} else {
			builder.withValue(Data.RAW_CONTACT_ID, Long.parseLong(rawContactId));
		}
		return builder;
	}

	/**
	 * Turns the properties into data rows, in the order their kinds first appear, and collects the
	 * titles of CATEGORIES.
	 */
	protected ArrayList<ContentValues> rows(ArrayList<Property> properties, ArrayList<String> categories)
			throws RemoteException {
		ArrayList<ContentValues> rows = new ArrayList<ContentValues>();
		ArrayList<ContentValues> organizations = new ArrayList<ContentValues>();
		ArrayList<ContentValues> labels = new ArrayList<ContentValues>();
		ContentValues name = null;
		String formattedName = null;
		String[] structuredName = null;
		try {
			for (Property property : properties) {
				String key = property.name;
				if (property.value == null) {
					continue;
				}
				if ("FN".equals(key) || "N".equals(key)) {
					if (name == null) {
						name = row(rows, StructuredName.CONTENT_ITEM_TYPE);
					}
					if ("FN".equals(key)) {
						formattedName = text(property);
					} else {
						structuredName = property.value.decodeArray();
					}
				} else if ("TEL".equals(key)) {
					ContentValues row = row(rows, Phone.CONTENT_ITEM_TYPE);
					row.put(Phone.NUMBER, text(property));
					type(row, Phone.TYPE, property.types, ContactsContractVCardEncoder.VCARD21_PHONES, Phone.TYPE_OTHER);
				} else if ("EMAIL".equals(key)) {
					EmailSplitter.EmailAddress address = new EmailSplitter.EmailAddress();
					mEmailSplitter.split(address, text(property));
					ContentValues row = row(rows, Email.CONTENT_ITEM_TYPE);
					row.put(Email.DATA, address.getEmailAddress());
					if (!TextUtils.isEmpty(address.getDisplayName())) {
						row.put(Email.DISPLAY_NAME, address.getDisplayName());
					}
					type(row, Email.TYPE, property.types, ContactsContractVCardEncoder.VCARD21_EMAILS, Email.TYPE_OTHER);
				} else if ("URL".equals(key)) {
					ContentValues row = row(rows, Website.CONTENT_ITEM_TYPE);
					row.put(Website.URL, text(property));
					type(row, Website.TYPE, property.types, ContactsContractVCardEncoder.VCARD21_URLS, Website.TYPE_OTHER);
				} else if ("ADR".equals(key)) {
					String[] adr = property.value.decodeArray();
					ContentValues row = row(rows, StructuredPostal.CONTENT_ITEM_TYPE);
					put(row, StructuredPostal.POBOX, adr, 0);
					put(row, StructuredPostal.NEIGHBORHOOD, adr, 1);
					put(row, StructuredPostal.STREET, adr, 2);
					put(row, StructuredPostal.CITY, adr, 3);
					put(row, StructuredPostal.REGION, adr, 4);
					put(row, StructuredPostal.POSTCODE, adr, 5);
					put(row, StructuredPostal.COUNTRY, adr, 6);
					type(row, StructuredPostal.TYPE, property.types, ContactsContractVCardEncoder.VCARD21_ADRS, StructuredPostal.TYPE_OTHER);
				} else if ("LABEL".equals(key)) {
					ContentValues label = row(rows, StructuredPostal.CONTENT_ITEM_TYPE);
					label.put(StructuredPostal.FORMATTED_ADDRESS, text(property));
					type(label, StructuredPostal.TYPE, property.types, ContactsContractVCardEncoder.VCARD21_ADRS, StructuredPostal.TYPE_OTHER);
					labels.add(label);
				} else if ("ORG".equals(key)) {
					String[] org = property.value.decodeArray();
					ContentValues row = organization(rows, organizations, property, Organization.COMPANY);
					put(row, Organization.COMPANY, org, 0);
					put(row, Organization.DEPARTMENT, org, 1);
					put(row, Organization.OFFICE_LOCATION, org, 2);
				} else if ("TITLE".equals(key)) {
					organization(rows, organizations, property, Organization.TITLE).put(Organization.TITLE, text(property));
				} else if ("ROLE".equals(key)) {
					organization(rows, organizations, property, Organization.JOB_DESCRIPTION)
							.put(Organization.JOB_DESCRIPTION, text(property));
				} else if ("IMPP".equals(key)) {
					im(row(rows, Im.CONTENT_ITEM_TYPE), property);
				} else if ("PHOTO".equals(key)) {
					// A 3.0 photo given by reference holds no image.
					if (!contains(property.types, "URI")) {
						DirectOutputStream bytes = new DirectOutputStream(4096);
						bytes.readFrom(property.value.decodeBinary());
						if (bytes.toByteArray().length > 0) {
							row(rows, Photo.CONTENT_ITEM_TYPE).put(Photo.PHOTO, bytes.toByteArray());
						}
					}
				} else if ("BDAY".equals(key)) {
					String date = date(text(property));
					if (date != null) {
						ContentValues row = row(rows, Event.CONTENT_ITEM_TYPE);
						row.put(Event.START_DATE, date);
						row.put(Event.TYPE, Event.TYPE_BIRTHDAY);
					}
				} else if ("NICKNAME".equals(key)) {
					row(rows, Nickname.CONTENT_ITEM_TYPE).put(Nickname.NAME, text(property));
				} else if ("NOTE".equals(key)) {
					row(rows, Note.CONTENT_ITEM_TYPE).put(Note.NOTE, text(property));
				} else if ("CATEGORIES".equals(key)) {
					categories(text(property), categories);
				}
			}
		} catch (IOException e) {
			Log.warn(TAG, "Error decoding vCard value", e);
			throw new RemoteException();
		}

		if (name != null) {
			NameSplitter.Name parts = new NameSplitter.Name();
			if (structuredName != null) {
				parts.familyName = part(structuredName, 0);
				parts.givenNames = part(structuredName, 1);
				parts.middleName = part(structuredName, 2);
				parts.prefix = part(structuredName, 3);
				parts.suffix = part(structuredName, 4);
			} else {
				mSplitter.split(parts, formattedName);
			}
			name.put(StructuredName.DISPLAY_NAME, TextUtils.isEmpty(formattedName) ? mSplitter.join(parts) : formattedName);
			name.put(StructuredName.FAMILY_NAME, parts.familyName);
			name.put(StructuredName.GIVEN_NAME, parts.givenNames);
			name.put(StructuredName.MIDDLE_NAME, parts.middleName);
			name.put(StructuredName.PREFIX, parts.prefix);
			name.put(StructuredName.SUFFIX, parts.suffix);
		}

		// A LABEL is the formatted form of an ADR with the same TYPE that has none yet; a LABEL
		// without one stays an address of its own.
		for (ContentValues label : labels) {
			for (int i = 0; i < rows.size(); i++) {
				ContentValues row = rows.get(i);
				if (StructuredPostal.CONTENT_ITEM_TYPE.equals(row.getAsString(Data.MIMETYPE))
						&& !row.containsKey(StructuredPostal.FORMATTED_ADDRESS)
						&& label.get(StructuredPostal.TYPE).equals(row.get(StructuredPostal.TYPE))
						&& label.get(Data.IS_PRIMARY).equals(row.get(Data.IS_PRIMARY))) {
					row.putAll(label);
					for (int j = 0; j < rows.size(); j++) {
						if (rows.get(j) == label) {
							rows.remove(j);
						}
					}
					break;
				}
			}
		}
		for (ContentValues organization : organizations) {
			organization.remove(GROUP);
		}
		return rows;
	}

	/**
	 * A new data row of the given kind, appended to rows
	 */
	private static ContentValues row(ArrayList<ContentValues> rows, String mimeType) {
		ContentValues row = new ContentValues();
		row.put(Data.MIMETYPE, mimeType);
		rows.add(row);
		return row;
	}

	/**
	 * The organization row that ORG, TITLE or ROLE of the same vCard group fill together: the
	 * first that lacks field, or a new one typed by this property.
	 */
	private static ContentValues organization(ArrayList<ContentValues> rows, ArrayList<ContentValues> organizations,
			Property property, String field) {
		for (ContentValues row : organizations) {
			if (!row.containsKey(field) && TextUtils.equals(property.group, row.getAsString(GROUP))) {
				return row;
			}
		}
		ContentValues row = row(rows, Organization.CONTENT_ITEM_TYPE);
		row.put(GROUP, property.group);
		type(row, Organization.TYPE, property.types, ContactsContractVCardEncoder.VCARD21_ORGS, Organization.TYPE_OTHER);
		organizations.add(row);
		return row;
	}

	/**
	 * IMPP is a URI whose scheme names the protocol, e.g. "xmpp:name@host".
	 */
	private static void im(ContentValues row, Property property) throws IOException {
		String handle = text(property);
		Uri uri = Uri.parse(handle);
		String scheme = uri.getScheme();
		Integer protocol = null;
		if (!TextUtils.isEmpty(scheme)) {
			handle = uri.getEncodedSchemeSpecificPart();
			for (Map.Entry<Integer, String> entry : ContactsContractVCardEncoder.ImConsumer.DEFAULT_SCHEME_MAP.entrySet()) {
				if (entry.getValue().equalsIgnoreCase(scheme)) {
					protocol = entry.getKey();
				}
			}
			if (protocol == null) {
				row.put(Im.CUSTOM_PROTOCOL, scheme);
			}
		}
		row.put(Im.DATA, handle);
		row.put(Im.PROTOCOL, protocol == null ? Im.PROTOCOL_CUSTOM : protocol);
		type(row, Im.TYPE, property.types, ContactsContractVCardEncoder.VCARD30_IMPP, Im.TYPE_OTHER);
	}

	/**
	 * Sets the type whose TYPE parameters in the encoder's table are the given ones, and
	 * IS_PRIMARY from PREF. Parameters the table does not know (VOICE, CHARSET values...) and
	 * those every type has (INTERNET of e-mail) are left out; of types with the same parameters
	 * the lowest wins. Parameters that match no type exactly give the type with most of them.
	 */
	private static void type(ContentValues row, String key, String[] parameters, HashMap<Integer, String[]> table,
			int otherType) {
		TreeMap<Integer, HashSet<String>> types = new TreeMap<Integer, HashSet<String>>();
		HashSet<String> known = new HashSet<String>();
		HashSet<String> common = null;
		for (Map.Entry<Integer, String[]> entry : table.entrySet()) {
			if (entry.getValue() != null) {
				HashSet<String> values = new HashSet<String>();
				for (String value : entry.getValue()) {
					values.add(value);
				}
				types.put(entry.getKey(), values);
				known.addAll(values);
				if (common == null) {
					common = new HashSet<String>(values);
				} else {
					common.retainAll(values);
				}
			}
		}
		if (types.size() < 2 || common == null) {
			common = new HashSet<String>();
		}
		for (HashSet<String> values : types.values()) {
			values.removeAll(common);
		}
		int prefs = 0;
		HashSet<String> given = new HashSet<String>();
		if (parameters != null) {
			for (String parameter : parameters) {
				if ("PREF".equals(parameter)) {
					prefs++;
				} else if (known.contains(parameter) && !common.contains(parameter)) {
					given.add(parameter);
				}
			}
		}

		Integer type = null;
		boolean primary = prefs > 0;
		if (prefs > 0) {
			// PREF is a type of its own in some tables (Phone.TYPE_MAIN); a second one marks it
			// primary.
			HashSet<String> withPref = new HashSet<String>(given);
			withPref.add("PREF");
			type = exact(types, withPref);
			if (type != null) {
				primary = prefs > 1;
			}
		}
		if (type == null) {
			type = exact(types, given);
		}
		if (type == null) {
			int best = 0;
			for (Map.Entry<Integer, HashSet<String>> entry : types.entrySet()) {
				if (entry.getValue().size() > best && given.containsAll(entry.getValue())) {
					best = entry.getValue().size();
					type = entry.getKey();
				}
			}
		}
		row.put(key, type == null ? otherType : type);
		row.put(Data.IS_PRIMARY, primary ? 1 : 0);
	}

	private static Integer exact(TreeMap<Integer, HashSet<String>> types, HashSet<String> given) {
		if (!given.isEmpty()) {
			for (Map.Entry<Integer, HashSet<String>> entry : types.entrySet()) {
				if (entry.getValue().equals(given)) {
					return entry.getKey();
				}
			}
		}
		return null;
	}

	/**
	 * Splits categories at commas and semicolons that no backslash escapes.
	 */
	private static void categories(String text, ArrayList<String> categories) {
		if (text == null) {
			return;
		}
		StringBuilder category = new StringBuilder();
		for (int i = 0, n = text.length(); i <= n; i++) {
			char c = i < n ? text.charAt(i) : ',';
			if (c == '\\' && i + 1 < n) {
				category.append(text.charAt(++i));
			} else if (c == ',' || c == ';') {
				String title = category.toString().trim();
				if (title.length() > 0 && !categories.contains(title)) {
					categories.add(title);
				}
				category.setLength(0);
			} else {
				category.append(c);
			}
		}
	}

	/**
	 * A date as yyyy-MM-dd, from yyyyMMdd, yyyy-MM-dd or an ISO 8601 time; <code>null</code> for
	 * anything else.
	 */
	private static String date(String text) {
		if (text == null) {
			return null;
		}
		String date = text.trim();
		if (date.indexOf('T') > 0) {
			date = date.substring(0, date.indexOf('T'));
		}
		if (date.matches("\\d{8}")) {
			return date.substring(0, 4) + "-" + date.substring(4, 6) + "-" + date.substring(6);
		}
		return date.matches("\\d{4}-\\d{2}-\\d{2}") ? date : null;
	}

	private static void put(ContentValues row, String key, String[] parts, int index) {
		String part = part(parts, index);
		if (part != null) {
			row.put(key, part);
		}
	}

	/**
	 * The part at index, <code>null</code> if missing or empty
	 */
	private static String part(String[] parts, int index) {
		return parts != null && index < parts.length && !TextUtils.isEmpty(parts[index]) ? parts[index] : null;
	}

	private static String text(Property property) throws IOException {
		return property.value.decodeCharacters();
	}

	private static boolean contains(String[] values, String value) {
		if (values != null) {
			for (String v : values) {
				if (value.equals(v)) {
					return true;
				}
			}
		}
		return false;
	}

	private Uri uri(Uri uri, boolean syncAdapter) {
		return syncAdapter ? MultipleContactsHandler.addCallerIsSyncAdapterParameter(uri) : uri;
	}

	private int count(Uri uri, String selection, String[] args) {
		Cursor c = mResolver.query(uri, new String[] { RawContacts._ID }, selection, args, null);
		try {
			return c != null ? c.getCount() : 0;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * The account's groups by title; of groups with the same title the first counts, as in
	 * {@link ContactsContractVCardEncoder.GroupMembershipConsumer}.
	 */
	private HashMap<String, Long> groups() {
		HashMap<String, Long> groups = new HashMap<String, Long>();
		Cursor c = mResolver.query(Groups.CONTENT_URI, new String[] { Groups._ID, Groups.TITLE }, GROUP_SELECTION,
				new String[] { mAccount.name, mAccount.type }, null);
		if (c != null) {
			try {
				while (c.moveToNext()) {
					if (!groups.containsKey(c.getString(1))) {
						groups.put(c.getString(1), c.getLong(0));
					}
				}
			} finally {
				c.close();
			}
		}
		return groups;
	}

	/**
	 * Parses the item as vCard 3.0 if its content type says so, else as vCard 2.1, in the charset
	 * of the content type or UTF-8.
	 */
	protected ArrayList<Property> parse(IItem item) throws VException, IOException {
		if (item.data == null) {
			throw new VException("Item without data");
		}
		String charset = "UTF-8";
		boolean v30 = false;
		if (!TextUtils.isEmpty(item.contentType)) {
			try {
				MimeType type = MimeType.newInstance(item.contentType);
				String value = type.getParameterValue("charset");
				if (!TextUtils.isEmpty(value)) {
					charset = value;
				}
			} catch (IllegalArgumentException ignore) {
				// the default charset stays
			}
			v30 = VCard30Constants.MIME_TYPE_OBJ.equals(item.contentType);
		}
		ArrayList<Property> properties = new ArrayList<Property>();
		VConsumer<?> consumer = v30 ? new VCard30(properties) : new VCard21(properties);
		mParser.setConsumer(consumer);
		mInputStream.setByteArray(item.data);
		mParser.parse(mInputStream, charset);
		return properties;
	}

	/**
	 * Adds a node to the properties, unless it frames the vCard; the first node must be
	 * BEGIN:VCARD.
	 */
	private static boolean add(boolean begun, VNode node, ArrayList<Property> properties,
			ArrayList<String> types) throws VException {
		String name = node.getName().toUpperCase(Locale.ROOT);
		if (!begun) {
			if (!"BEGIN".equals(name) || !"VCARD".equalsIgnoreCase(trim(node))) {
				throw new VException("Malformed vCard item, no BEGIN:VCARD found!");
			}
		} else if (!"END".equals(name) && !"VERSION".equals(name)) {
			properties.add(new Property(name, node.getGroup(), types.toArray(new String[types.size()]), node.getValue()));
		}
		return true;
	}

	private static String trim(VNode node) throws VException {
		try {
			return node.getValue() == null ? null : node.getValue().decodeCharacters().trim();
		} catch (IOException e) {
			throw new VException(e);
		}
	}

	static class VCard21 extends V21Consumer<ArrayList<Property>> {
		private final ArrayList<Property> mProperties;
		private boolean mBegun;

		VCard21(ArrayList<Property> properties) {
			mProperties = properties;
		}

		@Override
		public void node(VNode node) throws VException {
			ArrayList<String> types = new ArrayList<String>();
			Collection<String> parameters = node.getParameters();
			if (parameters != null) {
				for (String parameter : parameters) {
					for (String type : parameter(parameter).split(",")) {
						types.add(type.trim().toUpperCase(Locale.ROOT));
					}
				}
			}
			mBegun = add(mBegun, node, mProperties, types);
		}

		@Override
		public ArrayList<Property> results() {
			return mProperties;
		}
	}

	static class VCard30 extends V30Consumer<ArrayList<Property>> {
		private final ArrayList<Property> mProperties;
		private boolean mBegun;

		VCard30(ArrayList<Property> properties) {
			mProperties = properties;
		}

		@Override
		public void node(VNode node) throws VException {
			ArrayList<String> types = new ArrayList<String>();
			Collection<String> parameters = node.getParameters();
			try {
				if (parameters != null) {
					for (String parameter : parameters) {
						String[] values = parameters(parameter);
						if (values != null) {
							for (String type : values) {
								types.add(type.trim().toUpperCase(Locale.ROOT));
							}
						}
					}
				}
			} catch (IOException e) {
				throw new VException(e);
			}
			mBegun = add(mBegun, node, mProperties, types);
		}

		@Override
		public ArrayList<Property> results() {
			return mProperties;
		}
	}
}
