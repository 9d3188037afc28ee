/*
 * An Android service that hands out one of two binders according to the bind action, and starts
 * syncs from start intents. For a single server item URI it syncs that server. For a server
 * directory URI it syncs each valid and enabled server row. Each start ends by releasing the
 * application's receiver lock. The binder objects are built in onCreate through overridable
 * factory methods, so subclasses can swap the sync adapter. A single-item start sent with the
 * ISyncService action also asks Android's sync framework to sync the matching accounts.
 */
package sync.service;

import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;

import se.melterel.keso.sync.transport.Transport;

import sync.service.log.Log;
import sync.service.provider.Account;

public abstract class BasicSyncService<ListenerType extends BasicOMADSListener,
                                       OpType extends BasicSyncOperation<ListenerType>,
                                       ManagerType extends BasicSyncManager<ListenerType, OpType>,
                                       TransportType extends Transport,
                                       TransportFactoryType extends TransportFactory<TransportType>>
                                       extends AbstractSyncService<ListenerType, OpType, ManagerType> {

    /**
     * This is the action Android's sync framework uses when binding to a sync adapter service.
     */
    private static final String ACTION_SYNCADAPTER = "android.content.SyncAdapter";
    private static final String VALID_AND_ENABLED_SELECTION = "_valid!=0 AND _enabled!=0";
    private static final String[] ID_PROJECTION = new String[]{
        "_id"
    };
    private Product.AbstractISyncService mISyncService;
    private AbstractThreadedSyncAdapter mSyncAdapter;

    @Override
    public IBinder onBind(Intent intent) {
        // A null intent or an unrecognised action returns null, so the bind is refused.
        IBinder result = null;
        String action = (intent == null) ? null : intent.getAction();
        if (SyncConstants.ACTION_ISYNCSERVICE.equals(action)) {
            result = mISyncService.asBinder();
        } else if (BasicSyncService.ACTION_SYNCADAPTER.equals(action)) {
            result = mSyncAdapter.getSyncAdapterBinder();
        }
        return result;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        Uri uri = (intent == null) ? null : intent.getData();
        if (uri != null) {
            ContentResolver resolver = getContentResolver();
            // The defaults are session 0, null database ids and no notification.
            long sessionId = intent.getLongExtra("sessionId", 0L);
            long[] databaseIds = intent.getLongArrayExtra("databaseIds");
            boolean notified = intent.getBooleanExtra("notified", false);
            String mimeType = resolver.getType(uri);
            // The MIME type reported by the content resolver selects between one server item and a
            // directory of servers.
            if (Account.Server.CONTENT_ITEM_TYPE.equals(mimeType)) {
                ((BasicSyncManager) getSyncManager()).onSync(uri,
                        sessionId,
                        databaseIds,
                        notified);
                if (SyncConstants.ACTION_ISYNCSERVICE.equals(intent.getAction())) {
                    notifySyncAdapters(mimeType, uri);
                }
            } else if (Account.Server.CONTENT_TYPE.equals(mimeType)) {
                // Only the ids of valid and enabled rows are fetched. Each id is appended to the
                // directory URI, so id 7 under a servers URI becomes servers/7.
                Cursor cursor = resolver.query(uri,
                        BasicSyncService.ID_PROJECTION,
                        BasicSyncService.VALID_AND_ENABLED_SELECTION,
                        null,
                        null);
                if (cursor != null) {
                    BasicSyncManager manager = (BasicSyncManager) getSyncManager();
                    try {
                        for (boolean next = cursor.moveToFirst(); next; next = cursor.moveToNext()) {
                            long id = cursor.getLong(0);
                            Uri entryUri = ContentUris.withAppendedId(uri, id);
                            manager.onSync(entryUri,
                                    sessionId,
                                    databaseIds,
                                    notified);
                        }
                    } finally {
                        cursor.close();
                    }
                }
            }
        }
        Log.info("SYNC", "[L] Release (BasicSyncService)");
        // The release runs on every path through onStart that returns normally, including a null
        // intent, a missing URI or an unknown MIME type.
        SyncApplication.getReceiverLock().release();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Both objects take getSyncManager(), so they are created only after super.onCreate.
        mISyncService = newISyncService();
        mSyncAdapter = newSyncAdapter();
    }

    protected BasicISyncService<ListenerType, OpType, ManagerType> newISyncService() {
        return new BasicISyncService<ListenerType,OpType,ManagerType>(this, (BasicSyncManager<ListenerType, OpType>) getSyncManager());
    }

    protected BasicSyncAdapter<ListenerType, OpType, ManagerType> newSyncAdapter() {
        return new BasicSyncAdapter<ListenerType, OpType, ManagerType>(this, getSyncManager());
    }

    private void notifySyncAdapters(String mimeType, Uri uri) {
        if (uri != null) {
            // The account id is the last path segment of the item URI; for a URI ending in /7, the
            // id is "7".
            String accountId = String.valueOf(ContentUris.parseId(uri));

            AccountManager accountManager = AccountManager.get(this);
            android.accounts.Account[] accounts = accountManager.getAccountsByType(mimeType);
            SyncAdapterType[] syncAdapterTypes = ContentResolver.getSyncAdapterTypes();

            for (android.accounts.Account account : accounts) {
                String userData = accountManager.getUserData(account, "_accountid");

                // Only accounts whose "_accountid" user data equals that id are synced. Each one
                // gets a manual sync request for every sync adapter authority registered for its
                // account type.
                if (accountId.equals(userData)) {
                    for (SyncAdapterType syncAdapterType : syncAdapterTypes) {
                        if (account.type.equals(syncAdapterType.accountType)) {
                            Bundle extras = new Bundle();

                            extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                            extras.putBoolean("dummyInterval", true);
                            ContentResolver.requestSync(account,
                                    syncAdapterType.authority,
                                    extras);
                        }
                    }
                }
            }
        }
    }
}
