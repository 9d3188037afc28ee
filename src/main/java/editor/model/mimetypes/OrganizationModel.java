/*
 * Holds a contact's organization rows, each with a company, a job title and a type that the labels
 * show as Work or Other.
 */
package editor.model.mimetypes;

import android.content.ContentValues;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.Data;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class OrganizationModel extends MimeModel {

    /**
     * Labels in the order the label dialog lists them; any other type number is shown as, and
     * read back as, "Other".
     */
    private static final LinkedHashMap<Integer, String> TYPES =
        new LinkedHashMap<Integer, String>();
    static {
        TYPES.put(Organization.TYPE_WORK, "Work");
        TYPES.put(Organization.TYPE_OTHER, "Other");
    }

    /**
     * Commit writes and compares these columns; the insert extras COMPANY and JOB_TITLE fill the
     * latter two.
     */
    private static String[] FIELDS = {
        Organization.TYPE, Organization.COMPANY, Organization.TITLE
    };

    public String[] getSupportedFields() {
        return FIELDS;
    }

    public String getTypeKey() {
        return Organization.TYPE;
    }

    @Override
    public boolean isEmpty(ContentValues row) {
        // A row is empty only when both company and title are blank, so a row with just a title is
        // still saved.
        return isEmpty(row, Organization.COMPANY) &&
            isEmpty(row, Organization.TITLE);
    }

    @Override
    public void createNewEntry(ContentValues initialValues) {
        // A new row starts blank with the type TYPE_WORK; initialValues replace these defaults.
        ContentValues cv = new ContentValues();
        cv.put(Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE);
        cv.put(Organization.COMPANY, "");
        cv.put(Organization.TITLE, "");
        cv.put(Organization.TYPE, Organization.TYPE_WORK);
        cv.putAll(initialValues);
        addRowValues(cv);
        fireModelChanged();
    }

    @Override
    public String getLabelForType(int type) {
        // Since there are only two labels, a stored type such as TYPE_CUSTOM is shown as Other.
        String label = TYPES.get(type);
        if (label == null)
            return TYPES.get(Organization.TYPE_OTHER);
        else
            return label;
    }

    @Override
    public int getTypeForLabel(String label) {
        // Matching is exact and case-sensitive: "Work" gives TYPE_WORK, and any other text,
        // including "work", gives TYPE_OTHER.
        for (Map.Entry<Integer, String> entry : TYPES.entrySet())
            if (entry.getValue().equals(label))
                return entry.getKey();

        return Organization.TYPE_OTHER;
    }

    @Override
    public List<String> getTypeLabels() {
        // Returns a new Vector in TYPES order on each call, so a caller's changes leave TYPES
        // intact.
        return new Vector<String>(TYPES.values());
    }

}
