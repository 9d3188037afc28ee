/*
 * Represents one sync request bound to a server URI, a session id, a set of database ids and a
 * notification flag, which setSessionSettings fills in before the sync runs. Client settings are
 * loaded, committed and destroyed through the BasicSettingsLoader held by the operation. A
 * notification callback is kept registered in the listener's callback list for the life of the
 * sync, and it is always unregistered in onAfterSync. Errors that occur before or instead of a
 * sync are reported as a complete started/error/ended session. BasicIdentifier decides whether a
 * queued operation can absorb a newly requested one, merging their database ids and session ids.
 */
package sync.service;

import android.content.Context;
import android.net.Uri;

import java.util.Arrays;
import java.util.HashSet;
import java.util.logging.Logger;

import se.melterel.keso.sync.ClientSettings;
import se.melterel.keso.sync.SyncException;
import se.melterel.keso.sync.protocol.SyncMLClient;
import se.melterel.keso.sync.transport.Transport;

public class BasicSyncOperation<ListenerType extends BasicOMADSListener> extends AbstractSyncOperation<ListenerType> {

    protected Uri mUri;
    protected long mSessionId;
    protected long[] mDatabaseIds;
    /**
     * This flag is both stored here and pushed to the callback's visibility. isShownAsNotification
     * also requires a callback to be present.
     */
    protected boolean mShowAsNotifications;
    /**
     * The level defaults to 0 and the code to 0, so onCancel reports nothing until
     * setErrorOnCancel supplies a level above -1 and a non-zero code.
     */
    protected int mCancelErrorLevel;
    protected int mCancelErrorCode;
    protected AbstractNotifiedISyncCallback mCallback;
    protected Identifier mIdentifier;
    private BasicSettingsLoader mSettingsLoader;

    public BasicSyncOperation(Context context, Transport transport, ListenerType listener,
            Logger logger) {
        super(context, transport, listener, logger);
    }

    public BasicSyncOperation(Context context, Transport transport, ListenerType listener,
            SyncMLClient client, Logger logger) {
        super(context, transport, listener, client, logger);
    }

    public BasicSyncOperation(Context context, ListenerType listener, Logger logger) {
        super(context, listener, logger);
    }

    public final Uri getUri() {
        return mUri;
    }

    /**
     * The old callback is unregistered before the new one is registered, and passing the current
     * callback again does nothing, so one callback is never registered twice. A new callback
     * receives the current visibility before registration.
     */
    public void setNotificationCallback(AbstractNotifiedISyncCallback callback) {
        synchronized (this) {
            if (mCallback != callback) {
                if (mCallback != null) {
                    ((BasicOMADSListener) getListener()).getCallbackList().unregister(
                            mCallback);
                }

                mCallback = callback;

                if (mCallback != null) {
                    mCallback.setVisible(mShowAsNotifications);

                    ((BasicOMADSListener) getListener()).getCallbackList().register(
                            mCallback);
                }
            }
        }
    }

    public void setSessionSettings(BasicSettingsLoader settingsLoader, Uri uri, long sessionId,
            long[] databaseIds, boolean showAsNotifications) {
        mSettingsLoader = settingsLoader;
        mUri = uri;
        mSessionId = sessionId;
        mDatabaseIds = databaseIds;
        mShowAsNotifications = showAsNotifications;
        // This applies the flag to an already attached callback. If there is none,
        // setNotificationCallback applies the flag later.
        updateNotification(mShowAsNotifications);
    }

    public boolean isShownAsNotification() {
        synchronized (this) {
            return mCallback != null && mShowAsNotifications;
        }
    }

    public void setShowAsNotification(boolean showAsNotification) {
        if (mShowAsNotifications != showAsNotification) {
            mShowAsNotifications = showAsNotification;
            updateNotification(mShowAsNotifications);
        }
    }

    public void setErrorOnCancel(int errorLevel, int errorCode) {
        mCancelErrorLevel = errorLevel;
        mCancelErrorCode = errorCode;
    }

    protected void updateNotification(boolean visible) {
        synchronized (this) {
            if (mCallback != null) {
                mCallback.setVisible(visible);
            }
        }
    }

    @Override
    protected boolean onBeforeSync() {
        // With no network, the error is reported at level 0. With a network but a suspended
        // operation, it is reported at level 1. A missing URI or settings loader also returns
        // false, but without any report to the listener.
        boolean status = new Network(getContext()).isAvailable();
        if (!status) {
            onFatalErrorBeforeSync(0, 268435457);
        } else if (status && isSuspended()) {
            onFatalErrorBeforeSync(1, 536870921);
            status = false;
        }
        return status && (mUri != null) && (mSettingsLoader != null);

    }

    @Override
    protected void onAfterSync(ClientSettings clientSettings, boolean status) {
        try {
            if (status) {
                // Settings are committed only after a successful sync. The finally block still
                // unregisters the callback and destroys the settings when status is false or the
                // commit throws.
                mSettingsLoader.onCommitClientSettings(clientSettings, mUri);
            }
        } finally {
            synchronized (this) {
                if (mCallback != null) {
                    ((BasicOMADSListener) getListener()).getCallbackList()
                            .unregister(mCallback);
                }
            }
            mSettingsLoader.onDestroyClientSettings(clientSettings, mUri);
        }
    }

    @Override
    protected boolean onClientSettings(ClientSettings clientSettings) throws SyncException {
        return mSettingsLoader.onClientSettings(clientSettings, mUri, mSessionId, mDatabaseIds);
    }

    /**
     * Reports a full session (start, fatal error, then end with failure) so that listeners see a
     * closed session even though no sync ran.
     */
    protected void onFatalErrorBeforeSync(int level, int errorCode) {
        ((BasicOMADSListener) getListener()).onSessionStarted();
        ((BasicOMADSListener) getListener()).onError(level, errorCode, true,
                -1L);
        ((BasicOMADSListener) getListener()).onSessionEnded(false);
    }

    @Override
    protected void onCancel() {
        // Nothing is reported while suspended. If the sync is running, the error goes into the
        // live session; otherwise a synthetic session carries it.
        if ((mCancelErrorLevel > -1) && (mCancelErrorCode != 0)
                && !isSuspended()) {
            synchronized (this) {
                if (isRunning()) {
                    ((BasicOMADSListener) getListener()).onError(mCancelErrorLevel,
                            mCancelErrorCode, true, -1L);
                } else {
                    onFatalErrorBeforeSync(mCancelErrorLevel, mCancelErrorCode);
                }
            }
        }
    }

    @Override
    protected Identifier getIdentifier() {
        // The identifier is created on first use and then reused, so an operation always answers
        // with the same identifier object.
        if (mIdentifier == null) {
            mIdentifier = new BasicIdentifier(this);
        }
        return mIdentifier;
    }

    protected static class BasicIdentifier implements Identifier {

        private final BasicSyncOperation<?> mOperation;

        public BasicIdentifier(BasicSyncOperation<?> operation) {
            if (operation == null) {
                throw new NullPointerException();
            }
            mOperation = operation;
        }

        @Override
        public boolean join(AbstractSyncOperation<?> candidate, AbstractSyncOperation<?> operation) {
            synchronized (mOperation) {
                boolean result = false;
                if (!mOperation.isRunning() && !mOperation.isDone()) {
                    if ((candidate == mOperation) && (operation instanceof BasicSyncOperation<?>)) {
                        BasicSyncOperation<?> bso = (BasicSyncOperation<?>) operation;

                        result = true;
                        if (!Arrays.equals(mOperation.mDatabaseIds, bso.mDatabaseIds)) {
                            if ((mOperation.mDatabaseIds != null) && (bso.mDatabaseIds != null)) {
                                HashSet<Long> databaseIds = new HashSet<Long>();

                                for (int i = 0; i < mOperation.mDatabaseIds.length; ++i) {
                                    databaseIds.add(mOperation.mDatabaseIds[i]);
                                }

                                for (int i = 0; i < bso.mDatabaseIds.length; ++i) {
                                    databaseIds.add(bso.mDatabaseIds[i]);
                                }

                                mOperation.mDatabaseIds = new long[databaseIds.size()];
                                int i = 0;

                                for (Long id : databaseIds) {
                                    mOperation.mDatabaseIds[i++] = id.longValue();
                                }
                            } else {
                                mOperation.mDatabaseIds = null;
                            }
                        }

                        if (mOperation.mSessionId != bso.mSessionId) {
                            if ((mOperation.mSessionId == 0) || (bso.mSessionId == 0)) {
                                mOperation.mSessionId = (mOperation.mSessionId == 0) ? bso.mSessionId
                                        : mOperation.mSessionId;
                            } else {
                                result = false;
                            }
                        }

                        if (mOperation.mShowAsNotifications != bso.mShowAsNotifications) {
                            // When the two operations disagree on visibility, the merged operation
                            // is hidden rather than shown.
                            mOperation.setShowAsNotification(false);
                        }
                    }
                } else if (candidate == operation) {
                    result = true;
                }
                return result;
            }
        }

        @Override
        public boolean isSameService(Identifier identifier) {
            boolean same = (identifier == this);

            if (!same && (identifier instanceof BasicIdentifier)) {
                BasicSyncOperation<?> operation = ((BasicIdentifier) identifier).getOperation();

                same = mOperation.mUri.equals(operation.mUri) &&
                        ((mOperation.mSessionId == 0) ||
                         (operation.mSessionId == 0) ||
                         (mOperation.mSessionId == operation.mSessionId));
            }
            return same;
        }

        @Override
        public Uri getUri() {
            return mOperation.getUri();
        }

        @Override
        public boolean equals(Object object) {
            boolean equals = (object == this);
            if (!equals && (object instanceof BasicIdentifier)) {
                BasicSyncOperation<?> operation = ((BasicIdentifier) object).getOperation();

                equals = mOperation.mUri.equals(operation.mUri) &&
                         Arrays.equals(mOperation.mDatabaseIds, operation.mDatabaseIds) &&
                         (mOperation.mSessionId == operation.mSessionId);
            }
            return equals;
        }

        private BasicSyncOperation<?> getOperation() {
            return mOperation;
        }

        @Override
        public int hashCode() {
            int hash = mOperation.mUri.hashCode();
            hash = hash * 7 + Arrays.hashCode(mOperation.mDatabaseIds);
            hash = hash * 3 + Long.valueOf(mOperation.mSessionId).hashCode();
            // The multipliers 7 and 3 only mix the three field hashes. Equal identifiers therefore
            // hash equally, because every input is compared in equals.
            return hash;
        }
    }
}
