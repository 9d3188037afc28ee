/*
 * Gates work behind runtime permissions: a request method either finds the permissions already
 * held and calls the subclass's onPermissionsGranted at once, or asks the permission model to
 * request them. The system's answer is only recorded in onRequestPermissionsResult and acted on in
 * onResumeFragments, which either grants or shows a dialog whose dismissal finishes the activity.
 */
package app.controller;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import app.controller.fragment.PermissionsRequiredDialogFragment;
import app.permission.PermissionConfigMobitel;
import app.permission.PermissionInterface;
import app.permission.PermissionManager;
import app.permission.PermissionModel;

public abstract class AbstractPermissionActivity extends FragmentActivity
        implements PermissionsRequiredDialogFragment.PermissionsRequiredDialogListener {
    /**
     * The permission result is stored here and handled later in
     * onResumeFragments()
     */
    private boolean mReturningWithPermissionResult;
    private int mRequestCode;
    private boolean mPermissionsGranted;

    private PermissionInterface mPermissionModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPermissionModel = new PermissionModel(new PermissionConfigMobitel());
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        if (mReturningWithPermissionResult) {
            if (mPermissionsGranted) {
                onPermissionsGranted(mRequestCode);
            } else {
                // A refusal shows the required-permissions dialog; dismissing it calls
                // permissionDialogDismissed, which finishes this activity.
                PermissionsRequiredDialogFragment.newInstance().show(getSupportFragmentManager(), "dialog");
            }
            // Cleared so that a later resume without a new permission result does not repeat the
            // grant or the dialog.
            mReturningWithPermissionResult = false;
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        mPermissionsGranted = PermissionManager.isResultGranted(grantResults);
        mReturningWithPermissionResult = true;
        // is field so that it works in onResumeFragments()
        this.mRequestCode = requestCode;
    }

    protected final void requestStartUpPermissions() {
        // When the permissions are already held, the grant callback runs before this method
        // returns; startup and login requests always pass request code 0.
        if (mPermissionModel.hasRequiredStartupPermissions(this)) {
            onPermissionsGranted(0);
        } else {
            mPermissionModel.requestStartupPermissions(this, 0);
        }
    }

    protected final void requestLoginPermissions() {
        if (mPermissionModel.hasRequiredLoginPermissions(this)) {
            onPermissionsGranted(0);
        } else {
            mPermissionModel.requestLoginPermissions(this, 0);
        }
    }

    protected final void requestSyncPermissions(int requestCode) {
        if (mPermissionModel.hasRequiredSyncPermissions(this)) {
            onPermissionsGranted(requestCode);
        } else {
            mPermissionModel.requestSyncPermissions(this, requestCode);
        }
    }

    /**
     * Called from a request method when the permissions are already held, or on the resume after a
     * granted result, with that request's code.
     */
    protected abstract void onPermissionsGranted(int requestCode);

    @Override
    public void permissionDialogDismissed() {
        finish();
    }
}
