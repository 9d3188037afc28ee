package app.permission;

import android.app.Activity;
import android.content.Context;

public interface PermissionInterface {

    /**
     * Check if app has requied permission at application startup moment
     */
    boolean hasRequiredStartupPermissions(Context context);

    /**
     * Request permission that are needed to application startup
     *
     * @param requestCode used by caller to recognize result
     */
    void requestStartupPermissions(Activity activity, int requestCode);

    /**
     * Check if he app has permission that are needed
     * for successful login to service
     */
    boolean hasRequiredLoginPermissions(Context context);

    /**
     * Request permissions from activity for login moment
     *
     * @param requestCode used by caller to recognize result
     */
    void requestLoginPermissions(Activity activity, int requestCode);

    /**
     * True when every permission configured for sync is granted.
     */
    boolean hasRequiredSyncPermissions(Context context);

    void requestSyncPermissions(Activity activity, int requestCode);

    boolean hasPermission(Context context, String permission);

    /**
     * True only when every name in the array is granted. An empty array yields true.
     */
    boolean hasPermissions(Context context, String[] permission);

    void requestPermission(Activity activity, String permission, int requestCode);

    /**
     * The requestCode comes back with the result so the caller can match it.
     */
    void requestPermissions(Activity activity, String[] permissions, int requestCode);
}
