/*
 * Callbacks fired by ContactDataItemEditor for label, delete and more clicks, each receiving the
 * clicked editor.
 */
package editor.view.mimetypes;

public interface ContactDataItemEditorListener
{
	public void labelClicked(ContactDataItemEditor editor);
	public void deleteClicked(ContactDataItemEditor editor);
	public void moreClicked(ContactDataItemEditor editor);
}
