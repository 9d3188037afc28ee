package sync.service;

import sync.service.adapters.ContactsContractSyncAdapter;

public class ContactsSyncService extends EverdroidSyncService
{
    @Override
    protected BasicSyncAdapter<BasicOMADSListener, EverdroidSyncOperation, EverdroidSyncManager> newSyncAdapter()
    {
        ContactsContractSyncAdapter adapter =
            new ContactsContractSyncAdapter<BasicOMADSListener, EverdroidSyncOperation, EverdroidSyncManager>(this, getSyncManager());
        // Don't show contact record sync as a notification.
        adapter.setShowAsNotification(false);
        // Disable automatic sync on first initialization.
        adapter.setSyncOnInitialization(0);
        return adapter;
    }
}
