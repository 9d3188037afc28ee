/*
 * Hands out one shared DefaultSyncManager, built over an HTTP transport factory, to every caller
 * and counts its holders. newManager and SharedSyncManager.onDestroy both work under mLock on the
 * inherited reference count. Only the destroy that brings the count to zero tears down the manager
 * and the factory and clears the instance, so the next newManager call builds a fresh one.
 */
package sync.service;

import android.content.Context;

import java.util.logging.Logger;

import se.melterel.keso.sync.transport.HttpTransport;

/**
 * Factory of Android-specific DefaultSyncManagers
 *
 */
public class DefaultSyncManagerFactory extends BasicSyncManagerFactory<BasicOMADSListener,
BasicSyncOperation<BasicOMADSListener>,
DefaultSyncManager,
HttpTransport,
HttpTransportFactory>
{
	protected final Object mLock = new Object();
	protected DefaultSyncManager mInstance;

	public DefaultSyncManagerFactory(Context context)
	{
		super(context);
	}
	
	@Override
	protected HttpTransportFactory newTransportFactory()
	{
		return newHttpTransportFactory();
	}
	
	@Override
	public DefaultSyncManager newManager()
	{
		synchronized(mLock)
		{
			// The count rises on every call, including the first, so each newManager call must be
			// matched by one onDestroy.
			getReferenceCount().incrementAndGet();
			if (mInstance == null)
			{
				mInstance = new SharedSyncManager(getContext(), getCallbackList(), getSettingsLoader(), getTransportFactory(), getLogger());
			}
			return mInstance;
		}
	}
	
	class SharedSyncManager extends DefaultSyncManager
	{
		public SharedSyncManager(Context context,
				Product.AbstractISyncCallbackList callbackList,
				BasicSettingsLoader settingsLoader,
				TransportFactory<?> transportFactory,
				Logger logger)
		{
			super(context, callbackList, settingsLoader, transportFactory, logger);
		}

		@Override
		public void onDestroy(Runnable whenFinished)
		{
			
			synchronized(DefaultSyncManagerFactory.this.mLock)
			{
				if (DefaultSyncManagerFactory.this.getReferenceCount().decrementAndGet() == 0)
				{
					super.onDestroy(whenFinished);
					DefaultSyncManagerFactory.this.onDestroy();
					DefaultSyncManagerFactory.this.mInstance = null;
				}
			}
		}
	}
}
