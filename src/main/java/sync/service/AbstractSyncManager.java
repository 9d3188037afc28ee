package sync.service;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import se.melterel.keso.sync.protocol.OMADSListener;

import sync.service.log.Log;

/**
 * Queues sync operations on the manager's single thread. A request that an operation waiting to
 * run can serve, as its {@link AbstractSyncOperation.Identifier} decides, is merged into it instead
 * of being queued again.
 */
public abstract class AbstractSyncManager<ListenerType extends OMADSListener,
                                          OpType extends AbstractSyncOperation<ListenerType>> extends Manager {

    private static final String TAG = "SYNCML/SYNCMANAGER";

    /** The operations queued or running, oldest first, each with its future. */
    private final ArrayList<Queued> mQueue = new ArrayList<Queued>();

    public AbstractSyncManager(Context context) {
        super(context);
    }

    /**
     * @param uri the account to sync
     * @param sessionId the session id the server asked for, or 0
     * @param databaseIds the databases to sync, or null for all enabled ones
     * @param showAsNotification whether the sync is shown as a notification
     */
    protected abstract OpType newSyncOperation(Uri uri, long sessionId, long[] databaseIds, boolean showAsNotification);

    /**
     * Queues a sync of the account and returns at once.
     */
    public void onSync(Uri uri, long sessionId, long[] databaseIds, boolean showAsNotification) {
        onQueue(newSyncOperation(uri, sessionId, databaseIds, showAsNotification));
    }

    /**
     * Queues a sync of the account and waits for it. When the time-out passes first, the
     * operation is suspended.
     *
     * @return true when the session finished
     */
    public boolean onBlockingSync(Uri uri, long sessionId, long[] databaseIds, boolean showAsNotification, long timeoutMillis)
            throws InterruptedException {
        final Queued queued = onQueue(newSyncOperation(uri, sessionId, databaseIds, showAsNotification));
        if (queued == null) {
            return false;
        }
        try {
            queued.mFuture.get(timeoutMillis, TimeUnit.MILLISECONDS);
            return queued.mOperation.isSuccessful();
        } catch (TimeoutException e) {
            Log.warn(TAG, "Sync of " + uri + " did not end within " + timeoutMillis + " ms, suspending it");
            queued.mOperation.suspend();
        } catch (ExecutionException e) {
            Log.warn(TAG, "Sync of " + uri + " failed", e.getCause());
        } catch (CancellationException e) {
            Log.warn(TAG, "Sync of " + uri + " was cancelled");
        }
        return false;
    }

    /**
     * Cancels the queued and running operations of the account.
     */
    public void cancel(Uri uri) {
        for (Queued queued : getQueued(uri)) {
            queued.mOperation.cancel();
        }
    }

    /**
     * @return the operations of the account that are queued or running, oldest first
     */
    protected ArrayList<OpType> getOperations(Uri uri) {
        final ArrayList<OpType> operations = new ArrayList<OpType>();
        for (Queued queued : getQueued(uri)) {
            operations.add(queued.mOperation);
        }
        return operations;
    }

    private ArrayList<Queued> getQueued(Uri uri) {
        final ArrayList<Queued> result = new ArrayList<Queued>();
        synchronized (mQueue) {
            for (Queued queued : mQueue) {
                if (uri.equals(queued.mOperation.getIdentifier().getUri())) {
                    result.add(queued);
                }
            }
        }
        return result;
    }

    /**
     * Merges the operation into a waiting one of the same account that accepts it, else queues
     * it.
     *
     * @return the entry of the operation that serves the request, or null when nothing can be
     *         queued any more
     */
    private Queued onQueue(OpType operation) {
        final AbstractSyncOperation.Identifier identifier = operation.getIdentifier();
        synchronized (mQueue) {
            for (Queued queued : mQueue) {
                final AbstractSyncOperation.Identifier candidate = queued.mOperation.getIdentifier();
                if (candidate.isSameService(identifier) && candidate.join(queued.mOperation, operation)) {
                    Log.debug(TAG, "Sync of " + identifier.getUri() + " joins the one waiting to run");
                    return queued;
                }
            }
            final Queued queued = new Queued(operation);
            // The queue lock is held while submitting, so the entry is listed before the task can
            // remove it.
            queued.mFuture = onExecute(queued);
            if (queued.mFuture == null) {
                Log.warn(TAG, "Sync of " + identifier.getUri() + " not queued, the manager is destroyed");
                return null;
            }
            mQueue.add(queued);
            return queued;
        }
    }

    /**
     * The executor was replaced and the task queued again: waiters follow the new future.
     */
    @Override
    protected void onRecycledFuture(Runnable runnable, Future<?> future) {
        synchronized (mQueue) {
            for (Queued queued : mQueue) {
                if (queued == runnable || queued.mFuture == runnable) {
                    queued.mFuture = future;
                }
            }
        }
    }

    /**
     * Runs one operation and then takes it off the queue.
     */
    private final class Queued implements Runnable {

        final OpType mOperation;
        volatile Future<?> mFuture;

        Queued(OpType operation) {
            mOperation = operation;
        }

        @Override
        public void run() {
            try {
                mOperation.run();
            } finally {
                synchronized (mQueue) {
                    for (Iterator<Queued> iterator = mQueue.iterator(); iterator.hasNext();) {
                        if (iterator.next() == this) {
                            iterator.remove();
                        }
                    }
                }
            }
        }
    }
}
