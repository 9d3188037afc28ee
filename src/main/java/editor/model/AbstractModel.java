package editor.model;

import java.util.Vector;

/**
 * A model that tells its listeners when its data changes.
 */
public abstract class AbstractModel {

    private Vector<ModelListener> listeners = new Vector<ModelListener>();

    public void addModelListener(ModelListener listener) {
        listeners.add(listener);
    }

    protected void fireModelChanged() {
        for (ModelListener listener : listeners) {
            listener.modelChanged(this);
        }
    }
}
