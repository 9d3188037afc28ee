/*
 * Shows a contact's email rows as one titled section, with one ContactDataItemEditor per model row
 * holding a type label and an email address field. build clears and recreates every row. It then
 * enables the add button only while fewer than MAX_NBR_EDITORS_PER_SECTION rows are shown, so with
 * 5 rows the button is hidden and not clickable.
 */
package editor.view.mimetypes;

import android.content.Context;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.text.Editable;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import editor.model.mimetypes.MimeModel;
import editor.view.TextWatcherAdapter;

import si.meldalio.rokovnik.R;

public class EmailSection extends MimeSection
{

	public EmailSection(Context mContext, MimeModel mModel)
	{
		super(mContext, mModel);
	}

	@Override
	public void build()
	{
		// Clear previous editors
		mRowEditors.removeAllViews();

		mSectionTitle.setText(R.string.editor_mime_title_email);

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

		// The row index stored in the tag is what MimeSection's delete and label handlers read to
		// find the model row.
		editor.setTag(rowIndex);
		editor.addContactDataItemEditorListener(this);
		editor.setMoreButtonVisible(false);

		// Setup label
		editor.getLabel().setVisibility(View.VISIBLE);
		editor.getLabel().setText(mModel.getLabelForType(mModel.getRowAt(rowIndex).getAsInteger(Email.TYPE)));

		final EditText field = (EditText) mLayoutInflater.inflate(R.layout.editor_item_editor_field, editor.getFields(), false);
		field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		field.setText(mModel.getRowAt(rowIndex).getAsString(Email.DATA));
		field.setHint(R.string.editor_hint_email);
		// The watcher is added after setText, so filling the field does not write back to the
		// model; later edits store the text in the row index captured at build time.
		field.addTextChangedListener(new TextWatcherAdapter()
		{	
			@Override
			public void afterTextChanged(Editable s)
			{
				mModel.getRowAt(rowIndex).put(Email.DATA, s.toString());
			}
		});
		editor.getFields().addView(field);

		// Add this view to the main layout
		mRowEditors.addView(editor);
	}

}
