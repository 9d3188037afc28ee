/*
 * Runnable that asks the server for an upgrade level through MobicalAPIManager and the given
 * device info. It shows an update notification when the level is 4.
 */
package core.net.mobical;

import android.content.Context;

import app.util.NotificationUtils;

import core.util.Log;

public class CheckForUpdateTask implements Runnable {
    private static final String TAG = CheckForUpdateTask.class.getSimpleName();
	private Context mContext;
	private DeviceInfo mDeviceInfo;

	public CheckForUpdateTask(Context context, DeviceInfo deviceInfo) {
		mContext = context;
		mDeviceInfo = deviceInfo;
	}


	@Override
	public void run() {
        Log.debug(TAG, "Running update check");
		//get the mobical service object
		MobicalAPIManager mobicalAPI = new MobicalAPIManager(mContext, mDeviceInfo);
		int upgradeLevel = mobicalAPI.checkVersion();
		
		// Only level 4 notifies the user; any other value is only logged.
		if(upgradeLevel == 4) {
            Log.debug(TAG, "Server signals upgrade is required (upgrade level " + upgradeLevel + "), we should notify the user");
			NotificationUtils.notifyUpdateNeeded(mContext);
		} else {
            Log.debug(TAG, "Server signals upgrade is NOT required (upgrade level " + upgradeLevel + ")");
		}
		
	}

}
