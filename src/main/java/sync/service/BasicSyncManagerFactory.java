/*
 * Builds and owns the resources that sync managers share: a hash strategy, cached mappings, a
 * callback list, model identifiers, a settings loader built from the first three of those, a
 * logger and a transport factory. The constructor creates them in dependency order, and it creates
 * the transport factory last because the HTTP variant reads the logger and model identifiers.
 * Subclasses supply the transport factory through the abstract hook. Teardown in onDestroy runs
 * once, and only when the shared reference count is zero.
 */
package sync.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import java.security.NoSuchAlgorithmException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.melterel.keso.sync.transport.Transport;

import sync.service.log.AndroidHandler;
import sync.service.log.Log;
import sync.service.provider.CachedMappings;
import sync.service.provider.HashStrategy;

/**
 * The type parameters tie the manager, its operations, its listener and its transport together, so
 * a subclass factory produces a consistently typed set.
 */
public abstract class BasicSyncManagerFactory<ListenerType extends BasicOMADSListener,
                                              OpType extends BasicSyncOperation<ListenerType>,
                                              ManagerType extends BasicSyncManager<ListenerType, OpType>,
                                              TransportType extends Transport,
                                              TransportFactoryType extends TransportFactory<TransportType>>
                                              implements Manager.ManagerFactory<ManagerType> {

    /**
     * The value is 30 seconds in milliseconds. It is used for both the connection timeout and the
     * socket timeout when the service metadata gives none.
     */
    protected static final int DEFAULT_SOCKET_TIMEOUT = 30 * 1000;
    private static final String TAG_SYNCML = "SYNCML/ENGINE";
    /**
     * This is exposed to subclasses through getReferenceCount. While it is above zero, onDestroy
     * releases nothing.
     */
    private final AtomicInteger mReferenceCount;
    /**
     * This flips to true once. Because onDestroy uses getAndSet, the resources are closed at most
     * once even if several callers race to destroy.
     */
    private final AtomicBoolean mDestroyed;
    private final Context mContext;
    private HashStrategy mHashStrategy;
    private CachedMappings mCachedMappings;
    private Product.AbstractISyncCallbackList mCallbackList;
    private ModelIdentifiers mModelIdentifiers;
    private Logger mLogger;
    private BasicSettingsLoader mSettingsLoader;
    private TransportFactoryType mTransportFactory;

    public BasicSyncManagerFactory(Context context) {
        mContext = context;
        mReferenceCount = new AtomicInteger(0);
        mDestroyed = new AtomicBoolean(false);
        // Only the checked NoSuchAlgorithmException is caught here. It is rethrown unchecked, so a
        // factory never exists with its fields half set.
        try {
            setHashStrategy(new HashStrategy(mContext));
            setCachedMappings(new CachedMappings(mContext));
            setCallbackList(new BasicCallbackList());
            setModelIdentifiers(new ModelIdentifiers(mContext));
            // This must follow the three setters above, because the loader is built from their
            // getters.
            setSettingsLoader(new BasicSettingsLoader(mContext, getHashStrategy(), getCachedMappings(), getModelIdentifiers()));
            setLogger(newLogger());
            // newTransportFactory is a subclass hook called from this constructor. It runs before
            // the subclass's own field initializers, so it may use only state set above.
            setTransportFactory(newTransportFactory());
        } catch (NoSuchAlgorithmException e) {
            Log.error(TAG_SYNCML, "Cannot create HashStrategy", e);
            throw new RuntimeException(e);
        }
    }

    protected void onDestroy() {
        // Teardown is skipped while references remain, and a later call is needed once the count
        // reaches zero. Each resource is null-checked because a subclass setter may have replaced
        // it with null.
        if (mReferenceCount.get() == 0) {
            if (!mDestroyed.getAndSet(true)) {
                if (mHashStrategy != null) {
                    mHashStrategy.close();
                }
                if (mCachedMappings != null) {
                    mCachedMappings.close();
                }
                if (mTransportFactory != null) {
                    mTransportFactory.onDestroy();
                }
            }
        }
    }

    protected AtomicInteger getReferenceCount() {
        return mReferenceCount;
    }

    protected AtomicBoolean isDestroyed() {
        return mDestroyed;
    }

    protected Context getContext() {
        return mContext;
    }

    protected Product.AbstractISyncCallbackList getCallbackList() {
        return mCallbackList;
    }

    protected void setCallbackList(Product.AbstractISyncCallbackList callbackList) {
        mCallbackList = callbackList;
    }

    protected ModelIdentifiers getModelIdentifiers() {
        return mModelIdentifiers;
    }

    protected void setModelIdentifiers(ModelIdentifiers modelIdentifiers) {
        mModelIdentifiers = modelIdentifiers;
    }

    protected BasicSettingsLoader getSettingsLoader() {
        return mSettingsLoader;
    }

    protected TransportFactoryType getTransportFactory() {
        return mTransportFactory;
    }

    protected void setSettingsLoader(BasicSettingsLoader settingsLoader) {
        mSettingsLoader = settingsLoader;
    }

    protected void setTransportFactory(TransportFactoryType transportFactory) {
        mTransportFactory = transportFactory;
    }

    protected Logger getLogger() {
        return mLogger;
    }

    /**
     * The logger is anonymous and has parent handlers off, so records go only to the Android
     * handler under the engine tag. Setting FINEST means the logger itself filters nothing.
     */
    protected Logger newLogger() {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new AndroidHandler(TAG_SYNCML));
        logger.setLevel(Level.FINEST);
        return logger;
    }

    protected abstract TransportFactoryType newTransportFactory();

    /**
     * Reads optional timeout and logging settings from the manifest metadata of the application's
     * sync service component, then falls back to the defaults.
     */
    protected HttpTransportFactory newHttpTransportFactory() {
        int connectionTimeout = DEFAULT_SOCKET_TIMEOUT;
        int socketOpTimeout = DEFAULT_SOCKET_TIMEOUT;
        boolean logInput = false;
        boolean logOutput = false;

        Class<?> serviceClass = SyncApplication.getSyncResources(mContext).getSyncService();
        if (serviceClass != null) {
            try {
                ComponentName componentName = new ComponentName(mContext, serviceClass);
                PackageManager packageManager = mContext.getPackageManager();
                ServiceInfo serviceInfo = packageManager.getServiceInfo(componentName, PackageManager.GET_META_DATA);

                if (serviceInfo.metaData != null) {
                    // A missing key yields the 30000 ms default. For example, metadata holding
                    // only http.socketOpTimeout=60000 gives a 30000 ms connect timeout and a 60000
                    // ms socket timeout.
                    connectionTimeout = serviceInfo.metaData.getInt("http.connectionTimeout", DEFAULT_SOCKET_TIMEOUT);
                    socketOpTimeout = serviceInfo.metaData.getInt("http.socketOpTimeout", DEFAULT_SOCKET_TIMEOUT);

                    // "http.log" is the default for both directions
                    boolean log = serviceInfo.metaData.getBoolean("http.log");
                    logInput = serviceInfo.metaData.getBoolean("http.logInput", log);
                    logOutput = serviceInfo.metaData.getBoolean("http.logOutput", log);
                }
            } catch (PackageManager.NameNotFoundException e) {
                // Service not found, keep the defaults
            }
        }

        // The buffer size is fixed at 8192 and is not configurable through metadata.
        HttpTransportFactory httpTransportFactory = newHttpTransportFactory(connectionTimeout,
                                                                            8192,
                                                                            socketOpTimeout);
        // The argument order is output first, then input.
        httpTransportFactory.setPackageLogging(logOutput, logInput);
        httpTransportFactory.setUserAgent(mModelIdentifiers.getUserAgent());
        return httpTransportFactory;
    }

    /**
     * This is the overridable construction step. The shared logger is passed so transport logging
     * goes through the same Android handler.
     */
    protected HttpTransportFactory newHttpTransportFactory(int connectionTimeout, int bufferSize, int socketOpTimeout) {
        return new HttpTransportFactory(mContext,
                                        mLogger,
                                        connectionTimeout,
                                        8192,
                                        socketOpTimeout,
                                        false);
    }

    protected void setLogger(Logger logger) {
        mLogger = logger;
    }

    protected HashStrategy getHashStrategy() {
        return mHashStrategy;
    }

    protected void setHashStrategy(HashStrategy hashStrategy) {
        mHashStrategy = hashStrategy;
    }

    /**
     * Unlike the other accessors, this pair is public.
     */
    public CachedMappings getCachedMappings() {
        return mCachedMappings;
    }

    public void setCachedMappings(CachedMappings cachedMappings) {
        mCachedMappings = cachedMappings;
    }
}
