/*
 * Holds a contact's note rows, each with the single editable column Note.NOTE, which starts empty
 * in new rows.
 */
package editor.model.mimetypes;

import android.content.ContentValues;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.Data;

public class NoteModel extends MimeModel {

    private static String[] FIELDS = {
        Note.NOTE
    };

    public String[] getSupportedFields() {
        return FIELDS;
    }

    @Override
    public boolean isEmpty(ContentValues row) {
        // A note of only whitespace is empty, so commit skips it or deletes its stored row.
        return isEmpty(row, Note.NOTE);
    }

    @Override
    public void createNewEntry(ContentValues initialValues) {
        ContentValues cv = new ContentValues();
        cv.put(Data.MIMETYPE, Note.CONTENT_ITEM_TYPE);
        cv.put(Note.NOTE, "");
        cv.putAll(initialValues);
        addRowValues(cv);
        fireModelChanged();
    }

}
