/*
 * Holds a contact's phone rows, each a number with a type number, and maps seven labels to and
 * from those type numbers, both for the label list and for label type extras of an insert intent.
 */
package editor.model.mimetypes;

import android.content.ContentValues;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class PhoneModel extends MimeModel {

    /**
     * Labels in the order the label dialog lists them; any other type number is shown as, and
     * read back as, "Other".
     */
    private static final LinkedHashMap<Integer, String> TYPES =
        new LinkedHashMap<Integer, String>();
    static {
        // Mobile comes first in the list, matching the TYPE_MOBILE default that createNewEntry
        // gives new rows.
        TYPES.put(Phone.TYPE_MOBILE, "Mobile");
        TYPES.put(Phone.TYPE_HOME, "Home");
        TYPES.put(Phone.TYPE_WORK, "Work");
        TYPES.put(Phone.TYPE_FAX_WORK, "Work fax");
        TYPES.put(Phone.TYPE_FAX_HOME, "Home fax");
        TYPES.put(Phone.TYPE_PAGER, "Pager");
        TYPES.put(Phone.TYPE_OTHER, "Other");
    }

    /**
     * These are the columns that loadRows reads and that commit writes and compares for phone
     * rows.
     */
    private static String[] FIELDS = {
        Phone.TYPE, Phone.NUMBER
    };

    public String[] getSupportedFields() {
        return FIELDS;
    }

    public String getTypeKey() {
        return Phone.TYPE;
    }

    @Override
    public boolean isEmpty(ContentValues row) {
        // Only the number decides emptiness, so a row with a type but a blank or space-only number
        // is dropped on commit.
        return isEmpty(row, Phone.NUMBER);
    }

    @Override
    public void createNewEntry(ContentValues initialValues) {
        // A new row starts blank with the type TYPE_MOBILE; initialValues replace these defaults.
        ContentValues cv = new ContentValues();
        cv.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        cv.put(Phone.NUMBER, "");
        cv.put(Phone.TYPE, Phone.TYPE_MOBILE);
        cv.putAll(initialValues);
        addRowValues(cv);
        fireModelChanged();
    }

    @Override
    public String getLabelForType(int type) {
        // A type missing from TYPES, such as TYPE_MAIN, is shown with the Other label.
        String label = TYPES.get(type);
        if (label == null)
            return TYPES.get(Phone.TYPE_OTHER);
        else
            return label;
    }

    @Override
    public int getTypeForLabel(String label) {
        // "Work fax" gives TYPE_FAX_WORK, while "Fax", or a PHONE_TYPE label matching none of the
        // seven, gives TYPE_OTHER.
        for (Map.Entry<Integer, String> entry : TYPES.entrySet())
            if (entry.getValue().equals(label))
                return entry.getKey();

        return Phone.TYPE_OTHER;
    }

    @Override
    public List<String> getTypeLabels() {
        // Returns a fresh copy in TYPES order, so a caller cannot change TYPES through it.
        return new Vector<String>(TYPES.values());
    }

}
