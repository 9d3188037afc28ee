package sync.service;

import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashMap;

import sync.service.log.Log;

/**
 * The callback list of a sync manager. It remembers which URIs are syncing, so a callback
 * registered while a sync runs is told of it with onSynchronizationJoin.
 */
public class BasicCallbackList extends Product.AbstractISyncCallbackList {

    private static final String TAG = "SYNCML/CALLBACKS";

    /** The URIs between onSynchronizationStart and onSynchronizationStop, with their count. */
    private final HashMap<String, Integer> mRunning = new HashMap<String, Integer>();

    @Override
    public void onSynchronizationStart(String uri) {
        synchronized (mRunning) {
            final Integer count = mRunning.get(uri);
            mRunning.put(uri, count == null ? 1 : count + 1);
        }
        super.onSynchronizationStart(uri);
    }

    @Override
    public void onSynchronizationStop(String uri, boolean success) {
        synchronized (mRunning) {
            final Integer count = mRunning.get(uri);
            if (count != null && count > 1) {
                mRunning.put(uri, count - 1);
            } else {
                mRunning.remove(uri);
            }
        }
        super.onSynchronizationStop(uri, success);
    }

    @Override
    protected void onRegister(Product.AbstractISyncCallback callback) {
        final ArrayList<String> running;
        synchronized (mRunning) {
            running = new ArrayList<String>(mRunning.keySet());
        }
        for (String uri : running) {
            try {
                callback.onSynchronizationJoin(uri);
            } catch (RemoteException e) {
                Log.warn(TAG, "Error calling onSynchronizationJoin(" + uri + ")", e);
            }
        }
    }
}
