package sync.service;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.RemoteException;
import android.text.TextUtils;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.atomic.AtomicInteger;

import sync.service.log.Log;
import sync.service.maintenance.RepeatingSynchronizationManager;
import sync.service.maintenance.StaticMaintenanceManager;
import sync.service.provider.Account.Registry;
import sync.service.rpc.IDataInformation;
import sync.service.rpc.IDataService;

/**
 * Job service performing maintenance work for the jobs tagged with
 * {@link #TAG_BOOT_COMPLETED}, {@link #TAG_PACKAGE_REPLACED},
 * {@link #TAG_PACKAGE_REMOVED} and {@link #TAG_APPLICATION_CREATED}.
 */
public class EverdroidMaintenanceService extends JobService {

    /**
     * The debug log tag.
     */
    protected static final String TAG = "SYNCML/MAINTENANCE";

    /**
     * Message codes for the handler thread. Every message carries the start id in arg1, and next()
     * copies it forward so MSG_EXIT can pass it to stopSelf.
     */
    protected static final int MSG_BOOT = 1;

    protected static final int MSG_PACKAGE_ALL = 2;

    protected static final int MSG_PACKAGE_REPLACED = 3;

    protected static final int MSG_PACKAGE_ADDED = 4;

    protected static final int MSG_PACKAGE_REMOVED = 5;

    /**
     * MSG_PACKAGE_LATCH carries the shared AtomicInteger in obj. One is sent per connected
     * service.
     */
    protected static final int MSG_PACKAGE_LATCH = 6;

    protected static final int MSG_PACKAGE_FINISH = 7;

    protected static final int MSG_EXIT = 8;

    /**
     * Job tags, each mapped to one handler message in onStartJob.
     */
    public static final String TAG_BOOT_COMPLETED = "maintenance-boot-completed";
    public static final String TAG_PACKAGE_REPLACED = "maintenance-package-replaced";
    public static final String TAG_PACKAGE_REMOVED = "maintenance-package-removed";
    public static final String TAG_APPLICATION_CREATED = "maintenance-application-created";

    private Handler mHandler;

    private HandlerThread mHandlerThread;

    /**
     * Jobs waiting for MSG_EXIT, keyed by the id carried in arg1.
     */
    private final Map<Integer, JobParameters> mJobs = new ConcurrentHashMap<Integer, JobParameters>();

    private final AtomicInteger mJobIds = new AtomicInteger(123);

    private RepeatingSynchronizationManager mRepeatingSynchronizationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.debug(TAG, "#onCreate()");
        // All maintenance steps run one at a time on this background looper. Latch messages are
        // therefore handled only after the discovery call that queued the binds has returned.
        mHandlerThread = new HandlerThread("AbstractServiceDiscovery.mHandlerThread",
                Process.THREAD_PRIORITY_BACKGROUND);
        mHandlerThread.start();

        mHandler = new MaintenanceHandler(mHandlerThread.getLooper());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.debug(TAG, "#onDestroy()");
        if (mHandlerThread != null) {
            // Quitting drops any messages still queued, so a discovery in progress never reaches
            // MSG_EXIT.
            mHandlerThread.getLooper().quit();
        }
    }

    @Override
    public boolean onStopJob(final JobParameters params) {
        // Returning false means a stopped job is not rescheduled.
        return false;
    }

    @Override
    public boolean onStartJob(final JobParameters job) {
        int id = mJobIds.getAndIncrement();

        Message msg = null;
        String tag = job.getTag();
        // Only the four known tags produce a message. TAG_APPLICATION_CREATED maps to
        // MSG_PACKAGE_ALL, whose handler ignores obj and discovers every package.
        switch (tag) {
            case TAG_BOOT_COMPLETED:
                // arg1 serves as the start id through the whole message chain.
                msg = mHandler.obtainMessage(MSG_BOOT, id, 0);
                break;
            case TAG_PACKAGE_REPLACED:
                msg = mHandler.obtainMessage(MSG_PACKAGE_REPLACED, id, 0, getMyPackageName(getApplicationContext()));
                break;
            case TAG_PACKAGE_REMOVED:
                msg = mHandler.obtainMessage(MSG_PACKAGE_REMOVED, id, 0, getMyPackageName(getApplicationContext()));
                break;
            case TAG_APPLICATION_CREATED:
                msg = mHandler.obtainMessage(MSG_PACKAGE_ALL, id, 0, getMyPackageName(getApplicationContext()));
                break;
        }

        // Created before the message is sent, the handler thread uses it on boot.
        mRepeatingSynchronizationManager = new RepeatingSynchronizationManager(this);

        if (msg != null) {
            mJobs.put(id, job);
            mHandler.sendMessage(msg);
        }

        // The receiver lock is released only after the work has been queued on the handler thread.
        if (SyncApplication.getReceiverLock().isHeld()) {
            Log.info("SYNC", "[L] Release (AbstractMaintenanceService)");
            SyncApplication.getReceiverLock().release();
        }

        // Returning true keeps the job running until MSG_EXIT calls jobFinished.
        return true;
    }

    protected Handler getHandler() {
        return mHandler;
    }

    /**
     * Returns "" when the own package can't be resolved. onPackageRemoved then deletes nothing.
     */
    public static String getMyPackageName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            return info.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Runs on the handler thread and needs the manager created in onStartJob.
     */
    protected void onBootCompleted() {
        mRepeatingSynchronizationManager.rescheduleAll();
    }

    /**
     * Finds packages with valid services. The actual discovery and registration
     * of new services will happen when the service connections has finished.
     * Please note that there are cases where we just delete all entries in the
     * {@link Registry}, like when there aren't any valid service candidates.
     *
     * @param packageName The package name to filter on, or <code>null</code> for all.
     * @param startId The start id passed on to the service connections.
     * @return <code>true</code> when the discovery is finished immediately,
     *         <code>false</code> when waiting for bound services.
     */
    protected boolean onPackageDiscovery(String packageName, int startId) {
        // First attempt to load the static information and store it.
        StaticMaintenanceManager staticMaintenanceManager = new StaticMaintenanceManager(this);

        // Create a queue of the available services the bind to.
        List<ComponentName> bindingQueue = new ArrayList<ComponentName>();

        // Get all existing static definitions.
        Map<ComponentName, IDataInformation> information =
                staticMaintenanceManager.getIDataInformation(bindingQueue);

        // Loop through all definitions and store them in the Registry.
        Iterator<Entry<ComponentName, IDataInformation>> i = information.entrySet().iterator();
        // Entries without a transmittable are skipped because onServiceInformation reads
        // transmittable[0]. These static entries are stored for every package, whatever the
        // packageName filter.
        while (i.hasNext()) {
            Map.Entry<ComponentName, IDataInformation> entry = i.next();
            IDataInformation info = entry.getValue();
            ComponentName component = entry.getKey();
            if (info.transmittable != null && info.transmittable.length > 0) {
                onServiceInformation(info, component);
            }
        }

        // Continue with connecting to all services which has announced that
        // they implement the IDataService action. The finding process should
        // be finished when all service connections has finished.
        if (!bindingQueue.isEmpty()) {
            Log.debug(TAG, "Connecting to " + bindingQueue.size() + " implementations of "
                    + "si.meldalio.rokovnik.IDataService");

            // Create a queue of the available services the bind to.
            List<IDataServiceConnection> connectionQueue = new ArrayList<IDataServiceConnection>();

            // Create a latch used to wait for all service connections to
            // finish.
            AtomicInteger latch = new AtomicInteger(0);

            // Add all service candidates to the connectionQueue.
            for (ComponentName component : bindingQueue) {
                Log.debug(TAG, component + ", filter=" + packageName);
                // Only components of the filtered package are bound. If none match, nothing is
                // bound, finish stays true and the Registry is not cleared.
                if (packageName == null || packageName.equals(component.getPackageName())) {
                    Intent intent = new Intent("si.meldalio.rokovnik.IDataService");
                    intent.setComponent(component);

                    // Increment the latch before each bind attempt.
                    latch.incrementAndGet();
                    connectionQueue.add(new IDataServiceConnection(intent, latch, startId));
                    Log.debug(TAG, "Added connection to " + intent.getComponent() + " in queue");
                }
            }

            // We finish the discovery right now unless at least one of the
            // connections has been successfully bound.
            boolean finish = true;

            // Try to bind to the services in the connectionQueue. When
            // invocation returns true we know that the connection and onFinish
            // callback is guaranteed. When it returns false we have to manually
            // decrement the latch.
            for (IDataServiceConnection connection : connectionQueue) {
                try {
                    // Example: three connections where one bind fails leave the latch at 2. The
                    // two MSG_PACKAGE_LATCH messages bring it to 0 and send MSG_PACKAGE_FINISH. If
                    // every bind fails, the latch ends at 0 here and the caller sends
                    // MSG_PACKAGE_FINISH itself.
                    if (!bindService(connection.getIntent(), connection,
                            Context.BIND_AUTO_CREATE)) {
                        Log.warn(TAG, "Unable to connect to " + connection.getIntent());

                        // Decrement the latch.
                        latch.decrementAndGet();
                    } else {
                        // One or more succesfull binds so we need to mark
                        // finish as false and wait for all connections to
                        // finish.
                        finish = false;
                    }
                } catch (SecurityException e) {
                    Log.warn(TAG, "Unable to connect to " + connection.getIntent(), e);

                    // Decrement the latch.
                    latch.decrementAndGet();
                }
            }

            // Return false when we have any remaining binds.
            return finish;
        }

        // The problem when we didn't find any IDataService implementations is
        // that we won't update the Registry unless we do it right here.
        if (information.isEmpty()) {
            Log.debug(TAG, "No services found, deleting all rows in " + Registry.CONTENT_URI);
            ContentResolver resolver = getContentResolver();
            resolver.delete(Registry.CONTENT_URI, null, null);
        }

        // Return true when finishing immediately.
        return true;
    }

    /**
     * Deletes every Registry row of the package. An empty or null name leaves the Registry
     * unchanged.
     */
    protected boolean onPackageRemoved(String packageName) {
        // We can't do anything if we don't know what to do.
        if (!TextUtils.isEmpty(packageName)) {
            Log.debug(TAG, "Deleting rows in " + Registry.CONTENT_URI
                    + " with the packageName=" + packageName);
            ContentResolver resolver = getContentResolver();
            resolver.delete(Registry.CONTENT_URI,
                    "_packagename=?",
                    new String[]{packageName});
        }

        // This method is called once so return true when finishing.
        return true;
    }

    /**
     * Stores or refreshes one Registry row. Callers must pass information with a non-empty
     * transmittable, since the first content type is stored as _mimeType. Nothing is written when
     * the authority is not valid.
     */
    protected void onServiceInformation(IDataInformation information, ComponentName component) {
        // Make sure we have a configured account and a registered provider.
        if (StaticMaintenanceManager.validAuthority(this, information.authority)) {
            // Create a ContentValues with the values we are going to persist.
            ContentValues values = new ContentValues();
            values.put("_clienturi", information.uri);
            values.put("_name", information.name);
            values.put("_authority", information.authority);
            values.put("_description", information.description);
            values.put("_mimeType", information.transmittable[0].ctType);
            values.put("_packagename", component.getPackageName());
            values.put("_classname", component.getClassName());

            boolean syncable = true;
            // A bound of 0 or less means no limit on that side. Example: minSdk 21 and maxSdk 0
            // give syncable 0 on SDK 19 and 1 on SDK 23.
            if (information.maxSdk > 0 || information.minSdk > 0) {
                int sdk = Build.VERSION.SDK_INT;
                syncable = !((sdk > information.maxSdk && information.maxSdk >= 1)
                        || (sdk < information.minSdk && information.minSdk >= 1));
            }
            values.put("_syncable", syncable ? 1 : 0);

            // We use ContentResolver.update to update an existing row where
            // the packageName and className matches ours, and insert the
            // values otherwise.
            ContentResolver resolver = getContentResolver();
            Long id = getId(resolver,
                    component.getPackageName(),
                    component.getClassName());
            // Updates by _id when a row for this component exists. A missing row, or an update
            // that touches 0 rows, falls through to delete-and-insert.
            if (id == null || resolver.update(ContentUris.withAppendedId(Registry.CONTENT_URI, id),
                    values, null, null) == 0) {
                // Delete the row with the same client uri and insert the new one
                // since the ContentResolver.update call can't be expected to
                // select a row that exactly matches the provided packageName
                // and className and instead might update one that has the our
                // client uri.
                resolver.delete(Registry.CONTENT_URI,
                        "_clienturi=?",
                        new String[] { values.getAsString("_clienturi") });
                // Inserting after the delete by client uri keeps a single row per _clienturi.
                resolver.insert(Registry.CONTENT_URI, values);
            }
        } else {
            Log.debug(TAG, "No accessible provider matching "
                    + information.authority + ", syncable=0");
        }
    }

    /**
     * Returns the _id of the first row matching both package and class, or null when there is no
     * match or no cursor.
     */
    protected Long getId(ContentResolver resolver, String packageName, String className) {
        Long result = null;
        Cursor cursor = resolver.query(Registry.CONTENT_URI,
                new String[]{"_id"},
                "_packagename=? AND _classname=?",
                new String[]{packageName, className},
                null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    result = cursor.getLong(0);
                }
            } finally {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Hook run on the handler thread once discovery ends, just before MSG_EXIT.
     */
    protected void onPackageDiscoveryFinished() {
        // Does nothing by default.
    }

    /**
     * This internal implementation of {@link ServiceConnection} is used to
     * connect to all known {@link IDataService}s in order to retrieve all
     * configured {@link IDataInformation}s.
     */
    protected class IDataServiceConnection implements ServiceConnection {

        /**
         * The intent used when connecting to the service.
         */
        private final Intent mIntent;

        /**
         * Returned in MSG_PACKAGE_LATCH arg1 so the chain keeps the start id.
         */
        private final int mStartId;

        /**
         * Shared by all connections of one discovery run. It is decremented only on the handler
         * thread.
         */
        private final AtomicInteger mLatch;

        /**
         * Creates an instance of this {@link ServiceConnection} implementation.
         *
         * @param intent The intent.
         * @param latch The latch.
         * @param startId The start id.
         */
        public IDataServiceConnection(Intent intent, AtomicInteger latch, int startId) {
            mIntent = intent;
            mLatch = latch;
            mStartId = startId;
        }

        /**
         * Returns the {@link Intent} used when connecting to the implementing
         * service.
         *
         * @return The {@link Intent}.
         */

        public Intent getIntent() {
            return mIntent;
        }

        /**
         * Returns the integer used when starting the current service instance.
         *
         * @return The start id integer.
         */
        protected int getStartId() {
            return mStartId;
        }

        /**
         * Returns the {@link AtomicInteger} latch used when binding to other
         * services. The latch is generally shared with all bind calls in order
         * to let them automatically finish when all bind calls has finished.
         *
         * @return The {@link AtomicInteger} latch.
         */
        protected AtomicInteger getLatch() {
            return mLatch;
        }

        /*
         * (non-Javadoc)
         * @see
         * android.content.ServiceConnection
         * #onServiceConnected(android.content.ComponentName,
         * android.os.IBinder)
         */

        public void onServiceConnected(ComponentName component, IBinder service) {
            try {
                Log.debug(TAG, "Connected to " + component);
                IDataService s = IDataService.Stub.asInterface(service);
                // Request the transmittable content types.
                IDataInformation[] information = s.getDataInformation(12);
                // Entries without a uri or a first content type are not registered.
                for (int i = 0; i < information.length; i++) {
                    IDataInformation info = information[i];

                    // We are only interested in services registering at least a
                    // transmittable.
                    if (info.uri != null
                            && info.transmittable != null && info.transmittable.length > 0
                            && info.transmittable[0] != null
                            && info.transmittable[0].ctType != null) {
                        // Attempt to get the label from the service manifest if
                        // we didn't get one from the service itself.
                        if (info.name == 0) {
                            // Uses the label resource from the manifest. On failure the name stays
                            // 0.
                            try {
                                ServiceInfo serviceInfo = getPackageManager().getServiceInfo(
                                        component, PackageManager.GET_META_DATA);
                                info.name = serviceInfo.labelRes;
                            } catch (PackageManager.NameNotFoundException ex) {
                                Log.warn(TAG,
                                        "Error retrieving service label from " + component, ex);
                            }
                        }
                        onServiceInformation(info, component);
                    }
                }
            } catch (RemoteException ex) {
                Log.warn(TAG, "Error retrieving IDataInformation from " + component, ex);
            } finally {
                // Notify the handler that this connection has finished.
                Handler handler = getHandler();
                // Sent in finally so every connected service counts down the latch exactly once,
                // even after a RemoteException. Without it MSG_PACKAGE_FINISH would never be sent.
                // Unbinding here releases the service as soon as its information has been read.
                handler.sendMessage(handler.obtainMessage(MSG_PACKAGE_LATCH, mStartId, 0, mLatch));
                unbindService(this);
            }
        }

        /*
         * (non-Javadoc)
         * @see
         * android.content.ServiceConnection
         * #onServiceDisconnected(android.content.ComponentName)
         */

        public void onServiceDisconnected(ComponentName component) {
            // Does nothing.
        }
    }

    // ===========================================================
    // Handler
    // ===========================================================

    protected class MaintenanceHandler extends Handler {

        public MaintenanceHandler(Looper looper) {
            super(looper);
        }

        /*
         * (non-Javadoc)
         * @see android.os.Handler#handleMessage(android.os.Message)
         */

        @Override
        public void handleMessage(Message msg) {
            android.util.Log.d(TAG, "handleMessage: " + msg);

            // Every path that completes ends with MSG_EXIT.
            switch (msg.what) {
                case MSG_BOOT:
                    Log.debug(TAG, "MSG_BOOT (" + msg.arg1 + ")");
                    EverdroidMaintenanceService.this.onBootCompleted();
                    next(msg, MSG_EXIT);
                    break;
                case MSG_PACKAGE_ALL:
                    Log.debug(TAG, "MSG_PACKAGE_ALL (" + msg.arg1 + ")");
                    // A null filter discovers all packages. A false return means the bound
                    // connections will send MSG_PACKAGE_LATCH instead.
                    if (EverdroidMaintenanceService.this.onPackageDiscovery(null, msg.arg1)) {
                        next(msg, MSG_PACKAGE_FINISH);
                    }
                    break;
                case MSG_PACKAGE_REPLACED:
                    Log.debug(TAG, "MSG_PACKAGE_REPLACED (" + msg.arg1 + ", " + msg.obj + ")");
                    if (EverdroidMaintenanceService.this.onPackageDiscovery((String) msg.obj, msg.arg1)) {
                        next(msg, MSG_PACKAGE_FINISH);
                    }
                    break;
                case MSG_PACKAGE_ADDED:
                    Log.debug(TAG, "MSG_PACKAGE_ADDED (" + msg.arg1 + ", " + msg.obj + ")");
                    if (EverdroidMaintenanceService.this.onPackageDiscovery((String) msg.obj, msg.arg1)) {
                        next(msg, MSG_PACKAGE_FINISH);
                    }
                    break;
                case MSG_PACKAGE_REMOVED:
                    Log.debug(TAG, "MSG_PACKAGE_REMOVED (" + msg.arg1 + ", " + msg.obj + ")");
                    if (EverdroidMaintenanceService.this.onPackageRemoved((String) msg.obj)) {
                        next(msg, MSG_PACKAGE_FINISH);
                    }
                    break;
                case MSG_PACKAGE_LATCH:
                    Log.debug(TAG, "MSG_PACKAGE_LATCH (" + msg.arg1 + ")");
                    AtomicInteger latch = (AtomicInteger) msg.obj;
                    // Only the message that brings the count to 0 moves on to MSG_PACKAGE_FINISH.
                    if (latch.decrementAndGet() == 0) {
                        next(msg, MSG_PACKAGE_FINISH);
                    }
                    break;
                case MSG_PACKAGE_FINISH:
                    Log.debug(TAG, "MSG_PACKAGE_FINISH (" + msg.arg1 + ")");

                    // Notify child classes that we are finishing the discovery.
                    EverdroidMaintenanceService.this.onPackageDiscoveryFinished();
                    next(msg, MSG_EXIT);
                    break;
                case MSG_EXIT:
                    Log.debug(TAG, "MSG_EXIT (" + msg.arg1 + "), stopping service");
                    // needsReschedule is false. stopSelf receives the start id carried in arg1.
                    EverdroidMaintenanceService.this.jobFinished(mJobs.remove(msg.arg1), false);
                    EverdroidMaintenanceService.this.stopSelf(msg.arg1);
                    break;
            }
        }

        /**
         * Carries arg1 forward and drops obj.
         */
        private void next(Message msg, int what) {
            sendMessage(obtainMessage(what, msg.arg1, 0));
        }
    }
}
