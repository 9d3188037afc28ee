package zaldero.rpc.contacts;

import android.content.ContentResolver;
import android.content.ContentValues;

import java.io.IOException;
import java.util.ArrayList;

import se.melterel.keso.pim.zaldero.VException;
import se.melterel.keso.pim.zaldero.VNode;
import se.melterel.keso.pim.zaldero.VValue;

/**
 * Collects the rows of one kind of contact property while a vCard is parsed, and writes them
 * below the contact once it is stored.
 */
public abstract class ContactPropertyCreator {

	/**
	 * The rows collected from the vCard being parsed
	 */
	protected final ArrayList<ContentValues> contentValues = new ArrayList<ContentValues>();

	/**
	 * Called before each vCard: forgets the rows of the previous one.
	 */
	protected void onStart() {
		contentValues.clear();
	}

	/**
	 * @return <code>true</code> if this creator took the property
	 */
	protected abstract boolean onProperty(ContentValues people, String group, String name, String[] params,
			VNode node, VValue value) throws VException, IOException;

	protected abstract void insert(ContentResolver resolver, long parentId);

	protected abstract void update(ContentResolver resolver, long parentId);
}
