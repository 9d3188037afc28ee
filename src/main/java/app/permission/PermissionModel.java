/*
 * Answers permission checks and requests for startup, login and sync by reading the matching list
 * from a PermissionConfig and passing it to PermissionManager's static helpers. Below API 23 every
 * check reports granted and every request does nothing; above that, checks use checkSelfPermission
 * and requests go through the activity.
 */
package app.permission;

import android.app.Activity;
import android.content.Context;

/**
 * Checks and requests permissions for various taks
 */
public class PermissionModel implements PermissionInterface {

    /**
     * Read again on every check or request, so the lists are never cached here.
     */
    private PermissionConfig mConfig;

    /**
     * default contructor
     */
    public PermissionModel() {
        // Uses PermissionConfigKeep when no config is given.
        this(new PermissionConfigKeep());
    }

    public PermissionModel(PermissionConfig config) {
        mConfig = config;
    }

    @Override
    public boolean hasRequiredStartupPermissions(Context context) {
        // On API 23 and up a null context or null list throws IllegalArgumentException; an empty
        // list counts as granted.
        return PermissionManager.isGranted(context,
                mConfig.getStartupPermissions());
    }

    @Override
    public void requestStartupPermissions(Activity activity, int requestCode) {
        // Skipped for a null activity or list; the answer arrives in the activity's permission
        // result callback with requestCode, which isResultGranted can evaluate.
        PermissionManager.requestRequiredPermissions(activity,
                requestCode,
                mConfig.getStartupPermissions());
    }

    @Override
    public boolean hasRequiredLoginPermissions(Context context) {
        return PermissionManager.isGranted(context,
                mConfig.getLoginPermissions());
    }

    @Override
    public void requestLoginPermissions(Activity activity, int requestCode) {
        PermissionManager.requestRequiredPermissions(activity,
                requestCode,
                mConfig.getLoginPermissions());
    }

    @Override
    public boolean hasRequiredSyncPermissions(Context context) {
        return PermissionManager.isGranted(context,
                mConfig.getSyncPermissions());
    }

    @Override
    public void requestSyncPermissions(Activity activity, int requestCode) {
        PermissionManager.requestRequiredPermissions(activity,
                requestCode,
                mConfig.getSyncPermissions());
    }

    @Override
    public boolean hasPermission(Context context, String permission) {
        // An empty or null name throws on API 23 and up.
        return PermissionManager.isGranted(context, permission);
    }

    @Override
    public void requestPermission(Activity activity, String permission, int requestCode) {
        // Wrapped in a one-element array to reuse the list request path.
        String[] permissions = new String[]{permission};
        PermissionManager.requestRequiredPermissions(activity,
                requestCode,
                permissions);
    }

    @Override
    public void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        PermissionManager.requestRequiredPermissions(activity,
                requestCode,
                permissions);
    }

    @Override
    public boolean hasPermissions(Context context, String[] permission) {
        return PermissionManager.isGranted(context, permission);
    }
}
