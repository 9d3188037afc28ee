/*
 * Builds the editor for a contact's structured name: one row editor per model row, each holding
 * five text fields for prefix, given name, middle name, family name and suffix in that order. The
 * section title, top spacer and add button are hidden, so no further name rows can be added from
 * this section. Each field starts with the row's current value and then writes every edit straight
 * back into that row of the model through a text watcher. Fields tagged "_optional" (prefix,
 * middle name and suffix) start hidden, leaving only given and family name visible at first.
 */
package editor.view.mimetypes;

import android.content.Context;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.text.Editable;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import editor.model.mimetypes.MimeModel;
import editor.view.TextWatcherAdapter;

import si.meldalio.rokovnik.R;

public class StructuredNameSection extends MimeSection {

    public StructuredNameSection(Context context, MimeModel model) {
        super(context, model);
    }

    @Override
    public void build() {
        // Old row editors are removed first so that calling build again does not duplicate rows.
        mRowEditors.removeAllViews();
        mTopSpacer.setVisibility(View.INVISIBLE);
        mSectionTitle.setVisibility(View.GONE);
        mAddButton.setVisibility(View.GONE);

        for (int i = 0; i < mModel.getNbrRows(); i++) {
            buildRow(i);
        }

        setAddButtonVisible(false);
    }

    private void buildRow(final int rowIndex) {
        ContactDataItemEditor ace = (ContactDataItemEditor) mLayoutInflater.inflate(
                R.layout.editor_item_generic_editor, mRowEditors, false);
        // The tag holds the model row index this editor was built for, and the section registers
        // itself as the editor's listener.
        ace.setTag(rowIndex);
        ace.addContactDataItemEditorListener(this);
        ace.setMoreButtonVisible(true);
        ace.setDeletable(false);

        EditText prefix = (EditText) mLayoutInflater.inflate(
                R.layout.editor_item_editor_field, ace.getFields(), false);
        // The "_optional" tag marks fields that start hidden; middle name and suffix carry the
        // same marker.
        prefix.setTag("_optional");
        // Text is set before the watcher is attached, so filling in the stored value does not
        // write it back; a missing value shows as empty text instead of being saved as an empty
        // string.
        prefix.setText(mModel.getRowAt(rowIndex).getAsString(StructuredName.PREFIX));
        prefix.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_CAP_SENTENCES);
        prefix.setHint(R.string.editor_hint_prefix);
        prefix.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable s) {
                // rowIndex is captured when the row is built and looked up on every edit, so the
                // watcher writes to whatever row sits at that position in the model when the user
                // types.
                mModel.getRowAt(rowIndex).put(StructuredName.PREFIX, s.toString());
            }
        });
        // Hidden from the start, but the field is still populated and added, so its stored value
        // stays in the row untouched.
        prefix.setVisibility(View.GONE);
        ace.getFields().addView(prefix);

        EditText fname = (EditText) mLayoutInflater.inflate(
                R.layout.editor_item_editor_field, ace.getFields(), false);
        fname.setText(mModel.getRowAt(rowIndex).getAsString(StructuredName.GIVEN_NAME));
        fname.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_CAP_SENTENCES);
        fname.setHint(R.string.editor_hint_first_name);
        fname.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable s) {
                mModel.getRowAt(rowIndex).put(StructuredName.GIVEN_NAME, s.toString());
            }
        });
        ace.getFields().addView(fname);

        EditText mname = (EditText) mLayoutInflater.inflate(
                R.layout.editor_item_editor_field, ace.getFields(), false);
        mname.setTag("_optional");
        mname.setText(mModel.getRowAt(rowIndex).getAsString(StructuredName.MIDDLE_NAME));
        mname.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_CAP_SENTENCES);
        mname.setHint(R.string.editor_hint_middle_name);
        mname.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable s) {
                mModel.getRowAt(rowIndex).put(StructuredName.MIDDLE_NAME, s.toString());
            }
        });
        mname.setVisibility(View.GONE);
        ace.getFields().addView(mname);

        EditText lname = (EditText) mLayoutInflater.inflate(
                R.layout.editor_item_editor_field, ace.getFields(), false);
        lname.setText(mModel.getRowAt(rowIndex).getAsString(StructuredName.FAMILY_NAME));
        lname.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_CAP_SENTENCES);
        lname.setHint(R.string.editor_hint_last_name);
        lname.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable s) {
                mModel.getRowAt(rowIndex).put(StructuredName.FAMILY_NAME, s.toString());
            }
        });
        ace.getFields().addView(lname);

        EditText suffix = (EditText) mLayoutInflater.inflate(
                R.layout.editor_item_editor_field, ace.getFields(), false);
        suffix.setTag("_optional");
        suffix.setText(mModel.getRowAt(rowIndex).getAsString(StructuredName.SUFFIX));
        suffix.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_CAP_SENTENCES);
        suffix.setHint(R.string.editor_hint_suffix);
        suffix.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable s) {
                mModel.getRowAt(rowIndex).put(StructuredName.SUFFIX, s.toString());
            }
        });
        suffix.setVisibility(View.GONE);
        ace.getFields().addView(suffix);

        // The row editor was inflated without attaching to mRowEditors, so it is added here once
        // all five fields are in place.
        mRowEditors.addView(ace);
    }
}
