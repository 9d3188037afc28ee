/*
 * Shows phone numbers as a section with one row editor per model row, each with a type label and a
 * phone field whose edits update Phone.DATA in that row. On every build the section title is set
 * and the old editors are dropped first. The add button stays usable only while fewer than
 * MAX_NBR_EDITORS_PER_SECTION rows are displayed.
 */
package editor.view.mimetypes;

import android.content.Context;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Editable;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import editor.model.mimetypes.MimeModel;
import editor.view.TextWatcherAdapter;

import si.meldalio.rokovnik.R;

public class PhoneSection extends MimeSection
{

	public PhoneSection(Context mContext, MimeModel mModel)
	{
		super(mContext, mModel);
	}

	@Override
	public void build()
	{
		// Clear previous editors
		mRowEditors.removeAllViews();

		// Set section title
		mSectionTitle.setText(R.string.editor_mime_title_phone);

		// Inflate a editor for every view in model
		for (int i = 0; i < mModel.getNbrRows(); i++)
		{
			buildRow(i);
		}

		// Set add button visible/invisible depending on counter
		setAddButtonVisible(mRowEditors.getChildCount() < MAX_NBR_EDITORS_PER_SECTION);
	}

	private void buildRow(final int rowIndex)
	{
		ContactDataItemEditor editor = (ContactDataItemEditor) mLayoutInflater.inflate(R.layout.editor_item_generic_editor, mRowEditors, false);

		editor.setTag(rowIndex);
		editor.addContactDataItemEditorListener(this);
		// The more button is made invisible because a phone row has no fields tagged as optional
		// for MimeSection's moreClicked to toggle.
		editor.setMoreButtonVisible(false);

		// Set up label
		editor.getLabel().setVisibility(View.VISIBLE);
		editor.getLabel().setText(mModel.getLabelForType(mModel.getRowAt(rowIndex).getAsInteger(Phone.TYPE)));

		final EditText field = (EditText) mLayoutInflater.inflate(R.layout.editor_item_editor_field, editor.getFields(), false);
		// TYPE_CLASS_PHONE brings up a phone-number keyboard for this field.
		field.setInputType(InputType.TYPE_CLASS_PHONE );
		field.setText(mModel.getRowAt(rowIndex).getAsString(Phone.DATA));
		field.setHint(R.string.editor_hint_phone);
		field.addTextChangedListener(new TextWatcherAdapter()
		{
			@Override
			public void afterTextChanged(Editable s)
			{
				mModel.getRowAt(rowIndex).put(Phone.DATA, s.toString());
			}
		});
		editor.getFields().addView(field);

		// Add this view to the main layout
		mRowEditors.addView(editor);

	}
}
