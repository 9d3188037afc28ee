/*
 * Builds the website editor: one row editor per model row, each with a single URI-type field that
 * shows the row's URL and writes every edit back into that row of the model. Rows get no more
 * button, and the add button stays visible only while fewer than five rows are shown.
 */
package editor.view.mimetypes;

import android.content.Context;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.text.Editable;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import editor.model.mimetypes.MimeModel;
import editor.view.TextWatcherAdapter;

import si.meldalio.rokovnik.R;

public class WebsiteSection extends MimeSection {
    public WebsiteSection(Context context, MimeModel model) {
        super(context, model);
    }

    @Override
    public void build() {
        mRowEditors.removeAllViews();
        mSectionTitle.setText(R.string.editor_mime_title_website);

        for (int i = 0; i < mModel.getNbrRows(); i++) {
            buildRow(i);
        }

        // For example, 4 website rows keep the add button visible, while 5 hide it.
        setAddButtonVisible(mRowEditors.getChildCount() < 5);
    }

    private void buildRow(final int rowIndex) {
        ContactDataItemEditor ace = (ContactDataItemEditor) mLayoutInflater.inflate(
                R.layout.editor_item_generic_editor, mRowEditors, false);
        ace.setTag(rowIndex);
        ace.addContactDataItemEditorListener(this);
        ace.setMoreButtonVisible(false);

        EditText website = (EditText) mLayoutInflater.inflate(
                R.layout.editor_item_editor_field, ace.getFields(), false);
        website.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_URI);
        // Set before the watcher is added, so loading the stored URL does not write it back into
        // the row.
        website.setText(mModel.getRowAt(rowIndex).getAsString(Website.URL));
        website.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable s) {
                mModel.getRowAt(rowIndex).put(Website.URL, s.toString());
            }
        });
        ace.getFields().addView(website);

        mRowEditors.addView(ace);
    }
}
