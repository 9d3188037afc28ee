package editor.model;

/**
 * Told whenever a model's data has changed.
 */
public interface ModelListener {
    public void modelChanged(AbstractModel model);
}
