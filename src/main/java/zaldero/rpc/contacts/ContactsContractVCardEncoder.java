package zaldero.rpc.contacts;

import android.accounts.Account;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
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
import android.provider.ContactsContract.DisplayPhoto;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import se.melterel.keso.pim.zaldero.V21Producer;
import se.melterel.keso.pim.zaldero.V30Producer;
import se.melterel.keso.pim.zaldero.VCard21Constants;
import se.melterel.keso.pim.zaldero.VCard30Constants;
import se.melterel.keso.pim.zaldero.VEncoder;
import se.melterel.keso.pim.zaldero.VNode;
import se.melterel.keso.pim.zaldero.VProducer;
import se.melterel.keso.pim.zaldero.VProducerBase;
import se.melterel.keso.pim.zaldero.VValue;
import se.melterel.keso.util.DirectOutputStream;

import sync.service.log.Log;
import sync.service.rpc.ICTType;
import sync.service.rpc.IItem;

import zaldero.rpc.contacts.ContactsContractDataSource.ContactsContractEncoder;
import zaldero.rpc.contacts.ContactsContractDataSource.REntity;
import zaldero.rpc.contacts.ContactsContractDataSource.REntity.RNamedContentValues;

/**
 * The ContactsContractVCardEncoder provides encoding from Android's ContactsContract data provider into a
 * vCard.
 * 
 */
public class ContactsContractVCardEncoder extends ContactsContractEncoder {
	
	// Logging constants
	protected static final String TAG = "SYNCML/VCARD";

	// Private String constants
	private static final String PARENT_ID = "parent_id";
	
	private final ICTType mCTType;
	private final VEncoder mEncoder;
	private final DirectOutputStream mOutputStream;
	private final Account mAccount;
	private final ContentResolver mContentResolver;
	
	private VProducer mProducer;
	private HashMap<String, DataRowConsumer> mDataHandlers;
	
	// /////////////////////////////////////////
	//
	// Helper member classes
	//
	// /////////////////////////////////////////

	public static abstract class DataRowConsumer {

		/**
		 * Creates a new DataRowConsumer instance.
		 */
		public DataRowConsumer() {
		}

		/**
		 * Implemented in decendant classes. This method is only called once before repeated calls
		 * to {@link #encode(VProducerBase, ArrayList, String, ContentValues, Object)} to guarantee
		 * that the returned object remains valid.
		 * 
		 * @param producer The zaldero producer
		 * @param nodes Where to place the generated vCard nodes. This is the complete list
		 * of nodes as the vCard was generated this far.
		 * @param mimeType The MIME-type of the row. The MIME-type is delivered for cases where a
		 * single {@code DataRowConsumer} covers several MIME-types.
		 * @return A state which is conveyed over the calls to 
		 * {@link #encode(VProducerBase, ArrayList, String, ContentValues, Object)} and
		 * {@link #end(VProducerBase, ArrayList, Object)}.
		 * 
		 * @see #encode(VProducerBase, ArrayList, String, ContentValues, Object)
		 * @see #end(VProducerBase, ArrayList, Object)
		 */
		public Object start(VProducerBase<?> producer, ArrayList<VNode> nodes, String mimeType) {
			// By default no state is needed. Just return {@code null}.
			return null;
		}

		/**
		 * Implemented in decendant classes. This method is called for each row in the Contacts Content Provider
		 * data table to extract data from. The content values of the data row are
		 * delivered and the content is expected to be put in the produced vCard.
		 *  
		 * @param producer The zaldero producer.
		 * @param nodes Where to place the generated vCard nodes. This is the complete list
		 * of nodes as the vCard was generated this far.
		 * @param mimeType The MIME-type of the row. The MIME-type is delivered for cases where a
		 * single {@code DataRowConsumer} covers several MIME-types.
		 * @param values Content values of the data row.
		 * @param state State as returned from either previous call to this method or the initial
		 * call to {@link #start(VProducerBase, ArrayList, String)}.
		 * @return The state as updated by of this call or just {@code state} if no updating is
		 * necessary.
		 * 
		 * @see #start(VProducerBase, ArrayList, String)
		 * @see #end(VProducerBase, ArrayList, Object)
		 */
		public abstract Object encode(VProducerBase<?> producer, ArrayList<VNode> nodes, String mimeType,
				ContentValues values, Object state);

		/**
		 * Called when the full range of data rows has been processed for a given contact. 
		 * @param producer The zaldero producer
		 * @param nodes Where to place the generated vCard nodes. This is the complete list
		 * of nodes as the vCard was generated this far.
		 * @param finalState The last state as returned from the last call to 
		 * {@link #encode(VProducerBase, ArrayList, String, ContentValues, Object)}, or as 
		 * returned from {@link #start(VProducerBase, ArrayList, String)} if that is the state
		 * being conveyed.
		 */
		public void end(VProducerBase<?> producer, ArrayList<VNode> nodes, Object finalState) {
			// Just consume the final state.
		}
		
		// ///////////////////////////////////////
		//
		// Utility methods
		//
		// ///////////////////////////////////////
		
		/**
		 * Adds the TYPE parameters that {@code map} holds for {@code type} to a {@code VNode},
		 * preceded by PREF if {@code isPrimary} is set. Nothing is added if the node or the
		 * producer is {@code null}. That way, the caller need not if-around the parameter addition.
		 * 
		 * @param producer The zaldero producer.
		 * @param node The node to add parameters to, or {@code null}.
		 * @param type The type key to look up in {@code map}.
		 * @param map Parameters by type, or {@code null}.
		 * @param isPrimary Whether to add the PREF parameter.
		 * @return Delivered node
		 */
		protected static VNode setTypeParameters(VProducerBase<?> producer, VNode node, Integer type, HashMap<Integer, String[]> map, boolean isPrimary) {
			if (node == null || producer == null) {
				return node;
			}
			if (map == null) {
				if (isPrimary) {
					withParameters(producer, node, "TYPE", "PREF");
				}
			} else {
				// A type missing from the map, or mapped to null as TYPE_CUSTOM and TYPE_OTHER
				// are, gives null parameters. Then no TYPE is added, except PREF alone when
				// primary. A null type is looked up like any other key.
				String[] parameters = map.get(type);
				if (isPrimary) {
					withMandatoryParameters(producer, node, "TYPE", "PREF", parameters);
				} else {
					withParameters(producer, node, "TYPE", parameters);					
				}
			}
			
			return node;
		}
		
		protected static VNode withParameters(VProducerBase<?> producer, VNode node, String type, String ...parameters) {
			// Nothing is added for null or empty parameters, so callers may pass a map lookup
			// directly.
			if (node != null && type != null && parameters != null && parameters.length > 0) {
				producer.parameters(node, type, parameters);
			}
			return node;
		}
		
		/**
		 * Builds an array of strings where the first element is taken from {@code mandatory} and then
		 * followed by all strings in {@code parameters}. Then this all is added to {@code node} by a
		 * call to {@code producer.parameters()} provided non of the objects are {@code null}.
		 * The purpose of this method is to add parameters which must be applied regardless of
		 * whether {@code parameters} is empty or just {@code null}.
		 */
		protected static VNode withMandatoryParameters(VProducerBase<?> producer, VNode node, String type, String mandatory, String ...parameters) {
			if (node != null && producer != null) {
				if (parameters != null && parameters.length != 0) {
					if (mandatory != null) {
						// Example: mandatory "PREF" and parameters {"CELL", "WORK"} give {"PREF",
						// "CELL", "WORK"}. With no parameters, only "PREF" is added.
						String[] real = new String[parameters.length + 1];
						real[0] = mandatory;
						System.arraycopy(parameters, 0, real, 1, parameters.length);
						parameters = real;
					}
					producer.parameters(node, type, parameters);
				} else if (mandatory != null) {
					producer.parameters(node, type, mandatory);
				}
			}
			return node;
		}
		
		/**
		 * Creates a new {@code VNode} with {@code name} and {@code text} as value, adds it to
		 * {@code list} and returns it. The text is encoded by {@code producer}. Nothing is added
		 * if {@code text} is empty.
		 * 
		 * @param producer The zaldero producer
		 * @param nodes Where to place the generated vCard nodes. This is the complete list
		 * of nodes as the vCard was generated this far.
		 * @param name The name of the new node.
		 * @param text The text to encode by producer
		 * @return The newly added node with {@code name} as its name and {@code text} as value,
		 * or {@code null} if {@code text} is empty.
		 */
		protected static VNode asNode(VProducerBase<?> producer, ArrayList<VNode> nodes, String name, String text) {
			VNode node = null;
			// Null or empty text adds no node and returns null; callers rely on this to skip empty
			// fields.
			if (!TextUtils.isEmpty(text)) {
				node = producer.text(new VNode(name), text);
				nodes.add(node);
			}
			return node;
		}

		/**
		 * Creates a new {@code VNode} with {@code name} and element string values, adds it to
		 * {@code list} and returns it. The elements are encoded by {@code producer} and separated
		 * by a semi-colon (';').
		 * 
		 * @param producer The zaldero producer
		 * @param list Where to place the generated node.
		 * @param name The name of the new node.
		 * @param elements The elements to encode by producer
		 * @return The newly added node with {@code name} as its name and {@code text} as value.
		 */
		protected static VNode asNode(VProducerBase<?> producer, ArrayList<VNode> list, String name, String ... elements) {
			// Unlike the single-text overload, this always adds a node, even when every element is
			// null or empty.
			VNode node = new VNode(name);
			list.add(node);
			return producer.text(node, elements);
		}

		/**
		 * Creates a new {@code VNode} with {@code name} and element string values, adds it to
		 * {@code list} and returns it. The elements are encoded by {@code producer} and separated
		 * by given character.
		 * 
		 * @param producer The zaldero producer
		 * @param list Where to place the generated node.
		 * @param name The name of the new node.
		 * @param separator The character to use as separator between elements.
		 * @param elements The elements to encode by producer
		 * @return The newly added node with {@code name} as its name and {@code text} as value.
		 */
		protected static VNode asNode(VProducerBase<?> producer, ArrayList<VNode> list, String name, char separator, String ... elements) {
			VNode node = new VNode(name);
			list.add(node);
			return producer.text(node, separator, elements);
		}

		protected Integer getInteger(ContentValues values, String key) {
			return values.containsKey(key) ? values.getAsInteger(key) : null;
		}

		protected Integer getInteger(ContentValues values, String key, int defaultValue) {
			Integer value = values.containsKey(key) ? values.getAsInteger(key) : null;
			return value == null ? defaultValue : value;
		}
	}
	
	public static class PhoneConsumer extends SimpleDataRowConsumer {

		private static final String TAG = "ContactsContractVCardEncoder$PhoneConsumer";

		public PhoneConsumer() {
			super("TEL", Phone.NUMBER, Phone.TYPE, ContactsContractVCardEncoder.VCARD21_PHONES, true);
		}
		
		@Override
		public Object encode(VProducerBase<?> producer, ArrayList<VNode> nodes, String mimeType, ContentValues values, Object state) {
			Log.debug(TAG, "encode()");
			return super.encode(producer, nodes, mimeType, values, state);
		}
	}
	
	public static class EmailConsumer extends DataRowConsumer {

		private static final String TAG = "ContactsContractVCardEncoder$EmailConsumer";

		private final HashMap<Integer, String[]> mParameterMap;
		private final String mEmail;
		private final boolean mConsumePref;
		private final EmailSplitter.EmailAddress mEmailAddress;
		
		public EmailConsumer() {
			this("EMAIL", ContactsContractVCardEncoder.VCARD21_EMAILS, true);
		}
		
		public EmailConsumer(String email, HashMap<Integer, String[]> parameters, boolean consumePref) {
			mEmail = email;
			mParameterMap = parameters;
			mEmailAddress = new EmailSplitter.EmailAddress();
			mConsumePref = consumePref;
		}
		
		@Override
		public Object encode(VProducerBase<?> producer, ArrayList<VNode> nodes, String mimeType, ContentValues values, Object state) {
			Log.debug(TAG, "encode()");

			// Read without a default, so a missing type looks up null and adds no TYPE unless the
			// row is primary.
			Integer type = getInteger(values, Email.TYPE);
			boolean isPrimary = false;
			if (mConsumePref) {
				Integer wrapper = getInteger(values, Email.IS_PRIMARY, 0);
				isPrimary = wrapper != null && wrapper.intValue() != 0;
			}
			
			String displayName = values.getAsString(Email.DISPLAY_NAME);
			String emailAddress = values.getAsString(Email.DATA);

			if (!TextUtils.isEmpty(emailAddress)) {
				mEmailAddress.setDisplayName(displayName);
				mEmailAddress.setEmailAddress(emailAddress);

				// mEmailAddress is one instance reused for every row; its fields are overwritten
				// on each call.
				VNode node = asNode(producer, nodes, mEmail, mEmailAddress.getEmailAddress());
				setTypeParameters(producer, node, type, mParameterMap, isPrimary);
			}
			return state;
		}
	}
	
	public static class WebsiteConsumer extends SimpleDataRowConsumer {

		private static final String TAG = "ContactsContractVCardEncoder$WebsiteConsumer";

		public WebsiteConsumer() {
			super("URL", Website.URL, Website.TYPE, ContactsContractVCardEncoder.VCARD21_URLS, true);
		}
		
		@Override
		public Object encode(VProducerBase<?> producer, ArrayList<VNode> nodes, String mimeType, ContentValues values, Object state) {
			Log.debug(TAG, "encode()");
			return super.encode(producer, nodes, mimeType, values, state);
		}
	}

	public static class ImConsumer extends DataRowConsumer {
		
		private static final String TAG = "ContactsContractVCardEncoder$ImConsumer";
		
		protected static final HashMap<Integer, String> DEFAULT_SCHEME_MAP = new HashMap<Integer, String>();

		static {
			DEFAULT_SCHEME_MAP.put(Im.PROTOCOL_AIM, "aim");
			DEFAULT_SCHEME_MAP.put(Im.PROTOCOL_MSN, "msn");
			DEFAULT_SCHEME_MAP.put(Im.PROTOCOL_YAHOO, "ymsgr");
			DEFAULT_SCHEME_MAP.put(Im.PROTOCOL_SKYPE, "skype");
			DEFAULT_SCHEME_MAP.put(Im.PROTOCOL_QQ, "qq");
			DEFAULT_SCHEME_MAP.put(Im.PROTOCOL_GOOGLE_TALK, "gtalk");
			DEFAULT_SCHEME_MAP.put(Im.PROTOCOL_ICQ, "icq");
			DEFAULT_SCHEME_MAP.put(Im.PROTOCOL_JABBER, "xmpp");
			DEFAULT_SCHEME_MAP.put(Im.PROTOCOL_NETMEETING, "talkto");
		}

		private final String mIm;
		private final HashMap<Integer, String[]> mParameterMap;
		private final HashMap<Integer, String> mSchemeMap;
		private final boolean mConsumePref;

		public ImConsumer() {
			this("IMPP", ContactsContractVCardEncoder.VCARD30_IMPP, DEFAULT_SCHEME_MAP, true);
		}
		
		public ImConsumer(String im, HashMap<Integer, String[]> parameters, HashMap<Integer, String> schemeMap, boolean consumePref) {
			mIm = im;
			mParameterMap = parameters;
			mSchemeMap = schemeMap;
			mConsumePref = consumePref;				
		}

		@Override
		public Object encode(VProducerBase<?> producer, ArrayList<VNode> nodes, String mimeType, ContentValues values, Object state) {
			Log.debug(TAG, "encode()");

			if (mIm != null) {
				Integer protocol = getInteger(values, Im.PROTOCOL);
				Integer type = getInteger(values, Im.TYPE);
				String handle = values.getAsString(Im.DATA);
				String customProtocol = values.getAsString(Im.CUSTOM_PROTOCOL);
				boolean isPrimary = false;
				if (mConsumePref) {
					Integer wrapper = getInteger(values, Im.IS_PRIMARY, 0);
					isPrimary = wrapper != null && wrapper.intValue() != 0;
				}

				if (!TextUtils.isEmpty(handle)) {
					VNode node = new VNode(mIm);

					Uri uri = Uri.parse(handle);
					// Only handles lacking a scheme are rewritten; a handle that already has one
					// is kept as is. The scheme comes from the protocol map, otherwise from the
					// custom protocol. Without either, the handle stays bare.
					if (mSchemeMap != null && TextUtils.isEmpty(uri.getScheme())) {
						String scheme = mSchemeMap.get(protocol);
						if (TextUtils.isEmpty(scheme)) {
							scheme = TextUtils.isEmpty(customProtocol) ? null : customProtocol;
						}
						if (scheme != null) {
							if (uri.isHierarchical() && !uri.isAbsolute()) {
								// Example: handle "name@host" with PROTOCOL_JABBER becomes
								// "xmpp:name@host". The handle is taken as an already encoded
								// opaque part, so it is not encoded again.
								uri = new Uri.Builder().scheme(scheme).encodedOpaquePart(handle).build();
							} else {
								uri = uri.buildUpon().scheme(scheme).build();
							}
							handle = uri.toString();
						}
					}

					producer.text(node, handle);
					setTypeParameters(producer, node, type, mParameterMap, isPrimary);

					nodes.add(node);
				}
			}

			// Returns a null state, since this consumer keeps nothing between rows.
			return null;
		}
	}

	public static class OrganizationConsumer extends DataRowConsumer {
		
		private static final String TAG = "ContactsContractVCardEncoder$OrganizationConsumer";

		private final String mOrg;
		private final String mRole;
		private final String mTitle;
		private final boolean mConsumePref;
		private final HashMap<Integer, String[]> mParameterMap;
	
		public OrganizationConsumer() {
			this("ORG", "TITLE", "ROLE", VCARD21_ORGS, true);
		}
		
		public OrganizationConsumer(String org, String title, String role, HashMap<Integer, String[]> parameters, boolean consumePref) {
			mOrg = org;
			mTitle = title;
			mRole = role;
			mParameterMap = parameters;
			mConsumePref = consumePref;				
		}
		
		@Override
		public Object encode(VProducerBase<?> producer, ArrayList<VNode> nodes, String mimeType, ContentValues values, Object state) {
			Log.debug(TAG, "encode()");
			Integer type = getInteger(values, Organization.TYPE);
	
			if (mOrg != null) {
				String company = values.getAsString(Organization.COMPANY);
				String department = values.getAsString(Organization.DEPARTMENT);
				String officeLocation = values.getAsString(Organization.OFFICE_LOCATION);
				boolean isPrimary = false;
				if (mConsumePref) {
					Integer wrapper = getInteger(values, Organization.IS_PRIMARY, 0);
					isPrimary = wrapper != null && wrapper.intValue() != 0;
				}
				
				if (!TextUtils.isEmpty(company) || !TextUtils.isEmpty(department) || !TextUtils.isEmpty(officeLocation)) {
					String[] parameters;
					VNode node;

					// Null, not emptiness, decides how many components are written; trailing
					// components are dropped only when null. Example: company "K" with department
					// and office null gives ORG:K, while department "" gives ORG:K; with an empty
					// second component.
					if (officeLocation != null) {
						parameters = new String[] {company, department, officeLocation};
						node = asNode(producer, nodes, mOrg, parameters);
					} else if (department != null) {
						parameters = new String[] {company, department};
						node = asNode(producer, nodes, mOrg, parameters);
					} else {
						// With one String argument this resolves to the single-text overload. That
						// overload adds nothing and returns null for an empty company, and
						// setTypeParameters passes the null node through.
						node = asNode(producer, nodes, mOrg, company);
					}
							
					setTypeParameters(producer, node, type, mParameterMap, isPrimary);
				}
			}

			if (mTitle != null) {
				String title = values.getAsString(Organization.TITLE);
				if (!TextUtils.isEmpty(title)) {
					VNode node = asNode(producer, nodes, mTitle, title);
					// TITLE and ROLE reuse the organization's TYPE parameters but never carry
					// PREF.
					setTypeParameters(producer, node, type, mParameterMap, false);
				}
			}

			if (mRole != null) {
				String jobDescription = values.getAsString(Organization.JOB_DESCRIPTION);
				if (!TextUtils.isEmpty(jobDescription)) {
					VNode node = asNode(producer, nodes, mRole, jobDescription);
					setTypeParameters(producer, node, type, mParameterMap, false);
				}
			}
			
			return state;
		}
	}

	public static class PhotoConsumer extends DataRowConsumer {

		private static final String TAG = "ContactsContractVCardEncoder$PhotoConsumer";

		private final ContentResolver mContentResolver;
		private final String mPhoto;
		private final int[][] mMagicNumbers;
		private final String[] mMagicTypes;
		private final int mMaxSize;
	
		public static final int[][] MAGIC_NUMBERS = new int[][] {
			{'G', 'I', 'F', '8'}, {0xff, 0xd8, 0xff}, {0x89, 'P', 'N', 'G'}
		};
		public static final String[] MAGIC_TYPE = new String[] {
			"GIF", "JPEG", "PNG"
		};
	
		public PhotoConsumer(ContentResolver contentResolver) {
			this("PHOTO", MAGIC_NUMBERS, MAGIC_TYPE, -1, contentResolver);
		}
		
		public PhotoConsumer(String photo, int[][] magicNumbers, String[] magicTypes, int maxSize, ContentResolver contentResolver) {
	
			// -1, or any other negative value, disables the limit, while 0 to 1023 are rejected:
			// 512 throws and 1024 is accepted. The two magic arrays must be non-empty and of equal
			// length, since they are paired by index.
			if (maxSize > -1 && maxSize < 1024) {
				Log.warn(TAG, "PhotoHandler: Invalid maximum " + photo + " size declaration, maxSize=" + maxSize);
				throw new IllegalArgumentException();
			}
			if (magicNumbers == null || magicNumbers.length == 0 
					|| magicTypes == null || magicTypes.length == 0
					|| magicTypes.length != magicNumbers.length) {
				Log.warn(TAG, "PhotoHandler: Invalid magic numbers declaration! Size mismatch, " +
						"numbers = " + (magicNumbers == null ? "null" : magicNumbers.length) + "; " +
						"types = " + (magicTypes == null ? "null" : magicTypes.length));
				throw new IllegalArgumentException();
			}
			
			mContentResolver = contentResolver;
			mPhoto = photo;
			mMagicNumbers = magicNumbers;
			mMagicTypes = magicTypes;
			mMaxSize = maxSize;
		}

		/**
		 * Encodes the contact photo of the row, preferring the high-resolution photo if one
		 * can be read. The photo is only added if its format is recognized by its magic number.
		 */
		@Override
		public Object encode(VProducerBase<?> producer, ArrayList<VNode> nodes, String mimeType, ContentValues values, Object state) {
			Log.debug(TAG, "encode()");
			if (mPhoto != null) {
				byte[] bytes = null;
	
				// First try a high-resolution photo
				Long photoId = values.getAsLong(Photo.PHOTO_FILE_ID);
				// Before API 14, getHighResPhoto returns null, and any read error also gives null.
				// In both cases, and when the result is empty, the thumbnail in Photo.PHOTO is
				// used instead.
				if (photoId != null) {
					bytes = getHighResPhoto(photoId);
				}
	
				// No high-resolution could be found. Fall back on the "low-resolution".
				if (bytes == null || bytes.length <= 0) {
					bytes = values.getAsByteArray(Photo.PHOTO);
				}
	
				int size = (bytes == null ? 0 : bytes.length);
	
				if (size > 0 && mMaxSize > -1 && size > mMaxSize) {
					// The default onPhotoTooLarge returns null, so an oversized photo is dropped
					// unless a subclass shrinks it.
					bytes = onPhotoTooLarge(bytes, mMaxSize);
					size = (bytes == null ? 0 : bytes.length);
				}
	
				// A negative mMaxSize means no limit; otherwise only photos smaller than mMaxSize
				// are encoded. This also drops a result of onPhotoTooLarge that is still not below
				// the limit.
				if (size > 0 && (mMaxSize < 0 || size < mMaxSize)) {
					boolean found = false;
					// The first matching signature wins, and the entry at the same index in
					// mMagicTypes becomes the TYPE parameter. A photo matching none is dropped
					// without a node.
					for (int index = 0; !found && index < mMagicNumbers.length; ++index) {
						int magic = mMagicNumbers[index].length;
						// A signature must be strictly shorter than the photo. With the default
						// signatures, a photo no longer than a signature never matches it.
						if (magic >= size) {
							continue; // Too large, so it can't match.
						}
						boolean match = true;
						for (int offset = 0; match && offset < magic; ++offset) {
							int value = mMagicNumbers[index][offset];
							// Masking turns the signed byte into 0..255 so it can equal table
							// values above 127. Without it, such entries would never match.
							match = (value == (bytes[offset] & 0xff));
						}
						if (match) {
							found = true;
							VNode node = new VNode(mPhoto);
							producer.parameters(node, "TYPE", mMagicTypes[index]);
							nodes.add(producer.binary(node, bytes));
						}
					}
				}
			}
			return null;
		}
	
		/**
		 * Attempts to retrieve a high-resolution photo if the platform supports this.
		 * 
		 * @param photoFileId The photo file id to retrieve high-resolution data from.
		 * @return The photo or {@code null} if it can't be retrieved, either because of OS or I/O
		 * errors.
		 */
		@TargetApi(14)
		private byte[] getHighResPhoto(long photoFileId) {
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				return null;
			}
			Uri uri = ContentUris.withAppendedId(DisplayPhoto.CONTENT_URI, photoFileId);
			try {
				AssetFileDescriptor afd = mContentResolver.openAssetFileDescriptor(uri, "r");
				try {
					InputStream inputStream = afd.createInputStream();
					try {
						return readBytes(inputStream);
					} finally {
						inputStream.close();
					}
				} finally {
					afd.close();
				}
			} catch (IOException e) {
				return null;
			}
		}
	
		private byte[] readBytes(InputStream inputStream) throws IOException {
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int read;
	
			// Reads to the end of the stream in 1 KiB chunks, holding the whole photo in memory.
			while ((read = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, read);
			}
			return outputStream.toByteArray();
		}
	
		/**
		 * Post-extracts the byte-array of the contact photo that is too large for the producer.
		 * This method default to not attempting to fix the problem, but decendant classes are
		 * free to try. One possibility is to use
		 * {@code BitmapFactory.decodeByteArray(byte[], int, int, BitmapFactory.Options)} 
		 * to get a bitmap and from that a smaller photo with less than {@code maxSize} bytes. 
		 * @param input Contact photo in its original format.
		 * @param maxSize Maximum acceptable size.
		 * @return A new contact photo or {@code null}
		 */
		public byte[] onPhotoTooLarge(byte[] input, int maxSize) {
			// A replacement is only kept if it is shorter than maxSize and starts with a known
			// signature.
			return null;
		}
	}

	public static class StructuredNameConsumer extends DataRowConsumer {
		
		private static final String TAG = "ContactsContractVCardEncoder$StructuredNameConsumer";

		private final String mFormattedName;
		private final String mStructuredName;
	
		public StructuredNameConsumer() {
			this("FN", "N");
		}
		
		public StructuredNameConsumer(String formattedName, String structuredName) {
			mFormattedName = formattedName;
			mStructuredName = structuredName;				
		}

		@Override
		public Object encode(VProducerBase<?> producer, ArrayList<VNode> nodes, String mimeType, ContentValues values, Object state) {
			Log.debug(TAG, "encode()");
			if (mFormattedName != null) {			
				// A single String argument binds to the single-text overload, so an empty display
				// name adds no FN. N below is always added.
				asNode(producer, nodes, mFormattedName, values.getAsString(StructuredName.DISPLAY_NAME));
			}
	
			if (mStructuredName != null) {
				// Components follow the vCard N order: family, given, middle, prefix, suffix.
				asNode(producer, nodes, mStructuredName, values.getAsString(StructuredName.FAMILY_NAME),
						values.getAsString(StructuredName.GIVEN_NAME), values.getAsString(StructuredName.MIDDLE_NAME),
						values.getAsString(StructuredName.PREFIX), values.getAsString(StructuredName.SUFFIX));
			}
			return null;
		}
	}

	public static class StructuredPostalConsumer extends DataRowConsumer {
		
		private static final String TAG = "ContactsContractVCardEncoder$StructuredPostalConsumer";

		private final String mFormattedPostal;
		private final String mStructuredPostal;
		private final HashMap<Integer, String[]> mParameterMap;		
		private final boolean mAlwaysEncodeFormattedPostal;
		private final boolean mConsumePref;
	
		public StructuredPostalConsumer() {
			this("LABEL", "ADR", false, ContactsContractVCardEncoder.VCARD21_ADRS, true);
		}
		
		public StructuredPostalConsumer(String formatted, String structured,
				boolean alwaysEncodeFormattedPostal, HashMap<Integer, String[]> parameters, boolean consumePref) {
			mFormattedPostal = formatted;			
			mStructuredPostal = structured;
			mAlwaysEncodeFormattedPostal = alwaysEncodeFormattedPostal;
			mParameterMap = parameters;
			mConsumePref = consumePref;				
		}
		
		@Override
		public Object encode(VProducerBase<?> producer, ArrayList<VNode> nodes, String mimeType, ContentValues values, Object state) {
			Log.debug(TAG, "encode()");
			boolean alwaysEncodeFormattedPost = mAlwaysEncodeFormattedPostal;
			// With no structured property configured, the formatted address is the only possible
			// output, so it is always written.
			if (!alwaysEncodeFormattedPost && mStructuredPostal == null) {
				alwaysEncodeFormattedPost = true;
			}
			boolean isPrimary = false;
			if (mConsumePref) {
				Integer wrapper = getInteger(values, StructuredPostal.IS_PRIMARY, 0);
				isPrimary = wrapper != null && wrapper.intValue() != 0;
			}
			Integer type = getInteger(values, StructuredPostal.TYPE);

			if (mStructuredPostal != null) {
				String city = values.getAsString(StructuredPostal.CITY);
				String country = values.getAsString(StructuredPostal.COUNTRY);
				String neighborhood = values.getAsString(StructuredPostal.NEIGHBORHOOD);
				String pobox = values.getAsString(StructuredPostal.POBOX);
				String postCode = values.getAsString(StructuredPostal.POSTCODE);
				String region = values.getAsString(StructuredPostal.REGION);
				String street = values.getAsString(StructuredPostal.STREET);
				if (TextUtils.isEmpty(city) && TextUtils.isEmpty(country) 
						&& TextUtils.isEmpty(neighborhood) && TextUtils.isEmpty(pobox)
						&& TextUtils.isEmpty(postCode) && TextUtils.isEmpty(region)
						&& TextUtils.isEmpty(street)) {
					// No address found, default to always encoding formatted postal
					// if any.
					alwaysEncodeFormattedPost = true; 
				} else {
					// Components follow the vCard ADR order: post office box, extended address
					// (neighborhood here), street, city, region, postal code, country.
					VNode node = asNode(producer, nodes, mStructuredPostal, pobox, neighborhood, street, city, region, postCode, country);
					if (node != null) {
						setTypeParameters(producer, node, type, mParameterMap, isPrimary);
					}					
				}
			}
	
			// LABEL is written only when configuration forces it, when no structured property is
			// configured, or when all structured fields are empty. By default, a row with any
			// structured field gives ADR only. Both nodes carry the same TYPE and PREF.
			if (mFormattedPostal != null && alwaysEncodeFormattedPost) {
				String formattedPostal = values.getAsString(StructuredPostal.FORMATTED_ADDRESS);
				VNode node = asNode(producer, nodes, mFormattedPostal, formattedPostal);
				if (node != null) {
					setTypeParameters(producer, node, type, mParameterMap, isPrimary);
				}					
			}
			return null;
		}
	}

	public static class BirthdayConsumer extends DataRowConsumer {
		
		private static final String TAG = "ContactsContractVCardEncoder$BirthdayConsumer";

		private String mBirthdayName;
		
		public BirthdayConsumer() {
			this("BDAY");
		}
		
		public BirthdayConsumer(String birthdayName) {
			mBirthdayName = birthdayName;
		}
		
		@Override
		public Object encode(VProducerBase<?> producer, ArrayList<VNode> nodes, String mimeType, ContentValues values, Object state) {
			Log.debug(TAG, "encode()");
	
			Integer type = getInteger(values, Event.TYPE);
			if (mBirthdayName != null && type != null && type.intValue() == Event.TYPE_BIRTHDAY) {
				String birthday = format(values.getAsString(Event.START_DATE));
				if (birthday != null) {
					asNode(producer, nodes, mBirthdayName, birthday);
				}
			}
			return null;
		}
		
		private String format(String birthday) {
			if (birthday == null || birthday.length() < 1) {
				return null;
			}
			int parseLen = birthday.trim().length();
	
			// DateFormat / SimpleDateFormat is itself quite lenient...
			// 1) Try to parse YYYYMMDD
			SimpleDateFormat yyyyMMdd = new SimpleDateFormat("yyyyMMdd");
	
			// Only the input length picks a pattern: 8 characters for yyyyMMdd, 10 for yyyy-MM-dd.
			// The length is taken after trimming, but the untrimmed input is parsed and returned
			// unchanged rather than converted to one form.
			if (parseLen == yyyyMMdd.toPattern().length()) {
				try {
					yyyyMMdd.parse(birthday);
					// Parsing only checks that the pattern accepts the text; the input string
					// itself is what gets encoded.
					return birthday;
				} catch (ParseException ex) {
					return null;
				}
			}
	
			// 2) Try to parse YYYY-MM-DD
			SimpleDateFormat yyyy_MM_dd = new SimpleDateFormat("yyyy-MM-dd");
	
			if (parseLen == yyyy_MM_dd.toPattern().length()) {
				try {
					yyyy_MM_dd.parse(birthday);
					return birthday;
				} catch (ParseException ex) {
					return null;
				}
			}
	
			// 3) Try to parse ISO8601 formatted (and not something else that is just as lenient)
			if (birthday.contains("T")) {
				// Example: "1980-05-17T00:00:00Z" is cut to "1980-05-17" and accepted. Only the
				// text before the first T is retried, and a leading T leaves an empty string,
				// which gives null.
				return format(birthday.substring(0, birthday.indexOf("T")));
			}
	
			// No other of the known formats contain "T" within the date.
			return null;
		}
	}
	
	public static class NicknameConsumer extends SimpleDataRowConsumer {
		
		private static final String TAG = "ContactsContractVCardEncoder$NicknameConsumer";

		public NicknameConsumer() {
			super("NICKNAME", Nickname.NAME, null, null, false);
		}
		
		public NicknameConsumer(String nickname) {
			super(nickname, Nickname.NAME, null, null, false);
		}
		
		@Override
		public Object encode(VProducerBase<?> producer, ArrayList<VNode> nodes, String mimeType, ContentValues values, Object state) {
			Log.debug(TAG, "encode()");
			return super.encode(producer, nodes, mimeType, values, state);
		}
	}
	
	public static class NoteConsumer extends SimpleDataRowConsumer {
		
		private static final String TAG = "ContactsContractVCardEncoder$NoteConsumer";

		public NoteConsumer() {
			super("NOTE", Note.NOTE, null, null, false);
		}
		
		public NoteConsumer(String note) {
			super(note, Note.NOTE, null, null, false);
		}
		
		@Override
		public Object encode(VProducerBase<?> producer, ArrayList<VNode> nodes, String mimeType, ContentValues values, Object state) {
			Log.debug(TAG, "encode()");
			return super.encode(producer, nodes, mimeType, values, state);
		}
	}
	
	/**
	 * Handles the group membership of the given contact.
	 */
	public static class GroupMembershipConsumer extends DataRowConsumer {
		
		private static final String TAG = "ContactsContractVCardEncoder$GroupMembershipConsumer";

		private static final String[] ID_TITLE_PROJECTION = new String[] {
			Groups._ID,
			Groups.SOURCE_ID,
			Groups.TITLE
		};

		/**
		 * The placeholders are filled with the account name, then the type, as the default
		 * constructor passes them. Groups without a title are excluded.
		 */
		private static final String TITLE_SELECTION = Groups.ACCOUNT_NAME + "=? AND " +
					Groups.ACCOUNT_TYPE + "=? AND " +
					Groups.TITLE + " IS NOT NULL";

		private final String mCategories;
		private final boolean mComma;

		private final ContentResolver mContentResolver;
		private final Account mAccount;

		private final String mSelection;
		private final String[] mSelectionArgs;

		private final HashMap<Long, String> mGroupIdToTitle;
		private final HashMap<String, String> mGroupSourceIdToTitle;
			
		/**
		 * Constructs a Group Membership consumer for CATEGORIES property.
		 * @param account Account to query for groups.
		 * @param contentResolver The content resolver to query.
		 */
		public GroupMembershipConsumer(Account account,
				ContentResolver contentResolver) {
			// The default is a comma-separated categories field.
			this("CATEGORIES", account, contentResolver, TITLE_SELECTION, new String[] {account.name, account.type}, true);
		}

		/**
		 * Constructs a Group Membership consumer for any field using a selection on groups.
		 * @param category If given, this overrides the normal CATEGORIES field to use.
		 * @param account Account to query for groups.
		 * @param contentResolver The content resolver to query.
		 * @param selection If given with args, this used to select groups to delegate
		 * @param selectionArgs Arguments for above selection
		 * @param comma If {@code true}, then the categories are separated by commas;
		 * otherwise they are separated by semi-colons.
		 */
		public GroupMembershipConsumer(String category, Account account,
				ContentResolver contentResolver, String selection, String[] selectionArgs,
				boolean comma) {
			mCategories = category;
			mAccount = account;
			mContentResolver = contentResolver;
			mSelection = selection;
			mSelectionArgs = selectionArgs;
			mGroupIdToTitle = new HashMap<Long, String>();
			mGroupSourceIdToTitle = new HashMap<String, String>(); 
			mComma = comma;
		}

		protected ContentResolver getContentResolver() {
			return mContentResolver;
		}

		protected Account getAccount() {
			return mAccount;
		}

		@Override
		public Object start(VProducerBase<?> producer, ArrayList<VNode> nodes, String mimeType) {
			if (mCategories != null) {
				// The group table is queried again for each contact, since start() runs once per
				// dispatch. Columns 0, 1 and 2 follow the order of ID_TITLE_PROJECTION.
				Cursor cursor = mContentResolver.query(Groups.CONTENT_URI, ID_TITLE_PROJECTION, mSelection, mSelectionArgs, null);
				try {
					mGroupIdToTitle.clear();
					mGroupSourceIdToTitle.clear();
					HashSet<String> seen = new HashSet<String>();
					for (boolean more = cursor.moveToFirst(); more; more = cursor.moveToNext()) {
						String title = cursor.getString(2);
						if (TextUtils.isEmpty(title)) {
							continue;
						}
						// When several groups share a title, only the first one returned is
						// mapped, by row id and by source id. A contact in two groups with the
						// same title therefore gets that title once.
						if (seen.contains(title)) {
							// Do not accept the same name more than once. The first
							// countes.
						} else {
							mGroupIdToTitle.put(cursor.getLong(0), title);
							String sourceId = cursor.getString(1);
							if (sourceId != null) {
								mGroupSourceIdToTitle.put(sourceId, title);
							}
						}
						seen.add(title);
					}
				} finally {
					cursor.close();
				}
			}
			// The list collects category titles across rows and end() turns it into one node. It
			// is returned even when mCategories is null, in which case encode() and end() leave it
			// untouched.
			return new ArrayList<String>();
		}

		
		@Override
		public Object encode(VProducerBase<?> producer, ArrayList<VNode> nodes, String mimeType, ContentValues values, Object state) {
			Log.debug(TAG, "encode()");
			if (mCategories != null) {
				String category = null;
				if (values.containsKey(GroupMembership.GROUP_ROW_ID)) {
					category = mGroupIdToTitle.get(values.getAsLong(GroupMembership.GROUP_ROW_ID));
				}
				// If the group row id gives no title, fall back on the group source-id.
				if (category == null && values.containsKey(GroupMembership.GROUP_SOURCE_ID)) {
					category = mGroupSourceIdToTitle.get(values.getAsString(GroupMembership.GROUP_SOURCE_ID));
				}
				if (!TextUtils.isEmpty(category)) {
					((ArrayList<String>) state).add(category);
				}
			}
			return state;
		}
		
		
		@Override
		public void end(VProducerBase<?> producer, ArrayList<VNode> nodes, Object state) {
			if (mCategories != null) {
				@SuppressWarnings("unchecked")
				ArrayList<String> elements = (ArrayList<String>) state;
				if (!elements.isEmpty()) {
					String[] categories = elements.toArray(new String[elements.size()]);
					// Example: titles "Friends" and "Family" give CATEGORIES:Friends,Family with
					// mComma, and a semicolon-separated value otherwise. No node is written when
					// no membership resolved to a title.
					if (mComma) {
						asNode(producer, nodes, mCategories, ',', categories);
					} else {
						asNode(producer, nodes, mCategories, categories);
					}
				}
			}
		}
	}

	/**
	 * Writes one column of a row as a single property. TYPE parameters are optionally looked up
	 * from another column, and PREF from the primary flag.
	 */
	public static class SimpleDataRowConsumer extends DataRowConsumer {

		private final String mTag;
		private final String mKey;
		private final String mType;
		private final boolean mConsumePref;
		private final HashMap<Integer, String[]> mParameterMap;
		
		public SimpleDataRowConsumer(String tag, String key, String type, HashMap<Integer, String[]> parameters, boolean consumePref) {
			mTag = tag;
			mKey = key;
			mType = type;
			mParameterMap = parameters;
			mConsumePref = consumePref;				
		}

		@Override
		public Object encode(VProducerBase<?> producer, ArrayList<VNode> nodes, String mimeType, ContentValues values, Object state) {
			if (mTag != null && mKey != null) {
				// Without a type column or parameter map, the value is written bare, with no TYPE
				// and no PREF even when consumePref is set. Empty values add nothing.
				if (mType == null || mParameterMap == null) {
					asNode(producer, nodes, mTag, values.getAsString(mKey));
				} else {
					String value = values.getAsString(mKey);
					// A missing type defaults to 0, which is TYPE_CUSTOM in the platform type
					// columns, so it maps to no TYPE parameter.
					Integer type = getInteger(values, mType, 0);
					boolean isPrimary = false;
					if (mConsumePref) {
						// Phone.IS_PRIMARY names the is_primary column shared by all data rows, so
						// this reads the primary flag for every MIME type, not just phones.
						Integer wrapper = getInteger(values, Phone.IS_PRIMARY, 0);
						isPrimary = wrapper != null && wrapper.intValue() != 0;
					}
					
					if (!TextUtils.isEmpty(value)) {
						VNode node = asNode(producer, nodes, mTag, value);
						setTypeParameters(producer, node, type, mParameterMap, isPrimary);
					}
				}
			}
			return state;
		}
	}

	public ContactsContractVCardEncoder(ICTType ctType, Account account, ContentResolver contentResolver) {
		if (ctType == null || account == null || contentResolver == null) {
			throw new NullPointerException();
		}
		mCTType = ctType; 
		mAccount = account;
		mContentResolver = contentResolver;
		
		mEncoder = new VEncoder();
		mOutputStream = new DirectOutputStream(1024);
		
		mDataHandlers = new HashMap<String, DataRowConsumer>();
		// Account and resolver are assigned first because setDataRowConsumers builds the group and
		// photo consumers from them. Both calls are overridable and run from the constructor, so
		// an override sees none of its own subclass fields initialized yet.
		setDataRowConsumers(mCTType, mDataHandlers);
		// Throws IllegalArgumentException for any content type other than vCard 2.1 or 3.0, so no
		// encoder is built for one.
		setProducer(mCTType);
	}

	protected HashMap<String, DataRowConsumer> getDataRowConsumers() {
		return mDataHandlers;
	}
	
	protected void setDataRowConsumers(ICTType ctType, HashMap<String, DataRowConsumer> consumers) {
		consumers.putAll(DEFAULT_HANDLERS);
		// Unlike the shared defaults, these two get per-encoder instances because they need this
		// account and resolver. GroupMembershipConsumer also keeps per-instance group maps.
		consumers.put(GroupMembership.CONTENT_ITEM_TYPE, new GroupMembershipConsumer(mAccount, mContentResolver));
		consumers.put(Photo.CONTENT_ITEM_TYPE, new PhotoConsumer(mContentResolver));
	}

	protected Account getAccount() {
		return mAccount;
	}

	protected ContentResolver getContentResolver() {
		return mContentResolver;
	}
	
	public void setProducer(ICTType ctType) throws IllegalArgumentException {
		if (VCard21Constants.MIME_TYPE_OBJ.equals(ctType.ctType)) {
			setProducer(new VCard21(this));
		} else if (VCard30Constants.MIME_TYPE_OBJ.equals(ctType.ctType)) {
			setProducer(new VCard30(this));
		} else {
			throw new IllegalArgumentException("Unknown MIME-type, ctType=" + ctType.ctType);
		}
	}

	/**
	 * Assigns the zaldero producer.
	 * 
	 * @param producer Zaldero producer to use. Must not be {@code null}.
	 */
	public void setProducer(VProducer producer) {
		if (producer == null) {
			throw new NullPointerException();
		}
		mProducer = producer;
	}

	/**
	 * Replaces the data row handlers with the given. The row handlers can be
	 * accessed by {@link #getDataRowHandlers()}.
	 * <p>
	 * Remember to guard the handlers against multi-threading problems. That is, using
	 * the same handler on two encoders in parallel will eventually crash. 
	 * 
	 * @param handlers New handlers. Must not be {@code null}.
	 */
	public void setDataRowHandlers(HashMap<String, DataRowConsumer> handlers) {
		// Handlers set here do not pass through setDataRowConsumers, so group and photo rows are
		// only encoded if the given map includes consumers for them.
		if (handlers == null) {
			throw new NullPointerException();
		}
		mDataHandlers = handlers;
	}

	/**
	 * Returns the currently installed handlers.
	 * 
	 * @return Current set of data row handlers.
	 */
	public HashMap<String, DataRowConsumer> getDataRowHandlers() {
		return mDataHandlers;
	}

	// ///////////////////////////////////////
	//
	// Implementation of ContactsContractEncoder.
	//
	// ///////////////////////////////////////

	private REntity mEntity;
	
	protected REntity getEntity() {
		return mEntity;
	}
	
	@Override
	public IItem encode(REntity entity) throws RemoteException {

		// dispatchDataRows reads the entity through getEntity() while mEncoder.encode() below
		// pulls nodes from the producer. The entity must therefore be set before encoding, and it
		// is only valid during this call. An encoder handles one entity at a time.
		mEntity = entity;
		ContentValues values = mEntity.getEntityValues();

		IItem item = new IItem();
		item.id = values.getAsString(RawContacts._ID);
		item.first = true; // We don't support partial transfers at the moment.
		item.moreData = false; // We don't support partial transfers at the moment.
		item.parentId = values.getAsString(PARENT_ID);
		Integer deleted = values.getAsInteger(RawContacts.DELETED);
		
		// A deleted raw contact (DELETED = 1) yields a delete item without data, size or content
		// type. Any other value, or none, is encoded.
		if (deleted != null && deleted.intValue() == 1) {
			item.delete = true;
		} else {
			// The output buffer is reused across items; resetting it keeps bytes from the previous
			// contact out of this one.
			mOutputStream.reset();
			mEncoder.setProducer(mProducer);
			try {
				mEncoder.encode(mOutputStream, "UTF-8");
				item.data = mOutputStream.toByteArray();
				item.size = mOutputStream.getLength();
				item.contentType = mCTType.ctType;
			} catch (IOException e) {
				Log.warn(TAG, "Error encoding entity", e);
				// The IOException cause only reaches the log; the caller sees a bare
				// RemoteException.
				throw new RemoteException();
			}
		}
		mEntity = null;
		return item;
	}

	/**
	 * Delegates encoding of all data rows in the entity to registered data row consumers, if any.
	 * 
	 * @param producer The zaldero producer.
	 * @param nodes Where to place the generated vCard nodes. This is the complete list
	 * of nodes as the vCard was generated this far.
	 *  
	 * @see DataRowConsumer#encode(VProducerBase, ArrayList, String, ContentValues, Object)
	 */
	protected void dispatchDataRows(VProducerBase<?> producer, ArrayList<VNode> nodes) {
		ArrayList<RNamedContentValues> subValues = getEntity().getSubValues();
		int size = subValues.size();
		// States are keyed by consumer instance, so one consumer mapped to several MIME types
		// shares a single state. The map is fresh for each call, so state never carries over
		// between contacts.
		HashMap<DataRowConsumer, Object> states = new HashMap<DataRowConsumer, Object>();
		for (int i = 0; i < size; ++i) {
			RNamedContentValues nv = subValues.get(i);
			// Only data-table rows are dispatched. Other sub-values of the entity are ignored, as
			// are rows whose MIME type has no consumer. Nodes come out in row order.
			if (Data.CONTENT_URI.equals(nv.uri)) {
				String mimeType = nv.values.getAsString(Data.MIMETYPE);
				DataRowConsumer dataRowConsumer = mDataHandlers.get(mimeType);
				if (dataRowConsumer != null) {
					Log.debug(TAG, "Row (type=" + mimeType + ") is handled by " + dataRowConsumer.getClass().getSimpleName());
					Object state = null;
					// Uses containsKey rather than a null check on the value, because many
					// consumers return null as their state. A null test would call start() again
					// on every row.
					if (states.containsKey(dataRowConsumer)) {
						state = states.get(dataRowConsumer);
					} else {
						// start() runs lazily, on the first row of the entity that this consumer
						// handles. It runs only once per dispatch, even if the consumer is
						// registered for several MIME types, and it receives the first MIME type
						// seen.
						state = dataRowConsumer.start(producer, nodes, mimeType);
					}
					state = dataRowConsumer.encode(producer, nodes, mimeType, nv.values, state);
					states.put(dataRowConsumer, state);
				}
			}
		}
		// end() runs after every row has been dispatched, so any node added here lands after all
		// row nodes and before END. HashMap iteration order decides the order between the end()
		// output of different consumers, so that order is not stable.
		for (Map.Entry<DataRowConsumer, Object> state : states.entrySet()) {
			state.getKey().end(producer, nodes, state.getValue());
		}
	}

	// /////////////////////////////////////////
	//
	// Constants
	//
	// /////////////////////////////////////////

	protected static final HashMap<Integer, String[]> VCARD21_PHONES = new HashMap<Integer, String[]>();
	static {
		VCARD21_PHONES.put(Phone.TYPE_ASSISTANT, new String[] {
			"X-ASSISTANT"
		});
		VCARD21_PHONES.put(Phone.TYPE_CALLBACK, new String[] {
			"X-CALLBACK"
		});
		VCARD21_PHONES.put(Phone.TYPE_CAR, new String[] {
			"CAR"
		});
		VCARD21_PHONES.put(Phone.TYPE_COMPANY_MAIN, new String[] {
			"WORK"
		});
		VCARD21_PHONES.put(Phone.TYPE_FAX_HOME, new String[] {
		"FAX",
		"HOME"
		});
		VCARD21_PHONES.put(Phone.TYPE_FAX_WORK, new String[] {
			"FAX",
			"WORK"
		});
		VCARD21_PHONES.put(Phone.TYPE_HOME, new String[] {
			"HOME"
		});
		VCARD21_PHONES.put(Phone.TYPE_ISDN, new String[] {
			"ISDN"
		});
		VCARD21_PHONES.put(Phone.TYPE_MAIN, new String[] {
			"PREF"
		});
		VCARD21_PHONES.put(Phone.TYPE_MMS, new String[] {
			"MSG"
		});
		VCARD21_PHONES.put(Phone.TYPE_MOBILE, new String[] {
			"CELL"
		});
		VCARD21_PHONES.put(Phone.TYPE_OTHER_FAX, new String[] {
			"FAX"
		});
		VCARD21_PHONES.put(Phone.TYPE_PAGER, new String[] {
			"PAGER"
		});
		VCARD21_PHONES.put(Phone.TYPE_RADIO, new String[] {
			"X-RADIO"
		});
		VCARD21_PHONES.put(Phone.TYPE_TELEX, new String[] {
			"X-TELEX"
		});
		VCARD21_PHONES.put(Phone.TYPE_TTY_TDD, new String[] {
			"X-TTY-TDD"
		});
		VCARD21_PHONES.put(Phone.TYPE_WORK, new String[] {
			"WORK"
		});
		VCARD21_PHONES.put(Phone.TYPE_WORK_MOBILE, new String[] {
			"CELL",
			"WORK"
		});
		VCARD21_PHONES.put(Phone.TYPE_WORK_PAGER, new String[] {
			"PAGER",
			"WORK"
		});

		// A null entry behaves like a missing key: no TYPE parameter, and PREF only when the row
		// is primary.
		VCARD21_PHONES.put(Phone.TYPE_CUSTOM, null);
		VCARD21_PHONES.put(Phone.TYPE_OTHER, null);
	}

	protected static final HashMap<Integer, String[]> VCARD21_EMAILS = new HashMap<Integer, String[]>();
	static {
		VCARD21_EMAILS.put(Email.TYPE_HOME, new String[] {
			"INTERNET",
			"HOME"
		});
		VCARD21_EMAILS.put(Email.TYPE_MOBILE, new String[] {
			"INTERNET",
			"CELL"
		});
		VCARD21_EMAILS.put(Email.TYPE_WORK, new String[] {
			"INTERNET",
			"WORK"
		});
	}

	protected static final HashMap<Integer, String[]> VCARD21_URLS = new HashMap<Integer, String[]>();
	static {
		VCARD21_URLS.put(Website.TYPE_BLOG, new String[] {
			"X-BLOG"
		});
		VCARD21_URLS.put(Website.TYPE_FTP, new String[] {
			"X-FTP"
		});
		VCARD21_URLS.put(Website.TYPE_HOME, new String[] {
			"HOME"
		});
		VCARD21_URLS.put(Website.TYPE_HOMEPAGE, new String[] {
			"X-HOMEPAGE"
		});
		VCARD21_URLS.put(Website.TYPE_PROFILE, new String[] {
			"X-PROFILE"
		});
		VCARD21_URLS.put(Website.TYPE_WORK, new String[] {
			"WORK"
		});
	}

	protected static final HashMap<Integer, String[]> VCARD21_ADRS = new HashMap<Integer, String[]>();
	static {
		VCARD21_ADRS.put(StructuredPostal.TYPE_HOME, new String[] {
			"HOME"
		});
		VCARD21_ADRS.put(StructuredPostal.TYPE_WORK, new String[] {
			"WORK"
		});
	}

	protected static final HashMap<Integer, String[]> VCARD21_ORGS = new HashMap<Integer, String[]>();
	static {
		VCARD21_ORGS.put(Organization.TYPE_WORK, new String[] {
			"WORK"
		});
	}

	protected static class VCard21 extends V21Producer<Void> {

		private static final VNode BEGIN_VCARD = new VNode("BEGIN", new VValue("VCARD"));
		private static final VNode VERSION_VCARD = new VNode("VERSION", new VValue("2.1"));
		private static final VNode END_VCARD = new VNode("END", new VValue("VCARD"));

		private final ContactsContractVCardEncoder mEncoder;
		private final ArrayList<VNode> mNodes;
		
		/**
		 * Creates an 2.1 vCard producer where base64 on output adds padding to full 4-byte groups.
		 * 
		 * @param encoder The vCard encoder for which this is the producer.
		 */
		public VCard21(ContactsContractVCardEncoder encoder) {
			this(encoder, true);
		}
		
		/**
		 * Creates an 2.1 vCard producer where the caller chooses whether base64 on output adds
		 * padding to full 4-byte groups.
		 * 
		 * @param encoder The vCard encoder for which this is the producer.
		 * @param padBase64 Whether to pad base64 to 4-byte groups.
		 */
		public VCard21(ContactsContractVCardEncoder encoder, boolean padBase64) {
			mEncoder = encoder;
			mNodes = new ArrayList<VNode>();
			prefixParameters = true;
			padB64 = padBase64;
		}
		
		@Override
		public Iterator<VNode> nodes() {
			// The list is rebuilt on every call, so BEGIN and VERSION always come first and END
			// last, with one contact's properties in between.
			mNodes.clear();
			mNodes.add(BEGIN_VCARD);
			mNodes.add(VERSION_VCARD);
			mEncoder.dispatchDataRows(this, mNodes);
			mNodes.add(END_VCARD);
			
			return mNodes.iterator();
		}
	}

	protected static class VCard30 extends V30Producer<Void> {

		private static final VNode BEGIN_VCARD = new VNode("BEGIN", new VValue("VCARD"));
		private static final VNode VERSION_VCARD = new VNode("VERSION", new VValue("3.0"));
		private static final VNode END_VCARD = new VNode("END", new VValue("VCARD"));

		private final ContactsContractVCardEncoder mEncoder;
		private final ArrayList<VNode> mNodes;

		public VCard30(ContactsContractVCardEncoder encoder) {
			mEncoder = encoder;
			mNodes = new ArrayList<VNode>();
		}

		@Override
		public Iterator<VNode> nodes() {
			// The list is rebuilt on every call, so BEGIN and VERSION always come first and END
			// last, with one contact's properties in between.
			mNodes.clear();
			mNodes.add(BEGIN_VCARD);
			mNodes.add(VERSION_VCARD);
			mEncoder.dispatchDataRows(this, mNodes);
			mNodes.add(END_VCARD);

			return mNodes.iterator();
		}
	}
	
	protected static final HashMap<Integer, String[]> VCARD30_IMPP;
	static {
		VCARD30_IMPP = new HashMap<Integer, String[]>();
		VCARD30_IMPP.put(Im.TYPE_HOME, new String[] {
			"HOME"
		});
		VCARD30_IMPP.put(Im.TYPE_WORK, new String[] {
			"WORK"
		});
	}

	/**
	 * Must stay below the VCARD21_* and VCARD30_IMPP blocks. Static initializers run in text
	 * order, and the consumer constructors capture those maps, so moving this block up would hand
	 * them null maps. These instances are shared by every encoder that keeps the default
	 * consumers. EmailConsumer reuses one EmailAddress across rows, so such encoders must not
	 * encode in parallel.
	 */
	protected static final HashMap<String, DataRowConsumer> DEFAULT_HANDLERS;
	static {
		DEFAULT_HANDLERS = new HashMap<String, DataRowConsumer>();
		DEFAULT_HANDLERS.put(StructuredName.CONTENT_ITEM_TYPE, new StructuredNameConsumer());
		DEFAULT_HANDLERS.put(Nickname.CONTENT_ITEM_TYPE, new NicknameConsumer());
		DEFAULT_HANDLERS.put(Note.CONTENT_ITEM_TYPE, new NoteConsumer());
		DEFAULT_HANDLERS.put(Phone.CONTENT_ITEM_TYPE, new PhoneConsumer());
		DEFAULT_HANDLERS.put(Email.CONTENT_ITEM_TYPE, new EmailConsumer());
		DEFAULT_HANDLERS.put(Website.CONTENT_ITEM_TYPE, new WebsiteConsumer());
		DEFAULT_HANDLERS.put(StructuredPostal.CONTENT_ITEM_TYPE, new StructuredPostalConsumer());
		DEFAULT_HANDLERS.put(Organization.CONTENT_ITEM_TYPE, new OrganizationConsumer());
		DEFAULT_HANDLERS.put(Im.CONTENT_ITEM_TYPE, new ImConsumer());
		DEFAULT_HANDLERS.put(Event.CONTENT_ITEM_TYPE, new BirthdayConsumer());
	}
}
