/*
 * Walks the first launch in Robolectric from the package's launch intent through the permission
 * screen, the terms dialog and the Register and Login buttons, handing each screen's started
 * Intent to the next activity it builds. The permission activity must ask for the three
 * permissions and get a granted result between pause and resume before it starts StartupActivity
 * and finishes. The terms must then be accepted before the buttons exist.
 */
package app.controller;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.Button;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;

import si.meldalio.rokovnik.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    /** Launcher -> startup permissions granted -> terms accepted -> Register and Login. */
    @Test
    public void launcherPermissionsTermsThenRegisterOrLogin() {
        Application app = RuntimeEnvironment.getApplication();
        // The intent is resolved from the manifest's launcher entry, so the assertion below checks
        // that the permission activity really is that entry.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<AquireStartupPermissionsActivity> launcher =
                Robolectric.buildActivity(AquireStartupPermissionsActivity.class, launch).setup();
        AquireStartupPermissionsActivity permissions = launcher.get();
        assertEquals(permissions.getComponentName(), launch.getComponent());

        PermissionsRequest request = shadowOf(permissions).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_PHONE_STATE), Arrays.asList(request.requestedPermissions));
        // Robolectric records the system permission dialog as a started activity with this action.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(permissions).getNextStartedActivity().getAction());
        launcher.pause();
        shadowOf(app).grantPermissions(request.requestedPermissions);
        // new int[3] holds three zeros, each equal to PackageManager.PERMISSION_GRANTED, matching
        // the grant made on the shadow application just above.
        permissions.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[3]);
        launcher.resume();
        Intent next = shadowOf(permissions).getNextStartedActivity();
        assertEquals(StartupActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(permissions.isFinishing());

        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class, next).setup().get();
        AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.app_terms_of_service_header), shadowOf(terms).getTitle());
        // Before acceptance the register button is absent from the view hierarchy, not merely
        // hidden.
        assertNull(startup.findViewById(R.id.register_button));
        terms.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Dialog button clicks reach their listener through a message on the main looper, so
        // idling runs the acceptance before the checks below.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.getSharedPreferences(StartupActivity.PREFS_NAME, 0).getBoolean(StartupActivity.TERMS_ACCEPTED, false));

        Button register = startup.findViewById(R.id.register_button);
        Button login = startup.findViewById(R.id.login_button);
        assertTrue(register.isShown() && login.isShown());
        register.performClick();
        assertEquals(CreateUserActivity.class.getName(), shadowOf(startup).getNextStartedActivity().getComponent().getClassName());
        // getNextStartedActivity removes the intent it returns, so this check sees only the intent
        // started by the login click.
        login.performClick();
        assertEquals(SSOActivity.class.getName(), shadowOf(startup).getNextStartedActivity().getComponent().getClassName());
    }
}
