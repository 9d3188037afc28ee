/*
 * Holds a contact's website rows, each with the single column Website.URL; the rows carry no type,
 * so the base class's type methods apply.
 */
package editor.model.mimetypes;

import android.content.ContentValues;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;

public class WebsiteModel extends MimeModel {

    private static String[] FIELDS = {
        Website.URL
    };

    public String[] getSupportedFields() {
        return FIELDS;
    }

    @Override
    public boolean isEmpty(ContentValues row) {
        // A blank URL makes the row empty, and commit then leaves it out.
        return isEmpty(row, Website.URL);
    }

    @Override
    public void createNewEntry(ContentValues initialValues) {
        ContentValues cv = new ContentValues();
        cv.put(Data.MIMETYPE, Website.CONTENT_ITEM_TYPE);
        cv.put(Website.URL, "");
        cv.putAll(initialValues);
        addRowValues(cv);
        fireModelChanged();
    }

}
