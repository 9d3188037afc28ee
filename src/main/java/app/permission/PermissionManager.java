package app.permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

/**
 * Handles all permissions checking and requesting
 */
public class PermissionManager {

    /**
     * TAG for logging
     */
    private static final String TAG = "PermissionManager";

    /**
     * prevent instentiation
     */
    private PermissionManager() {
    }

    /**
     * Request user for permissions
     *
     * @param activity    Activity that is requesting permissions
     * @param requestCode code to identify request result
     * @param permissions permissions to request
     */
    static void requestRequiredPermissions(Activity activity,
                                           int requestCode,
                                           String[] permissions) {
        //pre marshmallow permissions are granted
        if (Build.VERSION.SDK_INT < 23) {
            return;
        }

        // A null activity or array is ignored silently, unlike the checks below, which throw.
        if (activity == null || permissions == null) {
            return;
        }
        activity.requestPermissions(permissions, requestCode);
    }


    /**
     * Method checks if all permissions are granted or nor
     *
     * @param context     Context used for checkSelfPermissions
     * @param permissions permissions that are to be checked
     * @return true if all are granted
     */
    static boolean isGranted(Context context, String[] permissions) {

        //pre marshmallow permissions are granted
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }

        if (context == null || permissions == null) {
            throw new IllegalArgumentException();
        }
        //default is granted
        for (String permission : permissions) {
            if (!isGranted(context, permission)) {
                return false;
            }
        }
        return true;
    }


    /**
     * Verifies if specific permission is granted or not
     *
     * @return true if permission is granted
     */
    static boolean isGranted(Context context, String permission) {

        //pre marshmallow permissions are granted
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }

        //argument preconditions
        if (context == null || TextUtils.isEmpty(permission)) {
            throw new IllegalArgumentException();
        }

        return context.checkSelfPermission(permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Utility to check if all permission requests are granted
     *
     * @param grantResults results of permission request
     * @return true if all permissions are grante
     */
    public static boolean isResultGranted(int[] grantResults) {
        //interrupted or cancelled request delivers no results
        if (grantResults.length == 0) {
            return false;
        }
        //all granted
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_DENIED)
                return false;
        }
        return true;
    }
}
