/*
 * Holds a contact's nickname rows, each with Nickname.NAME as its only editable column; new rows
 * start with an empty name.
 */
package editor.model.mimetypes;

import android.content.ContentValues;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.Data;

public class NicknameModel extends MimeModel {

    private static String[] FIELDS = {
        Nickname.NAME
    };

    public String[] getSupportedFields() {
        return FIELDS;
    }

    @Override
    public boolean isEmpty(ContentValues row) {
        // A name of only whitespace counts as empty, so commit drops the row or deletes it.
        return isEmpty(row, Nickname.NAME);
    }

    @Override
    public void createNewEntry(ContentValues initialValues) {
        ContentValues cv = new ContentValues();
        cv.put(Data.MIMETYPE, Nickname.CONTENT_ITEM_TYPE);
        cv.put(Nickname.NAME, "");
        cv.putAll(initialValues);
        addRowValues(cv);
        fireModelChanged();
    }

}
