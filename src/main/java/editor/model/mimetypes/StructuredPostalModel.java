/*
 * Describes the postal-address data kind: its supported columns, a three-entry mapping between
 * StructuredPostal type codes and the labels Home, Work and Other, and how blank address rows are
 * created. New rows go through the addRowValues inherited from MimeModel, and each creation fires
 * a model change. An unknown type code maps to the "Other" label, and an unknown label maps to
 * TYPE_OTHER, so the two lookups fall back to the same entry.
 */
package editor.model.mimetypes;

import android.content.ContentValues;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class StructuredPostalModel extends MimeModel {

    /**
     * This is a HashMap, so the order of getTypeLabels and of the label scan in getTypeForLabel
     * follows hash iteration, not insertion order.
     */
    private static final HashMap<Integer, String> TYPES =
        new HashMap<Integer, String>();
    static {
        TYPES.put(StructuredPostal.TYPE_HOME, "Home");
        TYPES.put(StructuredPostal.TYPE_OTHER, "Other");
        TYPES.put(StructuredPostal.TYPE_WORK, "Work");
    }

    private static String[] FIELDS = {
        StructuredPostal.TYPE, StructuredPostal.STREET,
        StructuredPostal.POBOX, StructuredPostal.NEIGHBORHOOD,
        StructuredPostal.CITY, StructuredPostal.REGION,
        StructuredPostal.POSTCODE, StructuredPostal.COUNTRY
    };

    public String[] getSupportedFields() {
        return FIELDS;
    }

    public String getModelName() {
        return StructuredPostalModel.class.getSimpleName();
    }
    
    public String getTypeKey() {
        return StructuredPostal.TYPE;
    }

    @Override
    public boolean isEmpty(ContentValues row) {
        // A row is empty only when street, city and postcode are all empty; region, country, PO
        // box and neighborhood are not checked.
        return isEmpty(row, StructuredPostal.STREET) &&
            isEmpty(row, StructuredPostal.CITY) &&
            isEmpty(row, StructuredPostal.POSTCODE);
    }

    @Override
    public void createNewEntry() {
        // A new row starts with an empty street, city and postcode and type TYPE_OTHER, so it
        // shows as empty and labelled "Other".
        ContentValues cv = new ContentValues();
        cv.put(Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
        cv.put(StructuredPostal.STREET, "");
        cv.put(StructuredPostal.CITY, "");
        cv.put(StructuredPostal.POSTCODE, "");
        cv.put(StructuredPostal.TYPE, StructuredPostal.TYPE_OTHER);
        addRowValues(cv);
        fireModelChanged();
    }

    @Override
    public void createNewEntry(ContentValues initialValues) {
        ContentValues cv = new ContentValues();
        cv.put(Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
        cv.put(StructuredPostal.STREET, "");
        cv.put(StructuredPostal.CITY, "");
        cv.put(StructuredPostal.POSTCODE, "");
        cv.put(StructuredPostal.TYPE, StructuredPostal.TYPE_OTHER);
        // initialValues are copied after the defaults, so they override them; for example, a TYPE
        // of TYPE_HOME makes the new row a Home address.
        cv.putAll(initialValues);
        addRowValues(cv);
        fireModelChanged();
    }

    @Override
    public String getLabelForType(int type) {
        String label = TYPES.get(type);
        // A type code with no entry, such as a custom type, is shown as "Other" rather than null.
        if (label == null)
            return TYPES.get(StructuredPostal.TYPE_OTHER);
        else
            return label;
    }

    @Override
    public int getTypeForLabel(String label) {
        // This is a linear scan using case-sensitive equals. "home" matches nothing and a null
        // label matches nothing, so both give TYPE_OTHER.
        for (Map.Entry<Integer, String> entry : TYPES.entrySet())
            if (entry.getValue().equals(label))
                return entry.getKey();

        return StructuredPostal.TYPE_OTHER;
    }

    @Override
    public List<String> getTypeLabels() {
        // The labels are copied into a new Vector, so callers can change the list without touching
        // TYPES.
        return new Vector<String>(TYPES.values());
    }

}
