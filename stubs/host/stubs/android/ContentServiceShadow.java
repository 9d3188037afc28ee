package stubs.android;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.SyncStatusObserver;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Stands in for the sync status listeners of Android's content service, which Robolectric's
 * ContentResolver lacks (addStatusChangeListener throws): listeners are kept, and those watching
 * settings are told when a sync setting changes through ContentResolver. Everything else is
 * Robolectric's. Named in src/test/resources/robolectric.properties.
 */
@Implements(ContentResolver.class)
public class ContentServiceShadow extends ShadowContentResolver {

    private static final ArrayList<Listener> sListeners = new ArrayList<Listener>();

    private static final class Listener {
        final int mask;
        final SyncStatusObserver observer;

        Listener(int mask, SyncStatusObserver observer) {
            this.mask = mask;
            this.observer = observer;
        }
    }

    @Implementation
    protected static Object addStatusChangeListener(int mask, SyncStatusObserver callback) {
        Listener listener = new Listener(mask, callback);
        synchronized (sListeners) {
            sListeners.add(listener);
        }
        return listener;
    }

    @Implementation
    protected static void setSyncAutomatically(Account account, String authority, boolean sync) {
        ShadowContentResolver.setSyncAutomatically(account, authority, sync);
        settingsChanged();
    }

    @Implementation
    protected static void setIsSyncable(Account account, String authority, int syncable) {
        ShadowContentResolver.setIsSyncable(account, authority, syncable);
        settingsChanged();
    }

    private static void settingsChanged() {
        ArrayList<Listener> listeners;
        synchronized (sListeners) {
            listeners = new ArrayList<Listener>(sListeners);
        }
        for (Listener listener : listeners) {
            if ((listener.mask & ContentResolver.SYNC_OBSERVER_TYPE_SETTINGS) != 0) {
                listener.observer.onStatusChanged(ContentResolver.SYNC_OBSERVER_TYPE_SETTINGS);
            }
        }
    }

    /**
     * Forgets the listeners; {@link AppProcess} calls it when a test starts a new process.
     */
    static void forgetListeners() {
        synchronized (sListeners) {
            sListeners.clear();
        }
    }
}
