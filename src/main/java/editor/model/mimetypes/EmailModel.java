/*
 * Holds a contact's email rows for the editor: each row carries the address in Email.DATA and a
 * type number, and the class maps type labels to and from those numbers.
 */
package editor.model.mimetypes;

import android.content.ContentValues;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Data;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class EmailModel extends MimeModel {

    /**
     * Labels in the order the label dialog lists them; any other type number is shown as, and
     * read back as, "Other".
     */
    private static final LinkedHashMap<Integer, String> TYPES =
        new LinkedHashMap<Integer, String>();
    static {
        TYPES.put(Email.TYPE_HOME, "Home");
        TYPES.put(Email.TYPE_WORK, "Work");
        TYPES.put(Email.TYPE_MOBILE, "Mobile");
        TYPES.put(Email.TYPE_OTHER, "Other");
    }

    /**
     * These are the only columns that loadRows reads and that commit writes and compares for email
     * rows.
     */
    private static String[] FIELDS = {
        Email.TYPE, Email.DATA
    };

    public String[] getSupportedFields() {
        return FIELDS;
    }

    public String getTypeKey() {
        return Email.TYPE;
    }

    @Override
    public boolean isEmpty(ContentValues row) {
        // A row is empty when its address is missing or only whitespace, whatever its type.
        return isEmpty(row, Email.DATA);
    }

    @Override
    public void createNewEntry(ContentValues initialValues) {
        // A new row starts blank with the type TYPE_HOME; initialValues replace these defaults.
        ContentValues cv = new ContentValues();
        cv.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
        cv.put(Email.DATA, "");
        cv.put(Email.TYPE, Email.TYPE_HOME);
        cv.putAll(initialValues);
        addRowValues(cv);
        fireModelChanged();
    }

    @Override
    public String getLabelForType(int type) {
        String label = TYPES.get(type);
        if (label == null)
            return TYPES.get(Email.TYPE_OTHER);
        else
            return label;
    }

    @Override
    public int getTypeForLabel(String label) {
        // Matching is exact and case-sensitive: "Work" gives TYPE_WORK, while "work" or a custom
        // label gives TYPE_OTHER.
        for (Map.Entry<Integer, String> entry : TYPES.entrySet())
            if (entry.getValue().equals(label))
                return entry.getKey();

        return Email.TYPE_OTHER;
    }

    @Override
    public List<String> getTypeLabels() {
        // Returns a fresh Vector in TYPES order on each call, so a caller can change the list
        // without touching TYPES.
        return new Vector<String>(TYPES.values());
    }

}
