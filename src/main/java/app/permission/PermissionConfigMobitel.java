package app.permission;

import android.Manifest;

/**
 * The permissions of this app's stages. Startup needs what the maintenance receiver it notifies
 * requires, login the phone state its requests read the device id from, and a sync the contacts,
 * calendar and SMS stores it synchronizes.
 */
public class PermissionConfigMobitel implements PermissionConfig {

    private static final String[] STARTUP = {
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.READ_PHONE_STATE,
    };

    private static final String[] LOGIN = {
            Manifest.permission.READ_PHONE_STATE,
    };

    private static final String[] SYNC = {
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CALENDAR,
            Manifest.permission.WRITE_CALENDAR,
            Manifest.permission.READ_SMS,
    };

    @Override
    public String[] getStartupPermissions() {
        return STARTUP.clone();
    }

    @Override
    public String[] getLoginPermissions() {
        return LOGIN.clone();
    }

    @Override
    public String[] getSyncPermissions() {
        return SYNC.clone();
    }
}
