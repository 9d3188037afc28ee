/*
 * A single row editor laid out from XML. onFinishInflate finds the label, the field container and
 * the delete and more buttons, and registers itself as the click listener for all three clickable
 * views. onClick maps the clicked view's id to one of three fire methods. Each fire method
 * notifies every registered ContactDataItemEditorListener and passes this editor, so the listener
 * can read its tag and fields. The getters and visibility setters work with null references until
 * inflation has finished.
 */
package editor.view.mimetypes;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Vector;

import si.meldalio.rokovnik.R;

public class ContactDataItemEditor extends RelativeLayout implements View.OnClickListener
{

	public static final String						TAG				= "ContactDataItemEditor";

	protected boolean								mOptionalFieldsShowing;
	/**
	 * Listeners are kept in registration order and duplicates are not filtered, so a listener
	 * added twice is notified twice per click.
	 */
	private Vector<ContactDataItemEditorListener>	listeners		= new Vector<ContactDataItemEditorListener>();

	protected TextView								mLabel;
	protected ViewGroup								mFields;
	protected View									mMore;
	protected View									mDelete;

	public ContactDataItemEditor(Context context)
	{
		super(context);
	}

	public ContactDataItemEditor(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public ContactDataItemEditor(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate()
	{
		mLabel = (TextView) findViewById(R.id.edit_label);
		mLabel.setOnClickListener(this);

		mFields = (ViewGroup) findViewById(R.id.edit_fields);

		mDelete = findViewById(R.id.edit_delete);
		mDelete.setOnClickListener(this);

		mMore = findViewById(R.id.edit_more);
		mMore.setOnClickListener(this);
	}

	/**
	 * INVISIBLE rather than GONE keeps the button's space in the RelativeLayout, so sibling views
	 * positioned relative to it do not move.
	 */
	public void setMoreButtonVisible(boolean b)
	{
		mMore.setVisibility(b ? View.VISIBLE : View.INVISIBLE);
	}

	public ViewGroup getFields()
	{
		return mFields;
	}

	public TextView getLabel()
	{
		return mLabel;
	}

	public void setDeletable(boolean b)
	{
		mDelete.setVisibility(b ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.edit_label:
				fireLabelClicked();
				break;

			case R.id.edit_delete:
				fireDeleteClicked();
				break;

			case R.id.edit_more:
				fireMoreClicked();
				break;
		}

	}

	public void addContactDataItemEditorListener(ContactDataItemEditorListener listener)
	{
		listeners.add(listener);
	}

	private void fireDeleteClicked()
	{
		for (ContactDataItemEditorListener listener: listeners)
		{
			listener.deleteClicked(this);
		}
	}

	private void fireLabelClicked()
	{
		for (ContactDataItemEditorListener listener: listeners)
		{
			listener.labelClicked(this);
		}
	}

	private void fireMoreClicked()
	{
		for (ContactDataItemEditorListener listener: listeners)
		{
			listener.moreClicked(this);
		}
	}

}
