/*
 * Checks and requests Android runtime permissions. Below API 23 every check reports granted and
 * requests do nothing. A request asks only for the permissions not yet granted, found one by one
 * through the single-permission check.
 */
package sync.service.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.M)
public class PermissionManager {

    private static final String TAG = "PermissionManager";

    private PermissionManager() {}

    /**
     * Returns quietly on a null activity or array. When everything is already granted, no request
     * is made, so the activity's permission callback for requestCode never fires.
     */
    public static void requestRequiredPermissions(Activity activity, int requestCode,
            String[] requiredPermissions) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;

        if (activity == null || requiredPermissions == null) return;
        List<String> notGranted = permissionsNotGranted(activity, requiredPermissions);
        if (notGranted.size() > 0) {
            activity.requestPermissions(notGranted.toArray(new String[notGranted.size()]), requestCode);
        }
    }

    /**
     * Null arguments throw instead of returning false. The loop stops at the first permission not
     * granted, and an empty array returns true.
     */
    public static boolean isGranted(Context context, String[] permissions) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;

        if (context == null || permissions == null) {
            throw new IllegalArgumentException();
        }
        for (String permission : permissions) {
            if (!isGranted(context, permission)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A null or empty permission name throws IllegalArgumentException.
     */
    public static boolean isGranted(Context context, String permission) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;

        if (context == null || TextUtils.isEmpty(permission)) {
            throw new IllegalArgumentException();
        }
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Keeps the input order and any duplicates.
     */
    private static List<String> permissionsNotGranted(Context context, String[] permissions) {
        List<String> permissionsNotGranted = new ArrayList<>();
        for (String permission : permissions) {
            if (!isGranted(context, permission)) {
                permissionsNotGranted.add(permission);
            }
        }
        return permissionsNotGranted;
    }
}
