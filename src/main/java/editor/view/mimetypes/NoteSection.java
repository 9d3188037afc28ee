/*
 * Shows the contact's note as a section with one text editor per model row. The section is titled
 * from resources and has no type label set. Text typed into a field is stored under Note.NOTE in
 * the row it was built for.
 */
package editor.view.mimetypes;

import android.content.Context;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.text.Editable;
import android.text.InputType;
import android.widget.EditText;

import editor.model.mimetypes.MimeModel;
import editor.view.TextWatcherAdapter;

import si.meldalio.rokovnik.R;

public class NoteSection extends MimeSection
{

	public NoteSection(Context mContext, MimeModel mModel)
	{
		super(mContext, mModel);
	}

	@Override
	public void build()
	{
		// Clear previous editors
		mRowEditors.removeAllViews();

		// Set section title
		mSectionTitle.setText(R.string.editor_mime_title_notes);

		// Inflate a editor for every row in model
		for (int i = 0; i < mModel.getNbrRows(); i++)
		{
			buildRow(i);
		}

		// Set add button visible/invisible depending on counter
		setAddButtonVisible(mRowEditors.getChildCount() < 1);

	}

	private void buildRow(final int rowIndex)
	{
		ContactDataItemEditor editor = (ContactDataItemEditor) mLayoutInflater.inflate(R.layout.editor_item_generic_editor, mRowEditors, false);

		editor.setTag(rowIndex);
		editor.addContactDataItemEditorListener(this);
		editor.setMoreButtonVisible(false);

		final EditText field = (EditText) mLayoutInflater.inflate(R.layout.editor_item_editor_field, editor.getFields(), false);
		field.setText(mModel.getRowAt(rowIndex).getAsString(Note.NOTE));
		field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		// Registered after setText, so loading the stored note does not trigger a write back into
		// the model.
		field.addTextChangedListener(new TextWatcherAdapter()
		{
			@Override
			public void afterTextChanged(Editable s)
			{
				mModel.getRowAt(rowIndex).put(Note.NOTE, s.toString());
			}
		});

		editor.getFields().addView(field);

		// Add this view to the main layout
		mRowEditors.addView(editor);
	}

}
