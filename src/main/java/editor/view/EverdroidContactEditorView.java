/*
 * Builds the contact editor screen from a ContactDataModel. After inflation, onFinishInflate looks
 * up the photo editor, the two header text views and the section container. initialize then walks
 * the model's mime types in display order: photo data goes to the PhotoEditorView, and every other
 * mime type gets a MimeSection from MimeSectionFactory, which is built and appended to the
 * container. initialize uses the view references, so it must run only after inflation has
 * finished.
 */
package editor.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import editor.model.ContactDataModel;
import editor.model.mimetypes.MimeModel;
import editor.model.mimetypes.PhotoModel;
import editor.view.mimetypes.MimeSection;
import editor.view.mimetypes.MimeSectionFactory;
import editor.view.mimetypes.PhotoEditorView;

import si.meldalio.rokovnik.R;

public class EverdroidContactEditorView extends LinearLayout
{

	public static final String	TAG	= "EverdroidContactEditorView";

	// Views
	private PhotoEditorView		mPhoto;
	private TextView			mHeaderAccountType;
	private TextView			mHeaderAccountName;
	private ViewGroup			mSections;

	// Model
	private ContactDataModel	mContactDataModel;
	/**
	 * Kept from getContext() so that sections created by MimeSectionFactory inflate their layouts
	 * with the same context as this view.
	 */
	private Context				mContext;

	public EverdroidContactEditorView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public EverdroidContactEditorView(Context context)
	{
		super(context);
	}

	@Override
	protected void onFinishInflate()
	{
		mContext			= getContext();
		mPhoto				= (PhotoEditorView) findViewById(R.id.edit_photo);
		mHeaderAccountType	= (TextView) findViewById(R.id.header_account_type);
		mHeaderAccountName	= (TextView) findViewById(R.id.header_account_name);
		mSections			= (ViewGroup) findViewById(R.id.sect_general);

	}

	public void initialize(ContactDataModel data)
	{
		// Store the contact data model
		mContactDataModel = data;

		//TODO: Get these from accounts
		mHeaderAccountName.setText(R.string.editor_header_from_account);
		mHeaderAccountType.setText(R.string.editor_header_contact_type);
		
		// Iterate over available mime type
		for (String mimetype: mContactDataModel.getAvailableMimeTypesInDisplayOrder())
		{
			MimeModel model = mContactDataModel.getModelForMimeType(mimetype);

			// PhotoModel is routed to the fixed photo view rather than to a section, so only the
			// remaining mime types appear as sections, appended in the model's display order.
			if (model instanceof PhotoModel)
			{
				// If this is a photo mime, update PhotoEditorView with contact image
				mPhoto.buildFromPhotoModel((PhotoModel) model);
			}
			else
			{
				// Create section view from MimeModel
				MimeSection section = MimeSectionFactory.createSectionFromMimeModel(mContext, model);
				section.build();

				// Add this section to layout
				mSections.addView(section.getLayout());
			}

		}

	}

	public void setPhotoBitmap(Bitmap bm)
	{
		mPhoto.setPhotoBitmap(bm);
	}

	public PhotoEditorView getPhotoEditorView()
	{
		return mPhoto;
	}

}
