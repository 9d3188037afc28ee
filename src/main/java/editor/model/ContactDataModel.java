/*
 * Holds the editable data of one contact and writes it back through the contacts provider. The
 * constructor gives each editable mimetype an empty MimeModel. loadContactData then fills those
 * models from the raw contact's data rows, or from insert extras, and keeps a copy of every loaded
 * row as its original. The editor changes the models' rows in place. commitToDatabase compares
 * each current row with its original and builds a single batch of inserts, updates and deletes,
 * which it sends in one applyBatch call.
 */
package editor.model;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Intents.Insert;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import core.util.Log;

import editor.model.mimetypes.EmailModel;
import editor.model.mimetypes.MimeModel;
import editor.model.mimetypes.NicknameModel;
import editor.model.mimetypes.NoteModel;
import editor.model.mimetypes.OrganizationModel;
import editor.model.mimetypes.PhoneModel;
import editor.model.mimetypes.PhotoModel;
import editor.model.mimetypes.StructuredNameModel;
import editor.model.mimetypes.StructuredPostalModel;
import editor.model.mimetypes.WebsiteModel;
import editor.utils.Constants;

import sync.constants.CustomConstantValues;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The data of one raw contact of this app's account, one MimeModel per editable mimetype. A raw
 * contact id of -1 stands for a new contact, which may be prefilled from the extras of an insert
 * intent (ContactsContract.Intents.Insert).
 */
public class ContactDataModel {

    private static final String TAG = ContactDataModel.class.getSimpleName();

    private Context mContext;
    /**
     * A value below 0 marks a contact that is not yet in the provider; commitToDatabase then
     * inserts the raw contact first, and every data row refers back to it.
     */
    private long mRawContactId;
    /**
     * These are the insert intent extras, which are only read when the raw contact id is below 0;
     * this may be null.
     */
    private Bundle mExtras;

    // Keyed by mimetype, in display order
    private LinkedHashMap<String, MimeModel> mModels = new LinkedHashMap<String, MimeModel>();

    public ContactDataModel(Context context, long rawContactId, Bundle extras) {
        mContext = context;
        mRawContactId = rawContactId;
        mExtras = extras;

        // The insertion order here is the order in which the editor lists the sections and the
        // order in which commitToDatabase emits their operations. A mimetype missing from this map
        // is skipped when loading rows and extras.
        mModels.put(Photo.CONTENT_ITEM_TYPE, new PhotoModel());
        mModels.put(StructuredName.CONTENT_ITEM_TYPE, new StructuredNameModel());
        mModels.put(Phone.CONTENT_ITEM_TYPE, new PhoneModel());
        mModels.put(Email.CONTENT_ITEM_TYPE, new EmailModel());
        mModels.put(StructuredPostal.CONTENT_ITEM_TYPE, new StructuredPostalModel());
        mModels.put(Organization.CONTENT_ITEM_TYPE, new OrganizationModel());
        mModels.put(Website.CONTENT_ITEM_TYPE, new WebsiteModel());
        mModels.put(Note.CONTENT_ITEM_TYPE, new NoteModel());
        mModels.put(Nickname.CONTENT_ITEM_TYPE, new NicknameModel());
    }

    /**
     * Loads the raw contact's data rows, or for a new contact the insert extras. The name model
     * always ends up with one row, since the name section has no add button.
     */
    public void loadContactData() {
        // The test is below 0 rather than equal to -1, so any negative id is treated as a new
        // contact.
        if (mRawContactId < 0) {
            if (mExtras != null) {
                loadExtras();
            }
        } else {
            loadRows();
        }

        // This runs after loading, so a name row from the provider or from the NAME extra is kept;
        // only a contact without a name row gets a blank one.
        MimeModel name = mModels.get(StructuredName.CONTENT_ITEM_TYPE);
        if (name.getNbrRows() == 0) {
            name.createNewEntry();
        }
    }

    /**
     * The keys come from the LinkedHashMap, so the order is the one set in the constructor, and
     * the view is backed by the map.
     */
    public Iterable<String> getAvailableMimeTypesInDisplayOrder() {
        return mModels.keySet();
    }

    /**
     * Returns null for a mimetype that was not set up in the constructor.
     */
    public MimeModel getModelForMimeType(String mimetype) {
        return mModels.get(mimetype);
    }

    /**
     * Writes the edits in one batch: for a new contact its raw contact and data rows, otherwise
     * inserts of new rows, updates of changed rows and deletes of removed or emptied rows.
     * Returns false, writing nothing, when the contact has neither a given nor a family name, and
     * also when the batch fails.
     */
    public boolean commitToDatabase() {
        // The cast relies on the constructor having stored a StructuredNameModel under this key.
        if (((StructuredNameModel) mModels.get(StructuredName.CONTENT_ITEM_TYPE)).emptyName()) {
            return false;
        }

        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        boolean newContact = mRawContactId < 0;
        // The raw contact insert must be operation 0, because the back reference below reads its
        // new id from that index.
        if (newContact) {
            ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                    .withValue(RawContacts.ACCOUNT_TYPE, Constants.ACCOUNT_TYPE)
                    .withValue(RawContacts.ACCOUNT_NAME, CustomConstantValues.CUSTOM_ACCOUNT_NAME)
                    .build());
        }

        for (Map.Entry<String, MimeModel> entry : mModels.entrySet()) {
            MimeModel model = entry.getValue();
            // Collects the ids of original rows that are still present and not empty; every
            // original whose id is not in this set is deleted after the row loop.
            HashSet<Long> kept = new HashSet<Long>();

            for (ContentValues row : model.getRows()) {
                // An empty row is skipped before its id reaches kept, which turns a cleared field
                // into a delete. For example, a phone row with _ID 12 whose number was erased gets
                // no update and is not kept, so the originals loop deletes row 12.
                if (model.isEmpty(row)) {
                    continue;
                }
                Long id = row.getAsLong(Data._ID);
                // A row without an _ID was added in the editor, and a row whose _ID matches no
                // original is inserted as new as well.
                ContentValues original = id == null ? null : findRow(model, id);
                if (original == null) {
                    ContentProviderOperation.Builder insert = ContentProviderOperation
                            .newInsert(Data.CONTENT_URI)
                            .withValue(Data.MIMETYPE, entry.getKey())
                            .withValues(fieldValues(model, row));
                    if (newContact) {
                        // Back reference 0 fills RAW_CONTACT_ID with the id produced by the first
                        // operation of this batch, which is the raw contact insert.
                        insert.withValueBackReference(Data.RAW_CONTACT_ID, 0);
                    } else {
                        insert.withValue(Data.RAW_CONTACT_ID, mRawContactId);
                    }
                    ops.add(insert.build());
                } else {
                    kept.add(id);
                    // An unchanged row adds no operation, so an existing contact saved without
                    // edits yields zero operations.
                    if (changed(model, row, original)) {
                        ops.add(ContentProviderOperation
                                .newUpdate(ContentUris.withAppendedId(Data.CONTENT_URI, id))
                                .withValues(fieldValues(model, row))
                                .build());
                    }
                }
            }

            // Each original whose id was not collected in kept gets a delete. This covers rows
            // removed with deleteRowAt or clearModel, as well as rows left empty.
            for (ContentValues original : model.getOriginalRows()) {
                Long id = original.getAsLong(Data._ID);
                if (!kept.contains(id)) {
                    ops.add(ContentProviderOperation
                            .newDelete(ContentUris.withAppendedId(Data.CONTENT_URI, id))
                            .build());
                }
            }
        }

        // Log here is core.util.Log, whose static methods are those of sync.service.log.Log.
        Log.debug(TAG, "Committing " + ops.size() + " operations for raw contact " + mRawContactId);
        try {
            // All operations go in one call under the contacts authority; on either exception the
            // error is logged and the method falls through to return false.
            mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            return true;
        } catch (RemoteException e) {
            Log.error(TAG, "Unable to save contact", e);
        } catch (OperationApplicationException e) {
            Log.error(TAG, "Unable to save contact", e);
        }
        return false;
    }

    private void loadRows() {
        // Selects every column of every data row of this raw contact (null projection), with the
        // id bound as a selection argument.
        Cursor c = mContext.getContentResolver().query(Data.CONTENT_URI, null,
                Data.RAW_CONTACT_ID + "=?", new String[] { String.valueOf(mRawContactId) }, null);
        // With a null cursor the models stay empty, and loadContactData still adds a blank name
        // row.
        if (c == null) {
            Log.warn(TAG, "No data found for raw contact " + mRawContactId);
            return;
        }
        try {
            while (c.moveToNext()) {
                String mimetype = c.getString(c.getColumnIndexOrThrow(Data.MIMETYPE));
                // Rows of other mimetypes are skipped and never join the originals, so
                // commitToDatabase never deletes them.
                MimeModel model = mModels.get(mimetype);
                if (model == null) {
                    continue;
                }
                ContentValues row = new ContentValues();
                // _ID and MIMETYPE are stored alongside the model's fields. _ID lets
                // commitToDatabase match the row to its original, and fieldValues drops both keys
                // again when writing.
                row.put(Data._ID, c.getLong(c.getColumnIndexOrThrow(Data._ID)));
                row.put(Data.MIMETYPE, mimetype);
                for (String field : model.getSupportedFields()) {
                    // A column the cursor lacks is stored as null, the same as a NULL value, so
                    // every supported field key is present in a loaded row.
                    int index = c.getColumnIndex(field);
                    if (index < 0 || c.isNull(index)) {
                        row.putNull(field);
                    } else if (c.getType(index) == Cursor.FIELD_TYPE_BLOB) {
                        row.put(field, c.getBlob(index));
                    } else {
                        row.put(field, c.getString(index));
                    }
                }
                // The editor changes rows in place, so the original is a copy
                model.addOriginalRowValues(new ContentValues(row));
                model.addRowValues(row);
            }
        } finally {
            c.close();
        }
    }

    private void loadExtras() {
        // Each call adds at most one row. The name extra fills only GIVEN_NAME, and each of the
        // three phone and three email extras makes a separate row with its own type extra.
        loadExtras(StructuredName.CONTENT_ITEM_TYPE, null, Insert.NAME, StructuredName.GIVEN_NAME);
        loadExtras(Phone.CONTENT_ITEM_TYPE, Insert.PHONE_TYPE, Insert.PHONE, Phone.NUMBER);
        loadExtras(Phone.CONTENT_ITEM_TYPE, Insert.SECONDARY_PHONE_TYPE, Insert.SECONDARY_PHONE, Phone.NUMBER);
        loadExtras(Phone.CONTENT_ITEM_TYPE, Insert.TERTIARY_PHONE_TYPE, Insert.TERTIARY_PHONE, Phone.NUMBER);
        loadExtras(Email.CONTENT_ITEM_TYPE, Insert.EMAIL_TYPE, Insert.EMAIL, Email.DATA);
        loadExtras(Email.CONTENT_ITEM_TYPE, Insert.SECONDARY_EMAIL_TYPE, Insert.SECONDARY_EMAIL, Email.DATA);
        loadExtras(Email.CONTENT_ITEM_TYPE, Insert.TERTIARY_EMAIL_TYPE, Insert.TERTIARY_EMAIL, Email.DATA);
        loadExtras(StructuredPostal.CONTENT_ITEM_TYPE, Insert.POSTAL_TYPE, Insert.POSTAL, StructuredPostal.STREET);
        // Company and job title are two pairs in one call, so both land in a single organization
        // row; with no type extra, the row keeps the model's default type.
        loadExtras(Organization.CONTENT_ITEM_TYPE, null, Insert.COMPANY, Organization.COMPANY,
                Insert.JOB_TITLE, Organization.TITLE);
        loadExtras(Note.CONTENT_ITEM_TYPE, null, Insert.NOTES, Note.NOTE);

        // Rows given whole, each carrying its MIMETYPE
        ArrayList<ContentValues> data = mExtras.getParcelableArrayList(Insert.DATA);
        if (data != null) {
            for (ContentValues values : data) {
                MimeModel model = mModels.get(values.getAsString(Data.MIMETYPE));
                if (model != null) {
                    // The given values are laid over the model's defaults, keeping the row's
                    // MIMETYPE and any columns it carries.
                    model.createNewEntry(values);
                }
            }
        }
    }

    /**
     * Adds one row of the mimetype from the extras named in extrasAndFields (pairs of extra and
     * column), if any of them is set. The type extra holds a type number or a label.
     */
    private void loadExtras(String mimetype, String typeExtra, String... extrasAndFields) {
        ContentValues values = new ContentValues();
        // Walks the pairs two at a time: for the organization call, i=0 copies Insert.COMPANY into
        // Organization.COMPANY and i=2 copies Insert.JOB_TITLE into Organization.TITLE.
        for (int i = 0; i < extrasAndFields.length; i += 2) {
            CharSequence value = mExtras.getCharSequence(extrasAndFields[i]);
            // Missing or empty extras are skipped, so a row holds only values that were actually
            // given.
            if (!TextUtils.isEmpty(value)) {
                values.put(extrasAndFields[i + 1], value.toString());
            }
        }
        // If no value was given, no row is added, even when the type extra is set.
        if (values.size() == 0) {
            return;
        }

        MimeModel model = mModels.get(mimetype);
        Object type = typeExtra == null ? null : mExtras.get(typeExtra);
        // An Integer is stored as given, without checking it against the model's list of types.
        if (type instanceof Integer) {
            values.put(model.getTypeKey(), (Integer) type);
        } else if (type != null) {
            // A label is mapped by the model. For example, PHONE_TYPE "Work" becomes PhoneModel's
            // TYPE_WORK, while an unmatched label such as "Car" becomes TYPE_OTHER.
            values.put(model.getTypeKey(), model.getTypeForLabel(type.toString()));
        }
        model.createNewEntry(values);
    }

    /**
     * A linear search of the originals by _ID; the null check comes first because unboxing a null
     * id for the comparison would throw.
     */
    private static ContentValues findRow(MimeModel model, long id) {
        for (ContentValues original : model.getOriginalRows()) {
            Long originalId = original.getAsLong(Data._ID);
            if (originalId != null && originalId == id) {
                return original;
            }
        }
        return null;
    }

    /**
     * The model's columns of the row; the editor may have added other keys.
     */
    private static ContentValues fieldValues(MimeModel model, ContentValues row) {
        // Copies only the model's supported fields, and turns every non-blob value into a string,
        // so an Integer TYPE is written as its decimal text.
        ContentValues values = new ContentValues();
        for (String field : model.getSupportedFields()) {
            // A supported field absent from the row is left out, so an update leaves that column
            // as it is stored.
            if (row.containsKey(field)) {
                Object value = row.get(field);
                if (value == null) {
                    values.putNull(field);
                } else if (value instanceof byte[]) {
                    values.put(field, (byte[]) value);
                } else {
                    values.put(field, value.toString());
                }
            }
        }
        return values;
    }

    /**
     * Compares the model's columns as text, a missing value counting as empty, since the editor
     * stores numbers and strings alike.
     */
    private static boolean changed(MimeModel model, ContentValues row, ContentValues original) {
        // Returns true at the first field that differs. For example, the Integer TYPE set by
        // createNewEntry and the string read by loadRows for the same number compare equal, and a
        // null note equals an empty one.
        for (String field : model.getSupportedFields()) {
            Object value = row.get(field);
            Object originalValue = original.get(field);
            String text = value == null ? "" : value.toString();
            String originalText = originalValue == null ? "" : originalValue.toString();
            if (!text.equals(originalText)) {
                return true;
            }
        }
        return false;
    }
}
