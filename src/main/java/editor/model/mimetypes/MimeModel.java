package editor.model.mimetypes;

import android.content.ContentValues;
import android.provider.ContactsContract.CommonDataKinds.BaseTypes;

import editor.model.AbstractModel;

import java.util.List;
import java.util.Vector;

/**
 * The data rows of one mimetype of a raw contact. rows are edited in place by the editor;
 * originalRows keep the rows as loaded, so that a commit can tell updates and deletes apart.
 */
public abstract class MimeModel extends AbstractModel {

    protected Vector<ContentValues> rows = new Vector<ContentValues>();
    protected Vector<ContentValues> originalRows = new Vector<ContentValues>();

    /**
     * The data columns this model reads and writes.
     */
    public abstract String[] getSupportedFields();

    public String getModelName() {
        return getClass().getSimpleName();
    }

    /**
     * Adds a row built from the given values over this mimetype's defaults.
     */
    public abstract void createNewEntry(ContentValues initialValues);

    /**
     * An empty row is not stored: it is left out of an insert and deleted on an update.
     */
    public abstract boolean isEmpty(ContentValues row);

    /**
     * Adds a row with this mimetype's defaults only (the section's add button).
     */
    public void createNewEntry() {
        createNewEntry(new ContentValues());
    }

    protected boolean isEmpty(ContentValues row, String key) {
        String value = row.getAsString(key);
        return value == null || value.trim().length() == 0;
    }

    public void addRowValues(ContentValues values) {
        rows.add(values);
    }

    public void addOriginalRowValues(ContentValues values) {
        originalRows.add(values);
    }

    public int getNbrRows() {
        return rows.size();
    }

    public ContentValues getRowAt(int index) {
        return rows.get(index);
    }

    public Vector<ContentValues> getRows() {
        return rows;
    }

    public Vector<ContentValues> getOriginalRows() {
        return originalRows;
    }

    public void deleteRowAt(int index) {
        rows.remove(index);
        fireModelChanged();
    }

    /**
     * Drops the current rows; the original rows stay, so their data rows are deleted on commit.
     */
    public void clearModel() {
        rows.clear();
    }

    /**
     * The column holding the row's type, or null for a mimetype without types.
     */
    public String getTypeKey() {
        return null;
    }

    /**
     * A row without a type is labelled as a custom type.
     */
    public String getLabelForType(Integer type) {
        return getLabelForType(type == null ? BaseTypes.TYPE_CUSTOM : type.intValue());
    }

    public String getLabelForType(int type) {
        return null;
    }

    public int getTypeForLabel(String label) {
        return BaseTypes.TYPE_CUSTOM;
    }

    public List<String> getTypeLabels() {
        return new Vector<String>();
    }
}
