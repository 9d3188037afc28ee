/*
 * Shows organization rows as a section in which each row has a clickable type label and two
 * fields, company and title, and each field writes its own key back into the model row. build
 * rebuilds every row from scratch, so the row index captured by each watcher matches the model as
 * of that build. When the model changes, MimeSection.modelChanged calls build again. Up to
 * MAX_NBR_EDITORS_PER_SECTION rows can be added.
 */
package editor.view.mimetypes;

import android.content.Context;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.text.Editable;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import editor.model.mimetypes.MimeModel;
import editor.view.TextWatcherAdapter;

import si.meldalio.rokovnik.R;

public class OrganizationSection extends MimeSection
{

	public OrganizationSection(Context mContext, MimeModel mModel)
	{
		super(mContext, mModel);
	}

	@Override
	public void build()
	{
		// Clear previous editors
		mRowEditors.removeAllViews();

		mSectionTitle.setText(R.string.editor_mime_title_organization);

		// Inflate a editor for every row in model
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
		editor.setMoreButtonVisible(false);

		// Setup label
		editor.getLabel().setVisibility(View.VISIBLE);
		// The label text comes from the row's Organization.TYPE integer mapped through the model,
		// and MimeSection's label dialog later replaces that type.
		editor.getLabel().setText(mModel.getLabelForType(mModel.getRowAt(rowIndex).getAsInteger(Organization.TYPE)));

		final EditText field = (EditText) mLayoutInflater.inflate(R.layout.editor_item_editor_field, editor.getFields(), false);
		field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		field.setText(mModel.getRowAt(rowIndex).getAsString(Organization.COMPANY));
		field.setHint(R.string.editor_hint_org_company);
		field.addTextChangedListener(new TextWatcherAdapter()
		{
			@Override
			public void afterTextChanged(Editable s)
			{
				mModel.getRowAt(rowIndex).put(Organization.COMPANY, s.toString());
			}
		});
		editor.getFields().addView(field);

		// The title field is a second child of the same field container, so it sits after the
		// company field within one row editor.
		final EditText fieldtitle = (EditText) mLayoutInflater.inflate(R.layout.editor_item_editor_field, editor.getFields(), false);
		fieldtitle.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		fieldtitle.setText(mModel.getRowAt(rowIndex).getAsString(Organization.TITLE));
		fieldtitle.setHint(R.string.editor_hint_org_title);
		fieldtitle.addTextChangedListener(new TextWatcherAdapter()
		{
			@Override
			public void afterTextChanged(Editable s)
			{
				mModel.getRowAt(rowIndex).put(Organization.TITLE, s.toString());
			}
		});
		editor.getFields().addView(fieldtitle);

		// Add this view to the main layout
		mRowEditors.addView(editor);

	}

}
