package sync.service;

import android.content.Context;
import android.net.Uri;

import sync.service.rpc.ISyncCallback;

/**
 * The ISyncService binder of a sync service: starts, stops and watches the syncs of its manager.
 */
public class BasicISyncService<ListenerType extends BasicOMADSListener,
                               OpType extends BasicSyncOperation<ListenerType>,
                               ManagerType extends BasicSyncManager<ListenerType, OpType>>
                               extends Product.AbstractISyncService {

    private final BasicSyncManager<ListenerType, OpType> mManager;

    /**
     * @param context the service's context
     * @param manager the manager running the syncs
     */
    public BasicISyncService(Context context, BasicSyncManager<ListenerType, OpType> manager) {
        if (context == null || manager == null) {
            throw new NullPointerException("invalid parameters");
        }
        mManager = manager;
    }

    @Override
    public void registerCallback(ISyncCallback callback) {
        mManager.getCallbackList().register(callback);
    }

    @Override
    public void unregisterCallback(ISyncCallback callback) {
        mManager.getCallbackList().unregister(callback);
    }

    @Override
    public void startSynchronization(String uri, long sessionId, long[] databaseIds, boolean notified) {
        mManager.onSync(Uri.parse(uri), sessionId, databaseIds, notified);
    }

    @Override
    public void stopSynchronization(String uri) {
        mManager.cancel(Uri.parse(uri));
    }

    /**
     * The account's queued and running syncs are shown as notifications from now on.
     */
    @Override
    public void asNotifiedSynchronization(String uri) {
        for (OpType operation : mManager.getOperations(Uri.parse(uri))) {
            operation.setShowAsNotification(true);
        }
    }
}
