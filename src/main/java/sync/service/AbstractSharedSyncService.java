/*
 * Gives every instance of this service one shared manager factory: the first onCreate builds it
 * under a static lock, later calls reuse it, and each instance hands it to the base service before
 * the base service's own creation runs.
 */
package sync.service;

import se.melterel.keso.sync.transport.Transport;

public abstract class AbstractSharedSyncService<
        ListenerType extends BasicOMADSListener,
        OpType extends BasicSyncOperation<ListenerType>,
        ManagerType extends BasicSyncManager<ListenerType, OpType>,
        TransportType extends Transport,
        TransportFactoryType extends TransportFactory<TransportType>>
        extends BasicSyncService<ListenerType, OpType, ManagerType, TransportType,
                                 TransportFactoryType> {
    private static final Object sManagerLock = new Object();
    /**
     * Static, so a single slot serves all subclasses and type arguments; whichever instance is
     * created first fills it.
     */
    private static Manager.ManagerFactory<?> sManagerFactoryInstance;

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate() {
        final Manager.ManagerFactory<ManagerType> factory;

        // the manager factory is shared between all instances of the service
        synchronized (sManagerLock) {
            if (sManagerFactoryInstance == null) {
                factory = newManagerFactory();
                sManagerFactoryInstance = factory;
            } else {
                // Unchecked cast: the stored factory may come from another subclass's
                // newManagerFactory().
                factory = (Manager.ManagerFactory<ManagerType>) sManagerFactoryInstance;
            }
        }

        setSyncManagerFactory(factory);

        // Runs after setSyncManagerFactory(), so the factory is already set during base creation.
        super.onCreate();
    }

    /**
     * Called only while no factory is stored, and only under sManagerLock.
     */
    protected abstract Manager.ManagerFactory<ManagerType> newManagerFactory();
}
