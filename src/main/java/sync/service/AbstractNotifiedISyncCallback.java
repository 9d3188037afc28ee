package sync.service;

import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.RemoteException;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Follows a single sync URI. Callbacks for any other URI are ignored. Whether to show or hide is
 * left to the subclass hooks.
 */
public abstract class AbstractNotifiedISyncCallback extends Product.AbstractISyncCallback {
    private final Context mContext;
    private final NotificationManager mNotificationManager;
    private final Uri mUri;
    private final String mName;
    private final String mUriString;
    private final AtomicBoolean mRunning;
    private final AtomicBoolean mFinished;

    private boolean mVisible;
    private boolean mShowing;
    private boolean mSuccessful;

    public AbstractNotifiedISyncCallback(Context context, Uri uri, String name) {
        super();

        // The name may be null. The context and URI may not.
        if ((context == null) || (uri == null)) {
            throw new NullPointerException("invalid parameters");
        }

        mContext = context;
        mNotificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        mUri = uri;
        mName = name;
        // Cached because every callback compares the incoming URI string against it.
        mUriString = uri.toString();
        mRunning = new AtomicBoolean(false);
        mFinished = new AtomicBoolean(false);
        mVisible = false;
    }

    /**
     * Indicates whether the status of this callback's adapter is
     * currently visible to the user by other means. While it is,
     * the notification is hidden.
     *
     * <p>Note that this method or it's counterpart setVisible() can
     * be invoked at any time with no restriction on threading.</p>
     *
     * @return <code>true</code> if the status is visible, <code>false</code>
     * otherwise
     */
    public boolean isVisible() {
        synchronized (this) {
            return mVisible;
        }
    }

    public void setVisible(final boolean visible) {
        synchronized (this) {
            // Only an actual change triggers a refresh, so repeating the same value does not
            // redraw.
            if (mVisible != visible) {
                mVisible = visible;
                updateNotification();
            }
        }
    }

    /**
     * Sets the returned value of {@link #isShowing()}.
     * Classes extending AbstractNotifiedISyncCallback
     * should use this method if they use something else
     * than a notification to display information to the
     * user.
     */
    protected void setShowing(final boolean showing) {
        mShowing = showing;
    }

    /**
     * Indicates that this callback is currently displaying
     * it's results.
     *
     * @return <code>true</code> if the result from this callback
     * is displayed to the user or <code>false</code> if not
     */
    protected boolean isShowing() {
        return mShowing;
    }

    public Uri getUri() {
        return mUri;
    }

    protected String getUriString() {
        return mUriString;
    }

    public String getName() {
        return mName;
    }

    protected Context getContext() {
        return mContext;
    }

    protected NotificationManager getNotificationManager() {
        return mNotificationManager;
    }

    /* ISyncCallback implementation */

    @Override
    public void onSynchronizationStart(String uri) throws RemoteException {
        if (mUriString.equals(uri) == true) {
            // State changes and the refresh happen under this object's lock, so updateNotification
            // sees running, finished and success as one consistent set.
            synchronized (this) {
                mFinished.set(false);
                mRunning.set(true);
                mSuccessful = false;
                updateNotification();
            }
        }
    }

    @Override
    public void onSynchronizationJoin(String uri) throws RemoteException {
        // A join is treated as a start: state resets to running and unsuccessful.
        onSynchronizationStart(uri);
    }

    @Override
    public void onSynchronizationStop(final String uri, final boolean successful)
            throws android.os.RemoteException {
        if (mUriString.equals(uri) == true) {
            synchronized (this) {
                mRunning.set(false);
                mFinished.set(true);
                mSuccessful = successful;
                updateNotification();
            }
        }
    }

    /**
     * Hides while no session has started or finished, and also while the status is visible
     * elsewhere. Otherwise the subclass visible() decides. Callers in this class hold this
     * object's lock, and isVisible() re-entering the same monitor does not block.
     */
    protected void updateNotification() {
        final boolean running = mRunning.get();
        final boolean finished = mFinished.get();

        if ((running == false) && (finished == false)) {
            hide();
        } else {
            if (isVisible() == true) {
                hide();
            } else if (visible(running, finished, mSuccessful) == true) {
                show(running, finished, mSuccessful);
            } else {
                hide();
            }
        }
    }

    protected abstract void hide();
    protected abstract void show(boolean running, boolean finished, boolean successful);
    protected abstract boolean visible(boolean running, boolean finished, boolean successful);
}
