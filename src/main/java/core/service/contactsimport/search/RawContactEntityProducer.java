/*
 * Reads one raw contact by id from the contacts provider as soon as it is constructed. The account
 * columns come from the RawContacts row into mRawContactValues. Each data row of a listed MIME
 * type becomes one ContentValues in mEntityValues, holding only that type's listed columns.
 * getRawContactEntity then builds from this state: it adds insert operations that recreate the
 * data under a fixed account and a name taken from the structured-name row. Because both reads run
 * in the constructor, getRawContactEntity can be called right after construction.
 */
package core.service.contactsimport.search;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.Relation;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.RawContacts.Entity;

import core.service.contactsimport.RawContactEntity;
import core.util.Log;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

public class RawContactEntityProducer {
	private static final String TAG = RawContactEntityProducer.class
			.getSimpleName();

	/**
	 * Maps each copied MIME type to the columns kept for it. Data rows of any other MIME type are
	 * dropped. TYPE and LABEL are listed where they exist so that a copied entry keeps its
	 * category.
	 */
	static private Hashtable<String, String[]> sTypeFields;
	static {
		sTypeFields = new Hashtable<String, String[]>();
		sTypeFields
				.put(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
						new String[] { Email.DATA, Email.TYPE, Email.LABEL });
		sTypeFields
				.put(ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE,
						new String[] { Event.START_DATE, Event.TYPE,
								Event.LABEL });
		sTypeFields
				.put(ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE,
						new String[] { Im.DATA, Im.TYPE, Im.LABEL,
								Im.PROTOCOL, Im.CUSTOM_PROTOCOL });
		sTypeFields.put(
				ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE,
				new String[] { Nickname.NAME, Nickname.TYPE, Nickname.LABEL });
		sTypeFields
				.put(ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE,
						new String[] { Note.NOTE });
		sTypeFields
				.put(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE,
						new String[] { Organization.COMPANY, Organization.TYPE,
								Organization.LABEL, Organization.TITLE,
								Organization.DEPARTMENT, Organization.JOB_DESCRIPTION,
								Organization.SYMBOL, Organization.PHONETIC_NAME,
								Organization.OFFICE_LOCATION });
		sTypeFields
				.put(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE,
						new String[] { Photo.PHOTO });
		sTypeFields
				.put(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
						new String[] { Phone.NUMBER, Phone.TYPE, Phone.LABEL });
		sTypeFields
				.put(ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE,
						new String[] { Relation.NAME, Relation.TYPE,
								Relation.LABEL });
		sTypeFields
				.put(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
						new String[] { StructuredName.DISPLAY_NAME,
								StructuredName.GIVEN_NAME,
								StructuredName.FAMILY_NAME,
								StructuredName.PREFIX, StructuredName.MIDDLE_NAME,
								StructuredName.SUFFIX,
								StructuredName.PHONETIC_FAMILY_NAME,
								StructuredName.PHONETIC_GIVEN_NAME,
								StructuredName.PHONETIC_MIDDLE_NAME });
		sTypeFields
				.put(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE,
						new String[] { StructuredPostal.FORMATTED_ADDRESS,
								StructuredPostal.TYPE,
								StructuredPostal.LABEL,
								StructuredPostal.STREET,
								StructuredPostal.POBOX,
								StructuredPostal.NEIGHBORHOOD,
								StructuredPostal.CITY, StructuredPostal.REGION,
								StructuredPostal.POSTCODE,
								StructuredPostal.COUNTRY });
		sTypeFields
				.put(ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE,
						new String[] { Website.URL, Website.TYPE,
								Website.LABEL });
	}

	private Context mContext;
	private ContentValues mRawContactValues;
	private Vector<ContentValues> mEntityValues;
	private long mRawId;

	/**
	 * Both queries run here on the caller's thread, so building a producer blocks until the
	 * provider answers.
	 */
	public RawContactEntityProducer(Context context, long rawId) {
		mContext = context;
		mRawId = rawId;
		mRawContactValues = new ContentValues();
		mEntityValues = new Vector<ContentValues>();
		readContact();
	}

	public void readContact() {
		readRawContactData();
		readEntity();
	}

	public void readRawContactData() {
		Uri rawContactUri = ContentUris.withAppendedId(
				RawContacts.CONTENT_URI, mRawId);

		// Only the id and the account columns are fetched. If no row matches, mRawContactValues
		// stays empty. The id is stored as a string and converted back later by getAsInteger.
		Cursor c = mContext.getContentResolver().query(rawContactUri,
				new String[] { RawContacts._ID, RawContacts.ACCOUNT_TYPE,
						RawContacts.ACCOUNT_NAME }, null, null, null);

		try {
			if (c != null && c.moveToFirst()) {
				mRawContactValues.put(RawContacts._ID, c.getString(0));
				mRawContactValues.put(RawContacts.ACCOUNT_TYPE, c.getString(1));
				mRawContactValues.put(RawContacts.ACCOUNT_NAME, c.getString(2));
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	public ContentValues readEntity() {
		Uri rawContactUri = ContentUris.withAppendedId(
				RawContacts.CONTENT_URI, mRawId);
		Uri entityUri = Uri.withAppendedPath(rawContactUri,
				Entity.CONTENT_DIRECTORY);

		Cursor c = mContext.getContentResolver().query(entityUri, null, null,
				null, null);

		try {
			// The entity directory returns one row per data item of this raw contact, and every
			// row is examined.
			while (c != null && c.moveToNext()) {
				String type = c.getString(c
						.getColumnIndexOrThrow(Entity.MIMETYPE));

				if (type != null) {
					String[] fields = sTypeFields.get(type);
					// A row whose MIME type has no entry in sTypeFields is skipped entirely.
					if (fields != null) {
						ContentValues entityValues = new ContentValues();

						for (String f : fields) {
							int col = c.getColumnIndexOrThrow(f);

							// Null columns are left out rather than stored as nulls.
							if (c.isNull(col)) {
								continue;
							} else {
								try {
									// BLOB columns, such as the photo, are copied as byte arrays,
									// and everything else is copied as strings.
									if (c.getType(col) == Cursor.FIELD_TYPE_BLOB) {
										entityValues.put(f, c.getBlob(col));
									} else {
										entityValues.put(f, c.getString(col));
									}
								} catch (SQLiteException sqle) {
									Log.debug(TAG,
											"SQLiteException, probably caused by BLOB");
									continue;
								}
							}
						}
						// The MIME type is added only when some column had a value. For example, a
						// phone row with NUMBER and TYPE set and LABEL null becomes {NUMBER, TYPE,
						// MIMETYPE}, while a row where all columns are null is discarded.
						if (entityValues.size() > 0) {
							entityValues.put(Entity.MIMETYPE, type);
							mEntityValues.add(entityValues);
						}
					}
				}

			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return null;
	}

	private ArrayList<ContentProviderOperation> getInsertOperations(
			String acType, String acName) {
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

		// The list is still empty here, so the index is 0, the position of the raw contact insert
		// added next.
		int backReference = operations.size();
		ContentProviderOperation.Builder cpob = ContentProviderOperation
				.newInsert(RawContacts.CONTENT_URI)
				.withValue(RawContacts.ACCOUNT_TYPE, acType)
				.withValue(RawContacts.ACCOUNT_NAME, acName);

		operations.add(cpob.build());

		// Each data insert takes its raw contact id from the result of operation 0. The list must
		// therefore be applied as one batch, in this order.
		for (ContentValues cv : mEntityValues) {
			cpob = ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(
							ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
							backReference).withValues(cv);

			operations.add(cpob.build());
		}
		return operations;
	}

	public RawContactEntity getRawContactEntity() {
		RawContactEntity rce = new RawContactEntity();

		rce.setId(mRawContactValues.getAsInteger(RawContacts._ID));
		rce.setAccountName(mRawContactValues.getAsString(RawContacts.ACCOUNT_NAME));
		rce.setAccountType(mRawContactValues.getAsString(RawContacts.ACCOUNT_TYPE));
		// Every copy targets the same fixed account type and name, whatever account the source
		// contact belongs to.
		rce.setInsertOperations(getInsertOperations("com.telenor.sync",
				"Mobitel"));

		for (ContentValues cv : mEntityValues) {
			// Every stored entry has a MIME type (see readEntity), so this get is never null. If
			// there are several structured-name rows, the last one sets the name. With a given
			// name "Ana" and no family name, "Ana " trims to "Ana". A raw contact with no
			// structured-name row never gets setName called.
			if (cv.get(Data.MIMETYPE).equals(StructuredName.CONTENT_ITEM_TYPE)) {
				String name = "";

				if (cv.get(StructuredName.GIVEN_NAME) != null) {
					name += cv.getAsString(StructuredName.GIVEN_NAME) + " ";
				}

				if (cv.get(StructuredName.FAMILY_NAME) != null) {
					name += cv.getAsString(StructuredName.FAMILY_NAME);
				}

				rce.setName(name.trim());
			}
		}
		return rce;
	}
}
