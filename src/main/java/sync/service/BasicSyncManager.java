package sync.service;

import android.content.Context;

import java.util.logging.Logger;

/**
 * Holds the collaborators shared by sync operations. All of them are fixed at construction and
 * none can be null afterwards.
 */
public abstract class BasicSyncManager<ListenerType extends BasicOMADSListener, OpType extends BasicSyncOperation<ListenerType>> extends
		AbstractSyncManager<ListenerType, OpType> {
	
	/** The callback list used to return operation status to clients. */
	private final Product.AbstractISyncCallbackList mCallbackList;
	
	/** The settings loader. */
	private final BasicSettingsLoader mSettingsLoader;
	
	/** The transport factory. */
	private final TransportFactory<?> mTransportFactory;
	
	/** The logger. */
	private final Logger mLogger;
	
	/**
	 * Creates a new instance of this manager.
	 * 
	 * @param context
	 *            the context
	 * @param callbackList
	 *            the callback list receiving operation status updates
	 * @param loader
	 *            the settings loader
	 * @param transportFactory
	 *            the transport factory
	 * @param logger
	 *            the global logger
	 * @throws NullPointerException
	 *             if {@code callbackList}, {@code loader}, {@code transportFactory} or {@code logger} is null
	 */
	public BasicSyncManager(Context context, Product.AbstractISyncCallbackList callbackList, BasicSettingsLoader loader, TransportFactory<?> transportFactory,
			Logger logger) {
		// The context is passed to the superclass before the other arguments are checked, and it
		// is not checked here.
		super(context);
		// Each of these four is required, and a single exception reports any missing one.
		if (callbackList == null || loader == null || transportFactory == null || logger == null)
			throw new NullPointerException("invalid parameters");
		mCallbackList = callbackList;
		mSettingsLoader = loader;
		mTransportFactory = transportFactory;
		mLogger = logger;
	}
	
	/**
	 * Returns the callback list used to return operation status to clients.
	 * 
	 * @return the callback list
	 */
	protected Product.AbstractISyncCallbackList getCallbackList() {
		return mCallbackList;
	}
	
	/**
	 * Returns the basic {@link BasicSettingsLoader} instance.
	 * 
	 * @return the settings loader
	 */
	protected BasicSettingsLoader getSettingsLoader() {
		return mSettingsLoader;
	}
	
	/**
	 * Returns the global logger.
	 * 
	 * @return the logger
	 */
	protected Logger getLogger() {
		return mLogger;
	}
	
	/**
	 * Returns the {@link TransportFactory} instance used when executing operations.
	 * 
	 * @return the transport factory
	 */
	protected TransportFactory<?> getTransportFactory() {
		return mTransportFactory;
	}
	
}
