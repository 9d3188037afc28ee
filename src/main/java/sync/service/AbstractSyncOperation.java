package sync.service;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.util.logging.Logger;

import se.melterel.keso.sync.ClientSettings;
import se.melterel.keso.sync.SyncException;
import se.melterel.keso.sync.protocol.OMADS12Protocol;
import se.melterel.keso.sync.protocol.OMADSListener;
import se.melterel.keso.sync.protocol.OMADSState;
import se.melterel.keso.sync.protocol.SyncMLClient;
import se.melterel.keso.sync.transport.HttpTransport;
import se.melterel.keso.sync.transport.Transport;

import sync.service.log.Log;

/**
 * One OMA DS session, run once by a {@link AbstractSyncManager}. {@link #run()} asks
 * {@link #onBeforeSync()} whether to sync, lets {@link #onClientSettings(ClientSettings)} fill the
 * settings, runs the session and always ends with {@link #onAfterSync(ClientSettings, boolean)}.
 */
public abstract class AbstractSyncOperation<ListenerType extends OMADSListener> implements Runnable {

    private static final String TAG = "SYNCML/OPERATION";

    private static final int STATE_QUEUED = 0;
    private static final int STATE_RUNNING = 1;
    private static final int STATE_DONE = 2;

    private final Context mContext;
    private final Transport mTransport;
    private final ListenerType mListener;
    private final SyncMLClient mClient;

    /** Changed under this object's lock, the lock subclasses take to look at the state. */
    private int mState;
    private volatile boolean mSuspended;
    private volatile boolean mCancelled;
    private volatile boolean mSuccessful;

    /**
     * The session speaks OMA DS 1.2 over the transport and reports to the listener.
     */
    public AbstractSyncOperation(Context context, Transport transport, ListenerType listener, Logger logger) {
        this(context, transport, listener,
                new SyncMLClient(new OMADS12Protocol(logger, listener), OMADSState.INSTANCE, transport, logger), logger);
    }

    /**
     * @param transport the client's transport, released when the operation ends
     */
    public AbstractSyncOperation(Context context, Transport transport, ListenerType listener, SyncMLClient client,
            Logger logger) {
        if (context == null || listener == null || client == null) {
            throw new NullPointerException("invalid parameters");
        }
        mContext = context;
        mTransport = transport;
        mListener = listener;
        mClient = client;
        mState = STATE_QUEUED;
    }

    /**
     * The session goes over HTTP with a client of its own.
     */
    public AbstractSyncOperation(Context context, ListenerType listener, Logger logger) {
        this(context, new HttpTransport(logger), listener, logger);
    }

    public ListenerType getListener() {
        return mListener;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * @return true once {@link #suspend()} was called
     */
    public final boolean isSuspended() {
        return mSuspended;
    }

    /**
     * @return true from the start of {@link #run()} until it ends
     */
    public final boolean isRunning() {
        synchronized (this) {
            return mState == STATE_RUNNING;
        }
    }

    /**
     * @return true once {@link #run()} has ended
     */
    public final boolean isDone() {
        synchronized (this) {
            return mState == STATE_DONE;
        }
    }

    /**
     * @return true when the last run ended with a finished session
     */
    final boolean isSuccessful() {
        return mSuccessful;
    }

    /**
     * A session that fails before it reaches the server, because the settings could not be loaded
     * or held no store, ends as the engine ends one without stores: started, then failed with
     * {@link SyncException.Error#StoreRequired}.
     */
    @Override
    public void run() {
        synchronized (this) {
            // An operation runs once; a queued duplicate of the runnable does nothing.
            if (mState != STATE_QUEUED) {
                return;
            }
            mState = STATE_RUNNING;
        }
        final ClientSettings settings = new ClientSettings();
        boolean status = false;
        try {
            if (!mCancelled && onBeforeSync()) {
                SyncException error = null;
                try {
                    if (!onClientSettings(settings)) {
                        error = new SyncException(SyncException.Error.StoreRequired, "No client settings loaded");
                    }
                } catch (SyncException e) {
                    error = e;
                }
                if (error != null) {
                    Log.warn(TAG, "Cannot start synchronization: " + error.getError());
                    mListener.onSessionStarted();
                    mListener.onSessionError(error);
                    mListener.onSessionEnded(false);
                } else if (!mCancelled) {
                    // The client reports every failure of the session to the listener itself.
                    mClient.synchronize(settings);
                    status = true;
                }
            }
        } catch (SyncException e) {
            Log.warn(TAG, "Synchronization failed: " + e.getError(), e);
        } catch (IOException e) {
            Log.warn(TAG, "Synchronization failed", e);
        } finally {
            mSuccessful = status;
            try {
                onAfterSync(settings, status);
            } finally {
                if (mTransport instanceof HttpTransport) {
                    ((HttpTransport) mTransport).release();
                }
                synchronized (this) {
                    mState = STATE_DONE;
                }
            }
        }
    }

    /**
     * Cancels the operation: a queued one will not sync, a running session is ended.
     */
    public void cancel() {
        mCancelled = true;
        onCancel();
        if (isRunning()) {
            mClient.suspendAsync();
        }
    }

    /**
     * Suspends the operation: a queued one reports itself suspended when it runs, a running
     * session is ended.
     */
    public void suspend() {
        mSuspended = true;
        if (isRunning()) {
            mClient.suspendAsync();
        }
    }

    /**
     * @return false to end the run without a session
     */
    protected abstract boolean onBeforeSync();

    /**
     * Fills the settings of the session: server, credentials, device information and stores.
     *
     * @return false when no session can be run with them
     */
    protected abstract boolean onClientSettings(ClientSettings clientSettings) throws SyncException;

    /**
     * Called at the end of every run, whatever happened before.
     *
     * @param status true when the session finished
     */
    protected abstract void onAfterSync(ClientSettings clientSettings, boolean status);

    /**
     * Called by {@link #cancel()} before a running session is ended.
     */
    protected abstract void onCancel();

    /**
     * @return what tells which requests this operation serves, and merges equal ones into it
     */
    protected abstract Identifier getIdentifier();

    /**
     * Tells which sync requests an operation serves.
     */
    public interface Identifier {

        /**
         * Merges the request of {@code operation} into {@code candidate}, the operation of this
         * identifier, while it waits to run.
         *
         * @return true when {@code candidate} now serves {@code operation}'s request
         */
        boolean join(AbstractSyncOperation<?> candidate, AbstractSyncOperation<?> operation);

        /**
         * @return true when both identifiers sync the same account
         */
        boolean isSameService(Identifier identifier);

        /**
         * @return the account URI synced
         */
        Uri getUri();
    }
}
