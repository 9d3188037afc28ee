/*
 * Requests startup permissions as soon as it is created; once they are granted it broadcasts an
 * application-created action to the maintenance receiver, opens StartupActivity and finishes
 * itself.
 */
package app.controller;

import android.content.Intent;
import android.os.Bundle;

import si.meldalio.rokovnik.R;

import sync.service.EverdroidMaintenanceReceiver;

public class AquireStartupPermissionsActivity extends AbstractPermissionActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_activity_empty);
        // Must follow super.onCreate, which creates the permission model this call uses.
        requestStartUpPermissions();
    }

    @Override
    protected void onPermissionsGranted(int requestCode) {
        // Notify the maintenance receiver that the application has been created
        Intent maintenanceService = new Intent(this, EverdroidMaintenanceReceiver.class);
        maintenanceService.setAction("se.melterel.contactsync.action.APPLICATION_CREATED");
        sendBroadcast(maintenanceService);
        startActivity(new Intent(this, StartupActivity.class));
        finish();
    }
}
