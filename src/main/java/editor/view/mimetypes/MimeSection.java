package editor.view.mimetypes;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import editor.model.AbstractModel;
import editor.model.ModelListener;
import editor.model.mimetypes.MimeModel;

import java.util.List;

import si.meldalio.rokovnik.R;

/**
 * Base for one mimetype section. It owns the inflated section layout and calls build() again
 * whenever its model reports a change. Subclasses fill in the rows in build().
 */
public abstract class MimeSection implements View.OnClickListener, ModelListener, ContactDataItemEditorListener
{

	// Constants
	protected static final int		MAX_NBR_EDITORS_PER_SECTION	= 5;
	/**
	 * Tag value that marks a field view as optional. moreClicked() only shows or hides views
	 * carrying it.
	 */
	protected static final String	OPTIONAL					= "_optional";

	// Data
	protected boolean				mOptionalFieldsShowing;
	protected MimeModel				mModel;

	// Android
	protected Context				mContext;
	protected LayoutInflater		mLayoutInflater;

	// Views
	protected LinearLayout			mLayout;
	protected View					mTopSpacer;
	protected TextView				mSectionTitle;
	protected ViewGroup				mRowEditors;
	protected View					mAddButton;

	public View getLayout()
	{
		return mLayout;
	}

	public MimeSection(Context context, MimeModel model)
	{
		mContext = context;
		mModel = model;
		// From here on, any change to the model rebuilds this section through modelChanged().
		mModel.addModelListener(this);

		// Inflate layout
		mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent. The caller adds getLayout() to its own container.
		mLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.editor_mime_section, null, false);

		// Get references to views
		mTopSpacer = mLayout.findViewById(R.id.top_spacer);
		mSectionTitle = (TextView) mLayout.findViewById(R.id.kind_title);
		mRowEditors = (ViewGroup) mLayout.findViewById(R.id.kind_editors);
		// The whole kind_header view acts as the add button. kind_plus_sign inside it is only the
		// icon.
		mAddButton = mLayout.findViewById(R.id.kind_header);

		// Set listeners
		mAddButton.setOnClickListener(this);
	}

	/** {@inheritDoc} */
	public void modelChanged(AbstractModel model)
	{
		// Model has changed, rebuild the section view
		build();
	}

	/** {@inheritDoc} */
	public void onClick(View v)
	{
		// Create a new row in the model when the 'ADD' button is clicked
		// The model will modify the view when its data is modified
		mModel.createNewEntry();
	}

	/**
	 * Sets the 'ADD' button visible or invisible
	 */
	protected void setAddButtonVisible(boolean b)
	{
		mAddButton.findViewById(R.id.kind_plus_sign).setVisibility(b ? View.VISIBLE : View.INVISIBLE);
		mAddButton.findViewById(R.id.kind_plus_sign).setEnabled(b);
		// Hiding the plus sign alone would still accept taps. Making the header unclickable stops
		// further adds once the limit is reached.
		mAddButton.setClickable(b);
	}

	/** {@inheritDoc} */
	public void deleteClicked(ContactDataItemEditor source)
	{
		// The tag holds the row index that buildRow() set on the last build.
		mModel.deleteRowAt((Integer) source.getTag());
	}

	/** {@inheritDoc} */
	public void labelClicked(ContactDataItemEditor source)
	{
		createLabelDialog(source).show();
	}

	/** {@inheritDoc} */
	public void moreClicked(ContactDataItemEditor source)
	{
		// Optional fields are switched only inside the clicked row. GONE is used so hidden fields
		// take no space.
		mOptionalFieldsShowing = !mOptionalFieldsShowing;

		for (int i = 0; i < source.getFields().getChildCount(); i++)
		{
			View v = source.getFields().getChildAt(i);
			if (OPTIONAL.equals(v.getTag()))
			{
				v.setVisibility(mOptionalFieldsShowing ? View.VISIBLE : View.GONE);
			}
		}
	}

	/**
	 * Creates a dialog for selecting labels
	 */
	public Dialog createLabelDialog(final ContactDataItemEditor source)
	{
		// Grab enclosing view index
		final Integer index = (Integer) source.getTag();

		// Grab label values
		final List<String> validTypes = mModel.getTypeLabels();

		// Here is the trick to create the custom list view for the dialog on which
		// text colors and background colors can be set.
		final ContextThemeWrapper ctx = new ContextThemeWrapper(mContext, android.R.style.Theme_Light);

		// Get layout inflater from the trick context above
		final LayoutInflater layoutInflater = mLayoutInflater.cloneInContext(ctx);

		// Create adapter
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, validTypes)
		{
			// Items are inflated with the Theme_Light inflater so their text uses that theme's
			// colours. A recycled convertView is reused as is.
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				if (convertView == null)
				{
					convertView = layoutInflater.inflate(android.R.layout.simple_list_item_1, parent, false);
				}

				String label = getItem(position);
				TextView textView = (TextView) convertView;
				textView.setText(label);
				return textView;
			}

		};

		// Select listener
		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Dismiss this dialog
				dialog.dismiss();

				// Grab selected type
				String label = validTypes.get(which);

				// Update model
				String modelkey = mModel.getTypeKey();
				// Stores the model's type value for the chosen label under the model's type key.
				mModel.getRowAt(index).put(modelkey, mModel.getTypeForLabel(label));

				// Set it on the label
				source.getLabel().setText(mModel.getLabelForType(mModel.getRowAt(index).getAsInteger(modelkey)));

				// Rebuild the visual section
				build();
			}
		};

		// Create dialog
		final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.editor_select_type_label);
		// The first label is always preselected, whatever type the row currently has.
		builder.setSingleChoiceItems(adapter, 0, listener);

		return builder.create();
	}

	public abstract void build();

}
