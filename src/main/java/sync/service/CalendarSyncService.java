/*
 * Calendar sync service that changes only the sync adapter. Both variants start with notifications
 * hidden and receive setSyncOnInitialization(0).
 */
package sync.service;

import android.os.Build;

import sync.service.adapters.Calendar2SyncAdapter;
import sync.service.adapters.CalendarContractSyncAdapter;

public class CalendarSyncService extends EverdroidSyncService {

    @Override
    protected BasicSyncAdapter<BasicOMADSListener, EverdroidSyncOperation, EverdroidSyncManager> newSyncAdapter() {
        BasicSyncAdapter<BasicOMADSListener, EverdroidSyncOperation, EverdroidSyncManager> adapter;
        // API level 14 introduced the CalendarContract provider, so earlier devices get the older
        // calendar adapter.
        if (Build.VERSION.SDK_INT < 14) {
            adapter = new Calendar2SyncAdapter(this, (BasicSyncManager<BasicOMADSListener, EverdroidSyncOperation>) getSyncManager());
            adapter.setShowAsNotification(false);
            adapter.setSyncOnInitialization(0);
        } else {
            adapter = new CalendarContractSyncAdapter(this, (BasicSyncManager<BasicOMADSListener, EverdroidSyncOperation>) getSyncManager());
            adapter.setShowAsNotification(false);
            adapter.setSyncOnInitialization(0);
        }
        return adapter;
    }
}
