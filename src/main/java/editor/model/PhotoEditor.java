package editor.model;

/**
 * An editor of a contact's photo, which asks its listener to act on its requests.
 */
public interface PhotoEditor {

    /**
     * Request 1 asks to pick or change the photo.
     */
    public interface EditorListener {
        public void onRequest(int request);
    }

    public void setEditorListener(EditorListener listener);
}
