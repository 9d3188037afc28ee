package stubs.android;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.xmlpull.v1.XmlPullParser;

/**
 * Stands in for Android's sync manager, which Robolectric leaves out. It knows the sync adapters
 * that the manifest declares (services with action android.content.SyncAdapter and its meta-data),
 * so that ContentResolver.getSyncAdapterTypes reports them, and {@link #runRequestedSyncs} runs the
 * syncs requested through ContentResolver.requestSync for syncable accounts as the system does:
 * it binds the adapter's service, calls ISyncAdapter.startSync as the system and waits for
 * ISyncContext.onFinished (idling the main looper meanwhile), then unbinds.
 */
public final class SyncManagerHost {

    private static final String ACTION = "android.content.SyncAdapter";
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    private final Map<SyncAdapterType, String> mAdapters = new LinkedHashMap<SyncAdapterType, String>();

    public SyncManagerHost() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        for (ResolveInfo info : pm.queryIntentServices(new Intent(ACTION).setPackage(app.getPackageName()),
                PackageManager.GET_META_DATA)) {
            XmlResourceParser xml = info.serviceInfo.loadXmlMetaData(pm, ACTION);
            try {
                while (xml.next() != XmlPullParser.START_TAG) {
                }
                // Both booleans are fixed to true, so userVisible and supportsUploading come out
                // true whatever the meta-data says; Android reads those attributes from the
                // sync-adapter XML.
                mAdapters.put(new SyncAdapterType(xml.getAttributeValue(ANDROID, "contentAuthority"),
                        xml.getAttributeValue(ANDROID, "accountType"), true, true), info.serviceInfo.name);
            } finally {
                xml.close();
            }
        }
        ShadowContentResolver.setSyncAdapterTypes(mAdapters.keySet().toArray(new SyncAdapterType[0]));
    }

    /**
     * Runs each requested sync of a syncable account and authority once, and drops the request.
     *
     * @return the results by authority
     */
    public Map<String, SyncResult> runRequestedSyncs() throws Exception {
        // Requested syncs run only when a test calls this method, whereas Android's sync manager
        // starts them by itself.
        Map<String, SyncResult> results = new LinkedHashMap<String, SyncResult>();
        for (Map.Entry<SyncAdapterType, String> adapter : mAdapters.entrySet()) {
            String authority = adapter.getKey().authority;
            for (Account account : AccountManager.get(RuntimeEnvironment.getApplication())
                    .getAccountsByType(adapter.getKey().accountType)) {
                ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, authority);
                // An account whose syncable state is unknown (below zero) is skipped here, whereas
                // Android first runs an initialization sync for it.
                if (status != null && status.syncRequests > 0 && ContentResolver.getIsSyncable(account, authority) > 0) {
                    status.syncRequests = 0;
                    results.put(authority, sync(adapter.getValue(), account, authority, status.syncExtras));
                }
            }
        }
        return results;
    }

    private static SyncResult sync(String service, final Account account, final String authority, final Bundle extras) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(ACTION).setClassName(app.getPackageName(), service);
        ServiceController<? extends Service> controller = Robolectric.buildService(
                Class.forName(service).asSubclass(Service.class), bind).create();
        final List<SyncResult> finished = new ArrayList<SyncResult>();
        try {
            final ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(controller.get().onBind(bind));
            final ISyncContext context = new ISyncContext.Stub() {
                @Override
                public void sendHeartbeat() {
                }

                @Override
                public void onFinished(SyncResult result) {
                    synchronized (finished) {
                        finished.add(result);
                    }
                }
            };
            // The call comes from the system's binder thread (the adapter ignores other callers).
            final Exception[] failure = new Exception[1];
            Thread binder = new Thread(() -> {
                ShadowBinder.setCallingIdentityForCurrentThread(ShadowBinder.CallingIdentity.newBuilder()
                        .setUid(Process.SYSTEM_UID).setPid(Process.myPid()).setUserHandle(Process.myUserHandle()).build());
                try {
                    adapter.startSync(context, authority, account, extras);
                } catch (Exception e) {
                    failure[0] = e;
                }
            });
            binder.start();
            binder.join();
            if (failure[0] != null) {
                throw failure[0];
            }
            long end = System.currentTimeMillis() + 60000;
            while (System.currentTimeMillis() < end) {
                synchronized (finished) {
                    if (!finished.isEmpty()) {
                        return finished.get(0);
                    }
                }
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            throw new AssertionError("The sync of " + authority + " did not finish");
        } finally {
            controller.destroy();
        }
    }
}
