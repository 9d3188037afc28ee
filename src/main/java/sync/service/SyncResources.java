package sync.service;

import android.app.Notification;
import android.app.Service;
import android.net.Uri;

import zaldero.rpc.contacts.NameSplitter;

/**
 * What the product gives the sync layer: its services, the device information sent to servers,
 * name splitting rules, sync intervals and notifications. {@link SyncApplication#getSyncResources}
 * returns the instance of the running app.
 */
public interface SyncResources {

    /**
     * @return the service that serves ISyncService and runs the syncs
     */
    Class<? extends AbstractSyncService<?, ?, ?>> getSyncService();

    /**
     * @return the service that keeps the registry of data services up to date, or null when the
     *         registry is filled statically from the manifest
     */
    Class<? extends Service> getMaintenanceService();

    String getDefInfFirmwareVersion();

    String getDevInfDeviceType();

    String getDevInfHardwareVersion();

    String getDevInfManufacturer();

    String getDevInfModel();

    String getDevInfOEM();

    String getDevInfSoftwareVersion();

    String getHttpUserAgent();

    NameSplitter getNameSplitter();

    /**
     * @return the repeating sync intervals in milliseconds, indexed by an account's sync type
     */
    int[] getRepeatingSyncIntervals();

    /**
     * @return the notification showing the state of a sync of the source, or null for none
     */
    Notification getNotification(Uri source, boolean multiProfile, boolean progress, boolean second);

    int getNotificationId(Uri source, boolean multiProfile, boolean progress, boolean second);

    /**
     * @return the notification asking the user to accept a sync the server asked for, or null for
     *         none
     */
    Notification getServerAlertedNotification(Uri account, boolean mustAsk, long[] databaseIds, int sessionId);

    int getServerAlertedNotificationId(Uri account);
}
