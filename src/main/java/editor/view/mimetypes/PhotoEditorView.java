/*
 * Shows a contact photo from a PhotoModel and writes a newly picked bitmap back into it.
 * buildFromPhotoModel must run first: it stores the model that setPhotoBitmap and writeToModel
 * later use, and it either decodes the first row's photo bytes or falls back to resetDefault.
 * setPhotoBitmap encodes the bitmap as PNG, replaces the model's rows with one photo entry and
 * shows the image, while a null bitmap writes an entry with no photo bytes. A click only forwards
 * a request to the registered EditorListener, and mHasSetPhoto records whether a real photo is on
 * screen.
 */
package editor.view.mimetypes;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import core.util.Log;

import editor.model.PhotoEditor;
import editor.model.mimetypes.PhotoModel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import si.meldalio.rokovnik.R;

/**
 * A simple editor for photos.
 */
public class PhotoEditorView extends ImageView implements PhotoEditor,
        View.OnClickListener {
    private static final String TAG = "PhotoEditorView";

    private EditorListener mListener;
    private PhotoModel mModel;

    /**
     * True only while a decoded or newly set bitmap is displayed; resetDefault sets it back to
     * false.
     */
    private boolean mHasSetPhoto = false;

    public PhotoEditorView(Context context) {
        super(context);
    }

    public PhotoEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // onFinishInflate runs only when the view is inflated from XML, so an instance built with
        // the Context-only constructor gets no click listener here.
        setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (mListener != null) {
            // Without a listener the click does nothing.
            mListener.onRequest(1);
        }
    }

    public void buildFromPhotoModel(PhotoModel model) {
        mModel = model;

        Vector<ContentValues> rows = mModel.getRows();
        // Only the first row is read; any further rows are ignored.
        if (rows.size() > 0) {
            byte[] photo = rows.get(0).getAsByteArray(CommonDataKinds.Photo.PHOTO);
            if (photo != null) {
                // decodeByteArray returns null for bytes it cannot decode, which sends control to
                // the else branch below.
                Bitmap bitmap = BitmapFactory.decodeByteArray(photo, 0, photo.length);
                if (bitmap != null) {
                    setScaleType(ScaleType.CENTER_CROP);
                    setImageBitmap(bitmap);
                    setEnabled(true);
                    mHasSetPhoto = true;
                } else {
                    // Bad data in provider, but not much we can do
                    resetDefault();
                }
            } else {
                // No photo entry, so kick into default mode
                resetDefault();
            }
        } else {
            // No rows, so leave default in place
            resetDefault();
        }
    }

    public boolean hasSetPhoto() {
        return mHasSetPhoto;
    }

    public void setPhotoBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            // remove the entry
            writeToModel(null);
            resetDefault();
            return;
        }

        // Save the new photo
        int size = bitmap.getWidth() * bitmap.getHeight() * 4;
        ByteArrayOutputStream baos = new ByteArrayOutputStream(size);
        try {
            // writeToModel runs only after flush and close succeed, so if either throws, the model
            // and the displayed image stay as they were.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            baos.flush();
            baos.close();
            byte[] bitmapArray = baos.toByteArray();
            writeToModel(bitmapArray);

            // Update UI
            setImageBitmap(bitmap);
            setEnabled(true);
            mHasSetPhoto = true;
        } catch (IOException e) {
            Log.warn(TAG, ("Unable to serialize photo: " + e.toString()));
        }
    }

    private void writeToModel(byte[] photoBytes) {
        // The model is cleared first so its earlier rows are dropped before the single new entry
        // is created.
        mModel.clearModel();

        ContentValues values = new ContentValues();
        values.put(StructuredName.MIMETYPE, CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
        values.put(CommonDataKinds.Photo.PHOTO, photoBytes);
        // For a null photo the primary flags are left out, so the removal entry carries only the
        // mime type and a null photo.
        if (photoBytes != null) {
            values.put(CommonDataKinds.Photo.IS_PRIMARY, 1);
            values.put(CommonDataKinds.Photo.IS_SUPER_PRIMARY, 1);
        }
        mModel.createNewEntry(values);
    }

    /**
     * Reset {@link ImageView} to default photo state.
     */
    protected void resetDefault() {
        setScaleType(ScaleType.CENTER);
        setImageResource(R.drawable.editor_google_btn_contact_picture);
        setImageResource(R.drawable.editor_google_ic_menu_add_picture);
        mHasSetPhoto = false;
    }

    @Override
    public void setEditorListener(EditorListener listener) {
        mListener = listener;
    }
}
