package sync.manual;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.List;

import sync.service.rpc.ISyncCallback;
import sync.service.rpc.ISyncService;

/**
 * SynchronizationServiceConnection is responsible for connecting with the
 * synchronization service and manage the registration at the service for a
 * specific account.
 */
public class SynchronizationServiceConnection implements ServiceConnection
{
	/** Interface to the currently bound synchronization service */
	private ISyncService					mSyncService;

	/** Registered callback to the synchronization service */
	private ISyncCallback					mSyncCallback;

	/** Local context this connection is bound onto */
	private Context							mContext;

	/** (Binder) Service of the currently synchronization service */
	private IBinder							mService;

	/** Listener for connection changes */
	private OnConnectedListener				mListener;

	/** Whether a binding to the synchronization service is currently held */
	private boolean							mBound;

	/**
	 * Constructor
	 * 
	 * @param context
	 *            the context to onto where to bind
	 * @param callback
	 *            the callback to pass to the synchronization service
	 * @param listener
	 *            the listener for connection events
	 */
	public SynchronizationServiceConnection(Context context, ISyncCallback callback, OnConnectedListener listener)
	{
		mContext = context;
		mSyncCallback = callback;
		mListener = listener;
	}

	/**
	 * Starts the synchronization service and binds to it (if not already
	 * bound).
	 * 
	 * @return the server status (true == started)
	 */
	public boolean start()
	{
		boolean started = false;

		// When a live binder is already held, it is reused and no new bind is made.
		if ((mService != null) && mService.isBinderAlive())
		{
			started = mService.isBinderAlive();
		}
		else
		{
			// look for the implicit intent
			Intent implicitIntent = new Intent("si.meldalio.rokovnik.ISyncService");
			// Binding needs an explicit intent, because Android rejects implicit service intents.
			Intent explicitIntent = createExplicitFromImplicitIntent(mContext, implicitIntent);

			/*
			 * start the service (if it is not started since each service only
			 * runs in one process, else service will be destroyed as normally
			 * longs as one process is alive)
			 */
			started = explicitIntent != null && mContext.startService(explicitIntent) != null;

			if (started)
			{
				// If the bind fails, start() returns false but the started service keeps running.
				started = mContext.bindService(explicitIntent, this, 0);
				mBound = started;
			}
		}

		return started;
	}

	/**
	 * Unbind the activity to the synchronization service by removing the
	 * previously registered callback.
	 */
	public void stop()
	{
		// The callback is unregistered before unbinding. The unbind happens even if unregistering
		// throws.
		if (alive())
		{
			try
			{
				mSyncService.unregisterCallback(mSyncCallback);
			}
			catch (RemoteException ignored)
			{
			}
		}

		if (mBound)
		{
			mContext.unbindService(this);
			mBound = false;
		}
	}

	/**
	 * Set the given account URI as a notification on the current thread on the
	 * synchronization service.
	 * 
	 * @param accountUri
	 *            the uri of the account
	 */
	public void minimize(String accountUri)
	{
		if (alive())
		{
			try
			{
				mSyncService.asNotifiedSynchronization(accountUri);
			}
			catch (RemoteException ignored)
			{
			}
		}
	}

	/**
	 * Cancel the synchronization of the given account URI.
	 * 
	 * @param accountUri
	 *            the given account uri
	 */
	public void cancel(String accountUri)
	{
		if (alive())
		{
			try
			{
				mSyncService.stopSynchronization(accountUri);
			}
			catch (RemoteException ignored)
			{
			}
		}
	}

	/**
	 * Check if the synchronization is working.
	 * 
	 * @return true, if it is working
	 */
	private boolean alive()
	{
		// Needs both references and a binder that is still alive.
		return (mService != null) && (mSyncService != null) && mService.isBinderAlive();
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service)
	{
		mService = service;

		mSyncService = ISyncService.Stub.asInterface(service);

		try
		{
			// The callback is registered before the listener is notified, so a sync started from
			// onConnected already reports here.
			mSyncService.registerCallback(mSyncCallback);

			if (mListener != null)
				mListener.onConnected(mSyncService);
		}
		catch (RemoteException e)
		{
			// On failure the connection unbinds and the listener is not notified.
			mContext.unbindService(this);
			mBound = false;
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name)
	{
		// The listener runs before the references are cleared, so a start() from within it rebinds
		// only if the old binder is dead.
		if (mListener != null)
			mListener.onDisconnected();

		mService = null;
		mSyncService = null;
	}

	/**
	 * Look for the implicit intent
	 * 
	 * @param context
	 *            the context to connect the service to
	 * @param implicitIntent
	 *            the initial implicit intent to look for
	 * @return {@link Intent}
	 */
	private Intent createExplicitFromImplicitIntent(Context context, Intent implicitIntent)
	{
		// Retrieve all services that can match the given intent
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> resInfo = pm.queryIntentServices(implicitIntent, 0);

		// Make sure only one match was found
		if ((resInfo == null) || (resInfo.size() != 1))
		{
			return null;
		}

		// Get component info and create ComponentName
		ResolveInfo serviceInfo = resInfo.get(0);
		String packageName = serviceInfo.serviceInfo.packageName;
		String className = serviceInfo.serviceInfo.name;
		ComponentName component = new ComponentName(packageName, className);

		// Create a new intent. Use the old one for extras and the action
		Intent explicitIntent = new Intent(implicitIntent);

		// Set the component to be explicit
		explicitIntent.setComponent(component);

		return explicitIntent;
	}

	/**
	 * Interface definition for a callback to be invoked when the service has
	 * connected or disconnected
	 */
	public interface OnConnectedListener
	{
		/** Called when a connection to the service was successfully set up */
		public void onConnected(ISyncService service);

		/** Called when the service was disconnected unexpectedly */
		public void onDisconnected();
	}
}
