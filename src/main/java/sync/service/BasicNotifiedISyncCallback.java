package sync.service;

import android.app.Notification;
import android.content.Context;
import android.net.Uri;

/**
 * Shows the product's notification for a sync of one account while it runs, and after it failed.
 */
public class BasicNotifiedISyncCallback extends AbstractNotifiedISyncCallback {

    /** The id of the notification shown, valid while {@link #isShowing()}. */
    private int mNotificationId;

    public BasicNotifiedISyncCallback(Context context, Uri uri) {
        super(context, uri, null);
    }

    @Override
    protected void show(boolean running, boolean finished, boolean successful) {
        final SyncResources resources = SyncApplication.getSyncResources(getContext());
        final Notification notification = resources.getNotification(getUri(), false, running, finished);
        if (notification != null) {
            mNotificationId = resources.getNotificationId(getUri(), false, running, finished);
            getNotificationManager().notify(mNotificationId, notification);
            setShowing(true);
        } else {
            hide();
        }
    }

    @Override
    protected void hide() {
        if (isShowing()) {
            getNotificationManager().cancel(mNotificationId);
            setShowing(false);
        }
    }

    @Override
    protected boolean visible(boolean running, boolean finished, boolean successful) {
        return running || (finished && !successful);
    }
}
