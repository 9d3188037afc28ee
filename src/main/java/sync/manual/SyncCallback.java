package sync.manual;

import android.os.RemoteException;

import core.util.Log;

import sync.service.rpc.ISyncCallback;

/**
 * Class which controls the {@link SynchronizationSession} and collects data
 * from the receiver thread in the Synchronization Service.
 */
public class SyncCallback extends ISyncCallback.Stub
{
	private static final String				TAG	= SyncCallback.class.getSimpleName();
	
	private final SynchronizationSession	mSession;

	private final OnSessionListener			mSessionListener;

	private final String					mUri;

	/**
	 * Constructor
	 * 
	 * @param uri
	 *            the uri of the account
	 * @param session
	 *            the used session
	 * @param listener
	 *            the used listener for the session
	 */
	public SyncCallback(final String uri, final SynchronizationSession session, final OnSessionListener listener)
	{
		// The uri and session are required because same() and the counters dereference them. The
		// listener is not checked here.
		if ((session == null) || (uri == null))
			throw new NullPointerException();

		mUri = uri;
		mSession = session;
		mSessionListener = listener;
	}

	@Override
	public void onDatabaseSynchronizationStart(final String uri, final long database) throws RemoteException
	{
		if (same(uri))
			mSessionListener.startDatabase(database);
	}

	@Override
	public void onDatabaseSynchronizationEnd(final String uri, final long database) throws RemoteException
	{
		if (same(uri))
			mSessionListener.endDatabase(database);
	}

	@Override
	public void onItemsReceived(final String uri, final int added, final int updated, final long database)
			throws RemoteException
	{
		if (same(uri))
		{
			// The counters are updated before the listener reads them from the session.
			mSession.addReceivedItems(added, updated, database);
			if (mSessionListener != null)
				mSessionListener.onCounterUpdate(mSession, database);
		}
	}

	@Override
	public void onItemsSent(final String uri, final int added, final int updated, final long database)
			throws RemoteException
	{
		if (same(uri))
		{
			mSession.addSentItems(added, updated, database);
			if (mSessionListener != null)
				mSessionListener.onCounterUpdate(mSession, database);
		}
	}

	@Override
	public void onMessage(final String uri, final String message) throws RemoteException
	{
		if (same(uri))
		{
			mSession.addMessage(message);
		}
	}

	@Override
	public void onNumberOfChanges(final String uri, final int expectedChanges, final long database)
			throws RemoteException
	{
		if (same(uri))
			mSessionListener.onNumberOfExpectedChanges(database, expectedChanges);
	}

	@Override
	public void onSynchronizationError(final String uri, final int origin, final int errnum, final boolean fatal,
			final long database) throws RemoteException
	{
		// Logged for every account, but recorded only for this one.
		Log.debug(TAG, "onSynchronizationError()");
		
		if (same(uri))
		{
			mSession.addError(origin, errnum, fatal, database);
		}
	}

	@Override
	public void onSynchronizationJoin(final String uri) throws RemoteException
	{
		// A join of this account's synchronization is handled like a start.
		if (same(uri))
			onSynchronizationStart(uri);
	}

	@Override
	public void onSynchronizationStart(final String uri) throws RemoteException
	{
		// When another account's synchronization starts, it is reported to the listener as
		// blocked.
		if (same(uri))
		{
			if (mSessionListener != null)
				mSessionListener.onSynchronizationJoined(uri);
			mSession.start();
		}
		else
		{
			if (mSessionListener != null)
				mSessionListener.onSynchronizationBlocked(uri);
		}
	}

	@Override
	public void onSynchronizationStop(final String uri, final boolean successful) throws RemoteException
	{
		if (same(uri))
		{
			// Stored in the session before the listener is told, so the listener reads the final
			// state.
			mSession.setSuccessful(successful);
			if (mSessionListener != null)
				mSessionListener.onSynchronizationExited(uri, successful);
		}
		else
		{
			if (mSessionListener != null)
				mSessionListener.onBlockingSynchronizationExited(uri, successful);
		}
	}

	/**
	 * Check if the given uri is equal to the current uri. If not, the receiver
	 * thread of the synchronization service does something for another account.
	 * 
	 * @param uri
	 *            the given uri
	 * @return true, if the uri equals the current uri
	 */
	private boolean same(String uri)
	{
		// False for a null uri, since equals is called on mUri.
		return mUri.equals(uri);
	}

	/**
	 * Interface definition for a callback to be invoked when session receives
	 * new data.
	 */
	public interface OnSessionListener
	{
		public void onCounterUpdate(SynchronizationSession session, long database);

		public void startDatabase(long database);

		public void endDatabase(long database);

		public void onSynchronizationBlocked(String accountUri);

		public void onSynchronizationJoined(String accountUri);

		public void onSynchronizationExited(String accountUri, boolean succesful);

		public void onBlockingSynchronizationExited(String accountUri, boolean succesful);

		public void onNumberOfExpectedChanges(long database, int nbr);
	}
}
