package sync.service;

import android.app.Service;

import se.melterel.keso.sync.protocol.OMADSListener;

/**
 * A service that runs syncs through a manager. The manager comes from the factory set before
 * {@link #onCreate()} and is given back when the service is destroyed.
 */
public abstract class AbstractSyncService<ListenerType extends OMADSListener,
                                          OpType extends AbstractSyncOperation<ListenerType>,
                                          ManagerType extends AbstractSyncManager<ListenerType, OpType>>
                                          extends Service {

    private Manager.ManagerFactory<ManagerType> mSyncManagerFactory;
    private ManagerType mSyncManager;

    /**
     * Must be called before {@link #onCreate()}.
     */
    protected void setSyncManagerFactory(Manager.ManagerFactory<ManagerType> factory) {
        mSyncManagerFactory = factory;
    }

    /**
     * @return the manager, from {@link #onCreate()} until {@link #onDestroy()}
     */
    protected ManagerType getSyncManager() {
        return mSyncManager;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mSyncManager = mSyncManagerFactory.newManager();
        mSyncManager.onCreate();
    }

    /**
     * Each manager from the factory is destroyed once: shared factories count their users.
     */
    @Override
    public void onDestroy() {
        final ManagerType manager = mSyncManager;
        mSyncManager = null;
        if (manager != null) {
            manager.onDestroy(null);
        }
        super.onDestroy();
    }
}
