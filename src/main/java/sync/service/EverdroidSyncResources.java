/*
 * Supplies device, version, name-parsing and notification details to the sync layer, taken from
 * Android build constants, the app's own package info and its string and array resources. The sync
 * and maintenance service classes are fixed in static fields and returned by the two overridden
 * getters. Notification ids come from the source URI's hash, or from a fixed number for server
 * alerts.
 */
package sync.service;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;

import java.util.HashMap;

import si.meldalio.rokovnik.R;

import sync.service.maintenance.BasicMaintenanceService;

import zaldero.rpc.contacts.NameSplitter;

class EverdroidSyncResources implements SyncResources {

    public static final Class<? extends AbstractSyncService<?, ?, ?>> SYNC_SERVICE = EverdroidSyncService.class;
	public static final Class<? extends Service> MAINTENANCE_SERVICE = BasicMaintenanceService.class;
    private final Context mContext;
    private final HashMap<Integer, Notification> mNotifications;

    
    @Override
    public Class<? extends AbstractSyncService<?, ?, ?>> getSyncService() {
        return SYNC_SERVICE;
    }

	@Override
	public Class<? extends Service> getMaintenanceService() {
		return MAINTENANCE_SERVICE;
	}

    
    public EverdroidSyncResources(Context context) {
        mContext = context;
        mNotifications = new HashMap<Integer, Notification>();
    }

    
    /**
     * Firmware version is the build's incremental identifier, not a separate firmware value.
     */
    public String getDefInfFirmwareVersion() {
        return android.os.Build.VERSION.INCREMENTAL;
    }

    public String getDevInfDeviceType() {
        return mContext.getString(R.string.devInfDeviceType);
    }

    /**
     * Hardware version reports the Android OS release string, since the code reads VERSION.RELEASE
     * rather than a hardware field.
     */
    public String getDevInfHardwareVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    /**
     * The manufacturer getter returns BRAND, while the OEM getter below returns MANUFACTURER.
     */
    public String getDevInfManufacturer() {
        return android.os.Build.BRAND;
    }

    public String getDevInfModel() {
        return android.os.Build.MODEL;
    }

    public String getDevInfOEM() {
        return android.os.Build.MANUFACTURER;
    }

    /**
     * Reads this app's own versionName and falls back to "0.0.0" only when the package lookup
     * throws.
     */
    public String getDevInfSoftwareVersion() {
        final PackageManager pm = mContext.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(mContext.getPackageName(), 0);
            return pi.versionName;
        }
        catch (PackageManager.NameNotFoundException exc) {}
        return "0.0.0";
    }

    public String getHttpUserAgent() {
        // Concatenates a fixed prefix with the software version, so a lookup failure yields the
        // prefix followed by "/0.0.0".
        return "TTS-Android-Mobitel/" + getDevInfSoftwareVersion();
    }

    /**
     * Builds a new NameSplitter on every call from four resource arrays: name prefixes, last-name
     * prefixes, name suffixes and conjunctions.
     */
    public NameSplitter getNameSplitter() {
        Resources res = mContext.getResources();
        return new NameSplitter(res.getStringArray(R.array.name_prefixes),
                                res.getStringArray(R.array.last_name_prefixes),
                                res.getStringArray(R.array.name_suffixes),
                                res.getStringArray(R.array.name_conjunctions));
    }

    /**
     * Re-read from resources on each call; the units are whatever the resource array holds.
     */
    public int[] getRepeatingSyncIntervals() {
        return mContext.getResources().getIntArray(R.array.sync_intervals_values);
    }
    
    public Notification getNotification(Uri source, boolean multiProfile, boolean progress, boolean second) {
        return null;
    }

	@Override
	public int getNotificationId(Uri source, boolean multiProfile, boolean progress, boolean second) {
		// The id depends only on the source URI, so all four flag combinations for one source
		// share one id; a null source throws NullPointerException.
		return source.hashCode();
	}
	
	public Notification getServerAlertedNotification(Uri source, boolean hidden, long[] vibratePattern, int lights) {
        return null;
    }
	
	public int getServerAlertedNotificationId(Uri source) {
		// Server-alert notifications share this one id whatever the source.
		return 123287223;
	}
	
}
