/*
 * Builds the postal address editor: one row editor per model row, each labelled from the row's
 * address type and holding street, PO box, neighborhood, city, region, postcode and country fields
 * in that order. Every field starts with the row's stored value and writes each later edit back
 * into that row of the model. PO box, neighborhood, region and country are tagged "_optional" and
 * start hidden, so a row first shows street, city and postcode. The add button stays visible only
 * while fewer than five address rows are shown.
 */
package editor.view.mimetypes;

import android.content.Context;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.text.Editable;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import editor.model.mimetypes.MimeModel;
import editor.view.TextWatcherAdapter;

import si.meldalio.rokovnik.R;

public class StructuredPostalSection extends MimeSection {
    public StructuredPostalSection(Context context, MimeModel model) {
        super(context, model);
    }

    @Override
    public void build() {
        // Cleared first so a repeated build shows each model row once.
        mRowEditors.removeAllViews();
        mSectionTitle.setText(R.string.editor_mime_title_postal);

        for (int i = 0; i < mModel.getNbrRows(); i++) {
            buildRow(i);
        }

        // Counts the row editors just built, one per model row: with 4 addresses the add button
        // shows, with 5 or more it is hidden.
        setAddButtonVisible(mRowEditors.getChildCount() < 5);
    }

    private void buildRow(final int rowIndex) {
        ContactDataItemEditor ace = (ContactDataItemEditor) mLayoutInflater.inflate(
                R.layout.editor_item_generic_editor, mRowEditors, false);
        // The tag holds the model row index this editor was built for, and the section registers
        // itself as the editor's listener next.
        ace.setTag(rowIndex);
        ace.addContactDataItemEditorListener(this);
        ace.setMoreButtonVisible(true);
        ace.getLabel().setVisibility(View.VISIBLE);
        // getAsInteger yields null when TYPE is absent or not a number; what label is shown then
        // is decided by the model's getLabelForType.
        ace.getLabel().setText(mModel.getLabelForType(mModel.getRowAt(rowIndex).
                getAsInteger(StructuredPostal.TYPE)));

        EditText street = (EditText) mLayoutInflater.inflate(
                R.layout.editor_item_editor_field, ace.getFields(), false);
        street.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_CAP_SENTENCES);
        street.setHint(R.string.editor_hint_postal_street);
        // Text is set before the watcher is added, so showing the stored value does not write it
        // back into the row.
        street.setText(mModel.getRowAt(rowIndex).getAsString(StructuredPostal.STREET));
        street.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable s) {
                // The captured rowIndex is looked up on every edit, so the watcher writes to
                // whatever row sits at that position in the model when the user types.
                mModel.getRowAt(rowIndex).put(StructuredPostal.STREET, s.toString());
            }
        });
        ace.getFields().addView(street);

        EditText pobox = (EditText) mLayoutInflater.inflate(
                R.layout.editor_item_editor_field, ace.getFields(), false);
        // Tagged "_optional" like neighborhood, region and country; these fields start hidden but
        // are still filled from the row.
        pobox.setTag("_optional");
        pobox.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_CAP_SENTENCES);
        pobox.setHint(R.string.editor_hint_postal_pobox);
        pobox.setText(mModel.getRowAt(rowIndex).getAsString(StructuredPostal.POBOX));
        pobox.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable s) {
                mModel.getRowAt(rowIndex).put(StructuredPostal.POBOX, s.toString());
            }
        });
        pobox.setVisibility(View.GONE);
        ace.getFields().addView(pobox);

        EditText neighborhood = (EditText) mLayoutInflater.inflate(
                R.layout.editor_item_editor_field, ace.getFields(), false);
        neighborhood.setTag("_optional");
        neighborhood.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_CAP_SENTENCES);
        neighborhood.setHint(R.string.editor_hint_postal_neighborhood);
        neighborhood.setText(mModel.getRowAt(rowIndex).getAsString(StructuredPostal.NEIGHBORHOOD));
        neighborhood.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable s) {
                mModel.getRowAt(rowIndex).put(StructuredPostal.NEIGHBORHOOD, s.toString());
            }
        });
        neighborhood.setVisibility(View.GONE);
        ace.getFields().addView(neighborhood);

        EditText city = (EditText) mLayoutInflater.inflate(
                R.layout.editor_item_editor_field, ace.getFields(), false);
        city.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_CAP_SENTENCES);
        city.setHint(R.string.editor_hint_postal_city);
        city.setText(mModel.getRowAt(rowIndex).getAsString(StructuredPostal.CITY));
        city.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable s) {
                mModel.getRowAt(rowIndex).put(StructuredPostal.CITY, s.toString());
            }
        });
        ace.getFields().addView(city);

        EditText region = (EditText) mLayoutInflater.inflate(
                R.layout.editor_item_editor_field, ace.getFields(), false);
        region.setTag("_optional");
        region.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_CAP_SENTENCES);
        region.setHint(R.string.editor_hint_postal_region);
        region.setText(mModel.getRowAt(rowIndex).getAsString(StructuredPostal.REGION));
        region.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable s) {
                mModel.getRowAt(rowIndex).put(StructuredPostal.REGION, s.toString());
            }
        });
        region.setVisibility(View.GONE);
        ace.getFields().addView(region);

        EditText postCode = (EditText) mLayoutInflater.inflate(
                R.layout.editor_item_editor_field, ace.getFields(), false);
        // Unlike the other fields, no capitalization flag is set, so the keyboard leaves postcode
        // letters as typed.
        postCode.setInputType(EditorInfo.TYPE_CLASS_TEXT);
        postCode.setHint(R.string.editor_hint_postal_postcode);
        postCode.setText(mModel.getRowAt(rowIndex).getAsString(StructuredPostal.POSTCODE));
        postCode.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable s) {
                mModel.getRowAt(rowIndex).put(StructuredPostal.POSTCODE, s.toString());
            }
        });
        ace.getFields().addView(postCode);

        EditText country = (EditText) mLayoutInflater.inflate(
                R.layout.editor_item_editor_field, ace.getFields(), false);
        country.setTag("_optional");
        country.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_CAP_SENTENCES);
        country.setHint(R.string.editor_hint_postal_country);
        country.setText(mModel.getRowAt(rowIndex).getAsString(StructuredPostal.COUNTRY));
        country.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable s) {
                mModel.getRowAt(rowIndex).put(StructuredPostal.COUNTRY, s.toString());
            }
        });
        // Hidden fields are still added to the row editor, so their stored values stay in the row
        // untouched.
        country.setVisibility(View.GONE);
        ace.getFields().addView(country);

        // Added only after all seven fields are in place, because the editor was inflated without
        // attaching to mRowEditors.
        mRowEditors.addView(ace);
    }
}
