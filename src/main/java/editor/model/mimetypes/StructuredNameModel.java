/*
 * Keeps a contact's structured name as a single row of ContentValues, both in the current rows and
 * in the originalRows list inherited from MimeModel. New values for either list are merged into
 * that list's first row. Each merged value is stored as a string, and null becomes an empty
 * string, so repeated adds never create a second row. A row counts as empty only when both the
 * given name and the family name are empty.
 */
package editor.model.mimetypes;

import android.content.ContentValues;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;

import core.util.Log;

import java.util.Map;
import java.util.Vector;

public class StructuredNameModel extends MimeModel {

    private static String[] FIELDS = {
        StructuredName.PREFIX,
        StructuredName.GIVEN_NAME, StructuredName.MIDDLE_NAME,
        StructuredName.FAMILY_NAME,
        StructuredName.SUFFIX
    };

    @Override
    public String[] getSupportedFields() {
        return FIELDS;
    }

    @Override
    public String getModelName() {
        return StructuredNameModel.class.getSimpleName();
    }

    /*
     * This row is deemed empty if both given name and family name are empty
     */
    @Override
    public boolean isEmpty(ContentValues row) {
        return isEmpty(row, StructuredName.GIVEN_NAME) &&
            isEmpty(row, StructuredName.FAMILY_NAME);
    }

    @Override
    public void addRowValues(ContentValues values) {
        addRowValues(rows, values);
    }

    @Override
    public void addOriginalRowValues(ContentValues values) {
        addRowValues(originalRows, values);
    }

    @Override
    public void createNewEntry(ContentValues initialValues) {
        // The mime type is put before initialValues are copied, so a MIMETYPE key in initialValues
        // replaces it. When a name row already exists, the whole set is merged into that row as
        // strings rather than added as a new row.
        ContentValues cv = new ContentValues();
        cv.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        cv.putAll(initialValues);
        addRowValues(cv);
        fireModelChanged();
    }

    public boolean emptyName() {
        // At least one row must exist, because Vector.firstElement throws NoSuchElementException
        // on an empty vector.
        ContentValues firstRow = rows.firstElement();
        Log.debug(getModelName(), "First name: " + firstRow.getAsString("data2"));
        Log.debug(getModelName(), "Last name: " + firstRow.getAsString("data3"));
        return isEmpty(rows.firstElement());
    }

    // Only a single name row is kept; further values are merged into it as strings
    private void addRowValues(Vector<ContentValues> rows, ContentValues row) {
        // Take a first row holding given "A" and family "B". Merging {given "C", family null} into
        // it gives given "C" and family "". Keys missing from the new values keep their old
        // contents.
        if (!rows.isEmpty()) {
            ContentValues r = rows.firstElement();
            for (Map.Entry<String, Object> item : row.valueSet()) {
                String key = item.getKey();
                String value = item.getValue() == null ?
                    "" : String.valueOf(item.getValue());
                r.put(key, value);
            }
        } else {
            rows.add(row);
        }
    }
}
