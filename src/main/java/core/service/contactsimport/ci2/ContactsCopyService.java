/*
 * Copies non-deleted raw contacts from chosen device accounts into one target account, given by
 * type and name, through the contacts provider. start() picks accounts with getAccountsToImport,
 * lists their ids with getIds and splits them with getIdBatches. For each batch it queries
 * RawContactsEntity rows and walks them alongside the sorted ids, building one RawContacts insert
 * plus back-referencing Data inserts per contact. Pending operations are applied when a size limit
 * is passed or a batch ends. cancel() may come from another thread and is polled between steps.
 */
package core.service.contactsimport.ci2;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;

import core.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Specs:
 * - each raw contact will produce a batch operation with INSERT operation for
 *   RawContact table plus all "data" (ContactsContract.Data) INSERT operations.
 * - for performance reasons batch operations will then be applied in batches
 *   with each applyBatch call applying around 400 operations (MAX_OPS_PER_TRANSACTION).
 *   This means that smaller the contacts the more we can squeeze into a single
 *   batch.
 */
public class ContactsCopyService {

	private static final String TAG = "I/SERVICE";

	/**
	 * These are column positions in mProjection: _ID is 0 and MIMETYPE is 1, matching the order
	 * set in the constructor.
	 */
	private static final int ID = 0;
	private static final int MIME = 1;
	/**
	 * An apply happens once the pending list passes 400 operations or the counted bytes pass
	 * 40000. Because the check runs after each contact, a transaction can exceed either limit by
	 * that contact's operations.
	 */
	private static final int MAX_OPS_PER_TRANSACTION = 400;
	private static final int MAX_BYTESIZE_PER_TRANSACTION = 40000;
	/**
	 * This is the number of ids per RawContactsEntity query; each id becomes one ? placeholder in
	 * the IN clause.
	 */
	private static final int MAX_IDS_PER_SCAN = 50;
	private static final String ACCOUNT_TYPE_GOOGLE = "com.google";

	/**
	 * getAccountsToImport probes these types in this order and chooses at most one account per
	 * type.
	 */
	private static final String[] ACCOUNT_TYPES = new String[] {
		"com.google",
		"com.htc.android.pcsc",
		"com.sonyericsson.localcontacts",
		"com.mobileleader.sync",
		"vnd.sec.contact.phone",
		"com.anddroid.contacts.sim",
		"vnd.sec.contact.sim"
	};

	private String[] mProjection;
	private Hashtable<String, UnknownType> mUnknownTypes;

	private ContactsCopyServiceListener mListener;
	private Context mContext;

	private String mTargetType;
	private String mTargetName;

	/**
	 * Maps each mime type to the Data column names copied for it, filled by the static block. Rows
	 * of any other mime type, such as group membership, are not copied.
	 */
	private static Hashtable<String, String[]> sTypeFields = new Hashtable<String, String[]>();
	/**
	 * Maps each mime type to the cursor positions of those names. It is built once from the first
	 * non-empty query in start and reused for later cursors, which all share mProjection.
	 */
	private Hashtable<String, int[]> mFieldIndicies;

	/**
	 * Volatile because cancel() is called from the UI thread while start() runs on ImportSession's
	 * worker thread.
	 */
	private volatile boolean mCancelRequested;

	public ContactsCopyService(Context context, String type, String name) {
		mProjection = new String[] {
			Data._ID,
			Data.MIMETYPE,
			Data.DATA1,
			Data.DATA2,
			Data.DATA3,
			Data.DATA4,
			Data.DATA5,
			Data.DATA6,
			Data.DATA7,
			Data.DATA8,
			Data.DATA9,
			Data.DATA10,
			Data.DATA11,
			Data.DATA12,
			Data.DATA13,
			Data.DATA14,
			Data.DATA15
		};

		mUnknownTypes = new Hashtable<String, ContactsCopyService.UnknownType>();
		mCancelRequested = false;

		mContext = context;
		mTargetType = type;
		mTargetName = name;
	}

	/**
	 * Runs the whole copy synchronously on the calling thread and reports through the listener. It
	 * returns when all accounts are done or a cancel is seen.
	 */
	public void start() {

		long startTime = System.currentTimeMillis();
		long collectTotal = 0;
		long applyTotal = 0;

		Vector<SelectedAccount> accounts = getAccountsToImport();

		int totalContactsCount = 0;
		for (SelectedAccount account : accounts) {
			totalContactsCount += account.getCount();
		}

		Log.info(TAG, "I:START:" + accounts.size() + "-" + totalContactsCount);

		fireStarting(totalContactsCount);

		int totalContactsProcessed = 0;
		int totalContactsWritten = 0;

		outerloop:
		for (SelectedAccount account : accounts) {

			if (mCancelRequested) {
				Log.info(TAG, "I:CANCEL:ACCOUNT LOOP");
				break outerloop;
			}

			// Ids come back sorted ascending, which the cursor walk below relies on; null or empty
			// means this account has nothing to import.
			String[] ids = getIds(account.getType(), account.getName());
			if (ids == null || ids.length == 0) {
				continue;
			}

			Vector<String[]> idBatches = getIdBatches(ids, MAX_IDS_PER_SCAN);
			Log.info(TAG, "I:BATCHES:" + idBatches.size());

			for (String[] batchIds : idBatches) {
				if (mCancelRequested) {
					Log.info(TAG, "I:CANCEL:SCAN LOOP");
					break;
				}

				Log.info(TAG, "I:QUERY:START");

				// For three ids the clause reads _id IN (?,?,?) AND deleted!=1, with the ids bound
				// as arguments. Rows are sorted by _ID so each contact's Data rows sit together.
				String where = ContactsContract.RawContactsEntity._ID + " IN " + getWhereIdInBase(batchIds.length) + " AND deleted!=1";

				Cursor cursor = mContext.getContentResolver().query(
						ContactsContract.RawContactsEntity.CONTENT_URI,
						mProjection,
						where,
						batchIds,
						ContactsContract.RawContactsEntity._ID
				);

				Log.info(TAG, "I:QUERY:DONE");

				try {

					if (cursor != null && cursor.getCount() > 0) {

						// The first cursor with rows defines the indices for the whole run.
						if (mFieldIndicies == null) {
							mFieldIndicies = new Hashtable<String, int[]>();
							prepareFieldIndicies(cursor);
						}

						ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

						cursor.moveToFirst();

						int opsCount = 0;
						long opsSize = 0;

						// This is a merge-style walk: ids and cursor are both ascending, so the
						// cursor only moves forward. An id with no rows, for example one deleted
						// since getIds ran, is passed over without an insert.
						for (int i = 0; i < batchIds.length; i++) {

							if (mCancelRequested) {
								Log.info(TAG, "I:CANCEL:READ LOOP");
								break;
							}

							int id = Integer.parseInt(batchIds[i]);

							// Advance to this id in case it is in the future
							while (!cursor.isAfterLast() && cursor.getInt(ID) < id) {
								cursor.moveToNext();
							}

							if (!cursor.isAfterLast() && cursor.getInt(ID) == id) {

								// backref is the index the RawContacts insert takes in ops. With 5
								// operations already pending it is 5, and each Data insert for
								// this contact reads the new raw contact id from result 5.
								long collectIdStart = System.currentTimeMillis();

								// Opa, we've got a write
								int backref = ops.size();

								// let's add an insert operation for a new contact
								// ContactsContract.RawContact
								ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
										.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, mTargetType)
										.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, mTargetName)
										.build());

								// Consumes every row of this id, leaving the cursor on the next
								// id's first row or after the last row.
								while (!cursor.isAfterLast() && cursor.getInt(ID) == id) {
									ContentValues values = new ContentValues();
									// The size counts even when the row yields no values; for a
									// mime type not in sTypeFields it is 0.
									long size = getRowValues(cursor, values);
									opsSize += size;
									// Skip the Data insert if no values were found
									if (values != null && values.size() > 0) {
										ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
											.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, backref)
											.withValues(values)
											.build());
									}
									cursor.moveToNext();
								}

								collectTotal += (System.currentTimeMillis() - collectIdStart);

								// opsCount counts contacts, not operations, so
								// totalContactsWritten grows by contacts per successful apply.
								opsCount++;
								totalContactsProcessed++;

								if (totalContactsProcessed % 10 == 0) {
									Log.info(TAG, "I:PROGRESS(READ):" + totalContactsProcessed);
								}
								// Progress is reported per contact read, before that contact is
								// written.
								fireProgress(totalContactsProcessed, totalContactsCount);
							}

							// Apply when the transaction is full or the last id of the scan was reached
							if (ops.size() > MAX_OPS_PER_TRANSACTION || opsSize > MAX_BYTESIZE_PER_TRANSACTION || i == batchIds.length - 1) {
								// This also runs at the last id of a batch, so no operations carry
								// over between queries. Operations pending at a cancel break in
								// this loop are dropped without being applied.
								long applyStart = System.currentTimeMillis();
								try {
									Log.info(TAG, "I:APPLYING:COUNT(" + ops.size() + "):SZ(" + opsSize + ")");
									mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
									totalContactsWritten += opsCount;
								} catch (RemoteException e) {
									e.printStackTrace();
								} catch (OperationApplicationException e) {
									e.printStackTrace();
								}
								// The list is reset after success or failure alike, so a failed
								// batch's contacts are neither counted as written nor retried.
								ops = new ArrayList<ContentProviderOperation>();
								applyTotal += (System.currentTimeMillis() - applyStart);

								opsCount = 0;
								opsSize = 0;
							}
						}
					}

				} finally {

					// Closing in finally releases the cursor after a cancel break or an exception
					// as well.
					if (cursor != null) {
						cursor.close();
						cursor = null;
					}

				}

			}

		}

		// XS is the time spent neither collecting rows nor applying batches.
		long totalDuration = System.currentTimeMillis() - startTime;
		Log.info(TAG, "I:COLLECT: " + collectTotal/1000 + " s.");
		Log.info(TAG, "I:WRITE: " + applyTotal/1000 + " s.");
		Log.info(TAG, "I:TOTAL: " + totalDuration/1000 + " s.");
		Log.info(TAG, "I:XS: " + (totalDuration - (collectTotal + applyTotal))/1000 + " s.");
		// This logs milliseconds per written contact, rounded.
		Log.info(TAG, "I:WRITTEN: " + totalContactsWritten + "(" + Math.round((double) totalDuration / totalContactsWritten) + ")");

		for (String type : mUnknownTypes.keySet()) {
			Log.info(TAG, "I:UNKNOWN:" + type + ":" + mUnknownTypes.get(type).count);
		}

		// fireComplete stays silent after a cancel, so ImportSession's listener then hears only
		// onCancelSession.
		fireComplete(totalContactsWritten);

	}

	/**
	 * Builds the placeholder group for an IN clause: 3 gives (?,?,?) and 1 gives (?).
	 */
	private String getWhereIdInBase(int count) {
		StringBuilder where = new StringBuilder();
		where.append("(");
		for (int i = 0; i < count; i++) {
			where.append("?");
			if (i != count - 1) {
				where.append(",");
			}
		}
		where.append(")");
		return where.toString();
	}

	/**
	 * Copies the non-null listed columns of the current row into values and returns their byte
	 * weight: column name bytes plus value bytes in the default charset. For example, data1
	 * holding 555 adds 5 + 3 = 8. MIMETYPE is added only when another value was copied, so an
	 * empty values object tells start to skip the Data insert.
	 */
	private long getRowValues(Cursor cursor, ContentValues values) {

		long bytesize = 0;
		String mime = cursor.getString(MIME);
		int[] indices = mFieldIndicies.get(mime);
		if (indices != null) {
			for (int i = 0; i < indices.length; i++) {
				int index = indices[i];
				if (!cursor.isNull(index)) {
					String value = cursor.getString(index);
					bytesize += mProjection[index].getBytes().length + value.getBytes().length;
					values.put(mProjection[index], value);
				}
			}
			if (values.size() > 0) {
				values.put(mProjection[MIME], mime);
			}
		}

		return bytesize;

	}

	/**
	 * Returns the ascending raw contact ids to copy for one account, or null when none are found.
	 */
	private String[] getIds(String type, String name) {

		String[] ids = null;

		// For ACCOUNT_TYPE_GOOGLE, only raw contacts with at least one group membership Data row
		// in the selected account are taken.
		if (type.equals(ACCOUNT_TYPE_GOOGLE)) {
			// From Google docs:
			// "All contacts not in any group will have Data rows with MIMETYPE=GroupMembership and DATA1=NULL, referencing a group
			// that has the Groups.AUTO_ADD flag set. A common strategy to find contacts in a group, presuming the groupId is known
			// is: mimetype='vnd.android.cursor.item/group_membership' AND data1='$groupId' instead of alternative, which may miss
			// contacts if AUTO_ADD is set.
			Log.debug(TAG, "Account is a google account, skipping contacts without group membership.");
			// A contact can have several membership rows, so duplicates are removed below. Only the
			// selected account's rows are taken.
			Cursor cursor = mContext.getContentResolver().query(
					ContactsContract.Data.CONTENT_URI,
					new String[] { Data.RAW_CONTACT_ID },
					Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE + "'"
							+ " AND " + ContactsContract.RawContacts.ACCOUNT_TYPE + "=? AND " + ContactsContract.RawContacts.ACCOUNT_NAME + "=?",
					new String[] { type, name }, null
			);
			Log.info(TAG, "Found " + (cursor != null ? cursor.getCount() : 0) + " contacts with group property");
			if (cursor != null && cursor.getCount() > 0) {
				// The set removes all duplicates; the lastId check only skips repeats on
				// consecutive rows.
				HashSet<String> set = new HashSet<String>();
				try {
					String lastId = "";
					while (cursor.moveToNext()) {
						String id = cursor.getString(0);
						if (!id.equals(lastId)) {
							set.add(id);
							lastId = id;
						}
					}
				} finally {
					cursor.close();
				}
				String[] strIds = set.toArray(new String[set.size()]);
				// Ids are sorted as numbers, not strings. String order puts 10 before 9, which
				// would break the ascending walk in start.
				long[] longIds = new long[strIds.length];
				for (int i = 0; i < longIds.length; i++) {
					longIds[i] = Long.parseLong(strIds[i]);
				}
				Arrays.sort(longIds);
				ids = new String[longIds.length];
				for (int i = 0; i < ids.length; i++) {
					ids[i] = String.valueOf(longIds[i]);
				}
			} else if (cursor != null) {
				cursor.close();
			}
		} else {
			// Other types take every non-deleted raw contact of the account, already ordered by
			// _ID ascending in the query.
			String where = ContactsContract.RawContacts.ACCOUNT_TYPE + "==?" +
					" AND " + ContactsContract.RawContacts.ACCOUNT_NAME + "==?" +
					" AND " + ContactsContract.RawContacts.DELETED + "!=1";
			Cursor cursor = mContext.getContentResolver().query(
					ContactsContract.RawContacts.CONTENT_URI,
					new String[] { ContactsContract.RawContacts._ID, ContactsContract.RawContacts.ACCOUNT_NAME },
					where,
					new String[] { type, String.valueOf(name) },
					ContactsContract.RawContacts._ID + " ASC"
			);
			if (cursor != null && cursor.getCount() > 0) {
				ids = new String[cursor.getCount()];
				int i = 0;
				try {
					while (cursor.moveToNext()) {
						ids[i++] = cursor.getString(0);
					}
				} finally {
					cursor.close();
				}
			} else if (cursor != null) {
				cursor.close();
			}
		}

		if (ids != null && ids.length > 0) {
			Log.info(TAG, "Found " + ids.length + " contacts to import in " + name + " (" + type + ")");
		} else {
			Log.info(TAG, "Found nothing to import in " + name + " (" + type + ")");
		}

		return ids;
	}
	
	/**
	 * Splits ids into consecutive chunks of the given size, keeping their order. With size 50, 120
	 * ids give chunks of 50, 50 and 20, and 100 ids give two chunks of 50.
	 */
	private Vector<String[]> getIdBatches(String[] ids, int size) {
		Vector<String[]> batches = new Vector<String[]>();
		int count = ids.length / size;
		int copied = 0;
		for (int i = 0; i < count; i++) {
			String[] batch = new String[size];
			System.arraycopy(ids, (i * size), batch, 0, size);
			batches.add(batch);
			copied += size;
		}
		int remainingCount = ids.length - copied;
		if (remainingCount > 0) {
			String[] remainingBatch = new String[remainingCount];
			System.arraycopy(ids, copied, remainingBatch, 0, remainingCount);
			batches.add(remainingBatch);
		}
		Log.info(TAG, "I:BATCHSPLIT:" + ids.length + "->" + batches.size());
		return batches;
	}

	/**
	 * Chooses at most one account per entry of ACCOUNT_TYPES, in that order, and skips types with
	 * no non-deleted raw contacts.
	 */
	private Vector<SelectedAccount> getAccountsToImport() {

		Vector<SelectedAccount> selected = new Vector<SelectedAccount>();

		for (String type : ACCOUNT_TYPES) {

			String where = ContactsContract.RawContacts.ACCOUNT_TYPE + "='" + type + "'" + " AND " + ContactsContract.RawContacts.DELETED + "!=1";

			Cursor cursor = mContext.getContentResolver().query(
					ContactsContract.RawContacts.CONTENT_URI,
					new String[] { ContactsContract.RawContacts.ACCOUNT_NAME },
					where,
					null,
					null
			);

			if (cursor == null || !cursor.moveToFirst()) {
				if (cursor != null) {
					cursor.close();
				}
				continue;
			}

			try {
				// For ACCOUNT_TYPE_GOOGLE, the account name with the most raw contacts wins.
				if (ACCOUNT_TYPE_GOOGLE.equals(type)) {
					SelectedAccount account = getLargestAccount(type, cursor);
					if (account != null) {
						selected.add(account);
						Log.info(TAG, "I:GOOGLE:SELECT:" + account.getType() + "/" + account.getName() + " (" + account.getCount() + ")");
					}
				} else {
					// For other types, the name comes from the first row, while the count covers
					// every row of the type whatever its name.
					String name = cursor.getString(0);
					SelectedAccount account = new SelectedAccount(type, name);
					account.setCount(cursor.getCount());
					selected.add(account);
					Log.info(TAG, "I:" + type + ":SELECTED:" + type + "/" + name + ":" + cursor.getCount());
				}
			} finally {
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}
			}
		}
		return selected;
	}

	/**
	 * Counts rows per account name and returns the largest. The caller has already moved the
	 * cursor to its first row, which the do-while reads before advancing. Only a strictly larger
	 * count replaces the choice, so ties go to whichever name the Hashtable yields first.
	 */
	private SelectedAccount getLargestAccount(String type, Cursor cursor) {

		Log.info(TAG, "I:" + type + ":TOTAL:" + cursor.getCount());

		Hashtable<String, SelectedAccount> accounts = new Hashtable<String, SelectedAccount>();
		do {
			String name = cursor.getString(0);
			if (!accounts.containsKey(name)) {
				accounts.put(name, new SelectedAccount(type, name));
			}
			accounts.get(name).increaseCount();
		} while (cursor.moveToNext());

		SelectedAccount selected = null;
		int count = 0;
		for (SelectedAccount account : accounts.values()) {
			int c = account.getCount();
			Log.info(TAG, "I:" + type + ":FOUND:" + type + "/" + account.getName() + ":" + c);
			if (c > count) {
				selected = account;
				count = c;
			}
		}

		Log.info(TAG, "I:" + type + ":SELECTED:" + type + "/" + selected.getName() + ":" + count);

		return selected;
	}

	/**
	 * Only sets the flag; start() notices it at its next account, batch or contact check.
	 */
	public void cancel() {
		Log.info(TAG, "I:CANCEL:FROM SESSION");
		mCancelRequested = true;
	}

	/**
	 * Resolves each sTypeFields column name to its cursor position. getColumnIndexOrThrow throws
	 * for an unknown name, and the catch then ends the loop. Mime types not yet handled get no
	 * indices, so their rows are not copied.
	 */
	private void prepareFieldIndicies(Cursor cursor) {
		if (cursor != null && cursor.moveToFirst()) {
			try {
				for (String mime: sTypeFields.keySet()) {
					String[] fields = sTypeFields.get(mime);
					int i = 0;
					int[] indicies = new int[fields.length];
					for (String field : fields) {
						int index = cursor.getColumnIndexOrThrow(field);
						indicies[i++] = index;
					}
					mFieldIndicies.put(mime, indicies);
				}
			} catch (IllegalArgumentException e) {
				Log.error(TAG, "Failed to prepare indicies");
				e.printStackTrace();
			}
		}
	}

	public void setContactsCopyServiceListener(ContactsCopyServiceListener l) {
		mListener = l;
	}

	/**
	 * The fire methods run on the thread calling start() and stay silent once cancel was
	 * requested.
	 */
	private void fireStarting(int count) {
		if (mListener != null && !mCancelRequested) {
			mListener.onImportStarting(count);
		}
	}

	private void fireProgress(int position, int count) {
		if (mListener != null && !mCancelRequested) {
			mListener.onImportProgress(position, count);
		}
	}


	private void fireComplete(int count) {
		if (mListener != null && !mCancelRequested) {
			mListener.onImportComplete(count);
		}
	}

	/**
	 * This is an account chosen for import. Its count is either set in bulk or incremented per
	 * row, depending on how the account was found.
	 */
	private static class SelectedAccount {

		private String mType;
		private String mName;
		private int mCount;

		public SelectedAccount(String type, String name) {
			mType = type;
			mName = name;
		}

		public void increaseCount() {
			mCount++;
		}

		public void setCount(int count) {
			mCount = count;
		}

		public int getCount() {
			return mCount;
		}

		public String getType() {
			return mType;
		}

		public String getName() {
			return mName;
		}

	}

	private static class UnknownType {
		public String name;
		public int count;
	}

	/**
	 * These callbacks are invoked on the thread running start(); ImportSession forwards them to
	 * the UI thread.
	 */
	public interface ContactsCopyServiceListener {
		public void onImportStarting(int totalContacts);
		public void onImportProgress(int totalContactsProcessed, int totalContacts);
		public void onImportComplete(int totalContactsWritten);
	}

	static {

		// Each row pairs a mime type with the Data column names copied for it. Those names are
		// DATAn columns present in mProjection, so prepareFieldIndicies can find them.
		Object[][] types = {
				{ ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
					new String[] {
						ContactsContract.CommonDataKinds.Email.DATA,
						ContactsContract.CommonDataKinds.Email.TYPE,
						ContactsContract.CommonDataKinds.Email.LABEL
				}},
				{ ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE,
					new String[] {
						ContactsContract.CommonDataKinds.Event.START_DATE,
						ContactsContract.CommonDataKinds.Event.TYPE,
						ContactsContract.CommonDataKinds.Event.LABEL
				}},
				{ ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE,
					new String[] {
						ContactsContract.CommonDataKinds.Im.DATA,
						ContactsContract.CommonDataKinds.Im.TYPE,
						ContactsContract.CommonDataKinds.Im.LABEL,
						ContactsContract.CommonDataKinds.Im.PROTOCOL,
						ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL
				}},
				{ ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE,
					new String[] {
						ContactsContract.CommonDataKinds.Nickname.NAME,
						ContactsContract.CommonDataKinds.Nickname.TYPE,
						ContactsContract.CommonDataKinds.Nickname.LABEL,
				}},
				{ ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE,
					new String[] {
						ContactsContract.CommonDataKinds.Note.NOTE
				}},
				{ ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE,
					new String[] {
						ContactsContract.CommonDataKinds.Organization.COMPANY,
						ContactsContract.CommonDataKinds.Organization.TYPE,
						ContactsContract.CommonDataKinds.Organization.LABEL,
						ContactsContract.CommonDataKinds.Organization.TITLE,
						ContactsContract.CommonDataKinds.Organization.DEPARTMENT,
						ContactsContract.CommonDataKinds.Organization.SYMBOL,
						ContactsContract.CommonDataKinds.Organization.PHONETIC_NAME,
						ContactsContract.CommonDataKinds.Organization.OFFICE_LOCATION,
						ContactsContract.CommonDataKinds.Organization.JOB_DESCRIPTION
				}},
				{ ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
					new String[] {
						ContactsContract.CommonDataKinds.Phone.NUMBER,
						ContactsContract.CommonDataKinds.Phone.TYPE,
						ContactsContract.CommonDataKinds.Phone.LABEL
				}},
				{ ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE,
					new String[] {
						ContactsContract.CommonDataKinds.Relation.DATA,
						ContactsContract.CommonDataKinds.Relation.TYPE,
						ContactsContract.CommonDataKinds.Relation.LABEL
				}},
				{ ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
					new String[] {
						ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
						ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
						ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
						ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,
						ContactsContract.CommonDataKinds.StructuredName.PREFIX,
						ContactsContract.CommonDataKinds.StructuredName.SUFFIX,
						ContactsContract.CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME,
						ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME,
						ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME,
				}},
				{ ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE,
					new String[] {
						ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS,
						ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY,
						ContactsContract.CommonDataKinds.StructuredPostal.REGION,
						ContactsContract.CommonDataKinds.StructuredPostal.CITY,
						ContactsContract.CommonDataKinds.StructuredPostal.STREET,
						ContactsContract.CommonDataKinds.StructuredPostal.POBOX,
						ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD,
						ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
						ContactsContract.CommonDataKinds.StructuredPostal.LABEL,
						ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE
				}},
				{ ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE,
					new String[] {
						ContactsContract.CommonDataKinds.Website.URL,
						ContactsContract.CommonDataKinds.Website.TYPE,
						ContactsContract.CommonDataKinds.Website.LABEL
				}}
		};

		for (Object[] row : types) {
			sTypeFields.put((String) row[0], (String []) row[1]);

		}
	}

}
