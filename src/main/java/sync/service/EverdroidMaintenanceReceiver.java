/*
 * Listens for boot, app creation, package replacement and full package removal, and for each event
 * schedules a one-shot maintenance job through Firebase JobDispatcher under its own tag. Nothing
 * is scheduled unless the contacts and phone-state permissions are granted. Removal events count
 * only when the data URI names this package.
 */
package sync.service;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.Trigger;

import sync.service.utils.PermissionManager;

/**
 * Schedules the maintenance job on 1. ACTION_BOOT_COMPLETED, 2. ACTION_APPLICATION_CREATED,
 * 3. ACTION_MY_PACKAGE_REPLACED, and 4. ACTION_PACKAGE_FULLY_REMOVED of this package.
 */
public class EverdroidMaintenanceReceiver extends BroadcastReceiver
{
    private static final String TAG = "SYNCML/MAINTENANCE";
    private static final String PACKAGE_SCHEMA = "package:";
    public static final String ACTION_APPLICATION_CREATED = "se.melterel.contactsync.action.APPLICATION_CREATED";
	/**
	 * Checked before any action is handled. If PermissionManager does not report all three as
	 * granted, the broadcast is ignored.
	 */
	private static final String[] REQUIRED_PERMISSIONS =
			new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_PHONE_STATE};

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.d(TAG, "onReceive: " + intent.getAction());
        if (!PermissionManager.isGranted(context, REQUIRED_PERMISSIONS)) {
            return;
        }
        switch (intent.getAction())
        {
			case Intent.ACTION_BOOT_COMPLETED:
				scheduleJob(context, "maintenance-boot-completed");
				break;

			case ACTION_APPLICATION_CREATED:
				scheduleJob(context, "maintenance-application-created");
				break;

			case Intent.ACTION_MY_PACKAGE_REPLACED:
				scheduleJob(context, "maintenance-package-replaced");
				break;

			// The platform sends this broadcast for any removed package, so isMyPackage compares
			// it against this app's own name.
			case Intent.ACTION_PACKAGE_FULLY_REMOVED:
				Log.d(TAG, "onReceive: ACTION_PACKAGE_FULLY_REMOVED");
				if(isMyPackage(context, intent)){
					Log.d(TAG, "onReceive: ismypackage");
					scheduleJob(context, "maintenance-package-removed");
				}
				break;
        }
    }
    //triggers the right action within the job based on what the string is in the eJob
    private void scheduleJob(Context context, String eJob)
    {

        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
        sync.service.log.Log.debug(TAG, "scheduling EverdroidMaintenanceService with tag " + eJob);
        // The job runs the maintenance service at once and only once, survives reboots through
        // Lifetime.FOREVER, and replaces a pending job with the same tag.
        Job job = dispatcher
                .newJobBuilder()
                .setService(EverdroidMaintenanceService.class)
                .setTag(eJob)
                .setRecurring(false)
                .setReplaceCurrent(true)
                .setLifetime(Lifetime.FOREVER)
                .setTrigger(Trigger.NOW)
                .build();

        try
        {
            // mustSchedule throws instead of returning a result code. A failure is only logged,
            // and the event is not retried.
            dispatcher.mustSchedule(job);
        }
        catch (FirebaseJobDispatcher.ScheduleFailedException sfe)
        {
            sync.service.log.Log.error(TAG, "failed to schedule job");
        }
    }

    /**
     * Strips the package: prefix, so package:com.example.app gives com.example.app. Empty or
     * unprefixed input is returned unchanged.
     */
    protected String packageName(String dataString)
    {
        String packageName = dataString;
        if (!TextUtils.isEmpty(dataString) && dataString.startsWith(PACKAGE_SCHEMA))
        {
            packageName = dataString.substring(PACKAGE_SCHEMA.length());
        }
        return packageName;
    }

    private boolean isMyPackage(Context context, Intent changeIntent)
    {
        if (changeIntent == null)
        {
            return false;
        }

        // A null intent or an empty data string means the package cannot be identified, so false
        // is returned.
        String changedPacked = changeIntent.getDataString();
        Log.d(TAG, "isMyPackage: ");
        if (TextUtils.isEmpty(changedPacked))
        {
            return false;
        }
        // Compared, ignoring case, with the name the maintenance service reports for this context.
        return packageName(changedPacked).equalsIgnoreCase(EverdroidMaintenanceService.getMyPackageName(context));
    }
}
