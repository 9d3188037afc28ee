/*
 * Sync service whose adapter handles SMS; the adapter gets this service and its sync manager and
 * is set not to show itself as a notification.
 */
package sync.service;

import sync.service.adapters.SMSSyncAdapter;

public class SmsSyncService extends EverdroidSyncService {

	@Override
	protected BasicSyncAdapter<BasicOMADSListener, EverdroidSyncOperation, EverdroidSyncManager> newSyncAdapter() {

		SMSSyncAdapter adapter = new SMSSyncAdapter<BasicOMADSListener, EverdroidSyncOperation, EverdroidSyncManager>(SmsSyncService.this, getSyncManager());
		adapter.setShowAsNotification(false);
		adapter.setSyncOnInitialization(0);
		return adapter;
	}
}
