package sync.service;

/**
 * The app's Application: gives the sync service and the account provider their
 * {@link EverdroidSyncResources}.
 */
public class EverdroidSyncApplication extends SyncApplication {

    @Override
    protected SyncResources newSyncResources() {
        return new EverdroidSyncResources(this);
    }
}
