package editor.model.mimetypes;

import android.content.ContentValues;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;

/**
 * The contact's photo: the PhotoEditorView keeps at most one row, whose PHOTO holds the image
 * bytes, or null once the photo is removed.
 */
public class PhotoModel extends MimeModel {

    private static String[] FIELDS = {
        Photo.PHOTO, Photo.IS_PRIMARY, Photo.IS_SUPER_PRIMARY
    };

    public String[] getSupportedFields() {
        return FIELDS;
    }

    @Override
    public boolean isEmpty(ContentValues row) {
        return row.getAsByteArray(Photo.PHOTO) == null;
    }

    @Override
    public void createNewEntry(ContentValues initialValues) {
        ContentValues cv = new ContentValues();
        cv.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
        cv.putAll(initialValues);
        addRowValues(cv);
        fireModelChanged();
    }

}
