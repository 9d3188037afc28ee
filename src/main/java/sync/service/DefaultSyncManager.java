package sync.service;

import android.content.Context;
import android.net.Uri;

import java.util.logging.Logger;

import se.melterel.keso.sync.transport.Transport;

/**
 * SyncManager that creates a single-use SyncOperation in every newSyncOperation() call
 */
public class DefaultSyncManager extends BasicSyncManager<BasicOMADSListener, BasicSyncOperation<BasicOMADSListener>>
{
    /**
     * @param context         Context
     * @param callbackList    Callback list
     * @param settingsLoader  SettingsLoader
     * @param transportFactory Factory for Transports
     * @param logger          Logger 
     */
	public DefaultSyncManager(Context context,
            Product.AbstractISyncCallbackList callbackList,
            BasicSettingsLoader settingsLoader,
            TransportFactory<?> transportFactory,
            Logger logger)
	{
		super(context, callbackList, settingsLoader, transportFactory, logger);
	}

	@Override
	protected BasicSyncOperation<BasicOMADSListener> newSyncOperation(Uri reference, long localId, long[] serverIds, boolean outgoing)
	{
		Logger logger = getLogger();
		Transport transport = getTransportFactory().newInstance();
		BasicOMADSListener listener = new BasicOMADSListener(reference, getSettingsLoader(), getCallbackList());
		BasicSyncOperation<BasicOMADSListener> syncOperation = new BasicSyncOperation<BasicOMADSListener>(getContext(), transport, listener, logger);

		syncOperation.setSessionSettings(getSettingsLoader(), reference, localId, serverIds, outgoing);

		// Result codes that are reported as errors on cancel
		syncOperation.setErrorOnCancel(1, 536870920);
		
		syncOperation.setNotificationCallback(new BasicNotifiedISyncCallback(getContext(), reference));
		return syncOperation;
	}
}
