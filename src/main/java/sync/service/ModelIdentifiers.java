/*
 * Collects device identification strings once at construction from the app's SyncResources. Each
 * empty value is replaced by a fallback from Build, the app's package info or a fixed default. The
 * OEM value gets no fallback. A null context throws NullPointerException, and the getters return
 * the cached values.
 */
package sync.service;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

public class ModelIdentifiers {

	protected String mDeviceType;
	protected String mFirmwareVersion;
	protected String mHardwareVersion;
	protected String mSoftwareVersion;
	protected String mUserAgent;
	protected String mModel;
	protected String mManufacturer;
	protected String mOem;

	public ModelIdentifiers(Context context) {
		super();
		if (context != null) {
		    // SyncResources is looked up through the application's static accessor rather than
		    // passed in.
		    final SyncResources syncResources = SyncApplication.getSyncResources(context);
            mUserAgent = syncResources.getHttpUserAgent();
            mFirmwareVersion = syncResources.getDefInfFirmwareVersion();
            mHardwareVersion = syncResources.getDevInfHardwareVersion();
            mSoftwareVersion = syncResources.getDevInfSoftwareVersion();
            mDeviceType = syncResources.getDevInfDeviceType();
            mModel = syncResources.getDevInfModel();
            mManufacturer = syncResources.getDevInfManufacturer();
            mOem = syncResources.getDevInfOEM();
			// TextUtils.isEmpty treats both null and "" as empty.
			if (TextUtils.isEmpty(mFirmwareVersion)) {
				mFirmwareVersion = android.os.Build.VERSION.RELEASE;
			}
			if (TextUtils.isEmpty(mHardwareVersion)) {
				mHardwareVersion = "1.0";
			}
			// If the resources report no version, the app's versionName is looked up again, and
			// "1.0" is used if that is empty or the lookup fails.
			if (TextUtils.isEmpty(mSoftwareVersion)) {
				final PackageManager pm = context.getPackageManager();
				try {
					PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
					mSoftwareVersion = pi.versionName;
				}
				catch (PackageManager.NameNotFoundException ignore) {
				}
				if (TextUtils.isEmpty(mSoftwareVersion)) {
					mSoftwareVersion = "1.0";
				}
			}
			// Built from the already resolved software version, so the default is, for example,
			// "AndroidSyncService 1.0" when both sources are empty.
			if (TextUtils.isEmpty(mUserAgent)) {
				mUserAgent = ("AndroidSyncService " + mSoftwareVersion);
			}
			if (TextUtils.isEmpty(mDeviceType)) {
				mDeviceType = "phone";
			}
			if (TextUtils.isEmpty(mModel)) {
				mModel = android.os.Build.MODEL;
			}
			if (TextUtils.isEmpty(mManufacturer)) {
				mManufacturer = android.os.Build.MANUFACTURER;
			}
		}
		else {
			throw new NullPointerException();
		}
	}

	public String getDeviceType() {
		return mDeviceType;
	}

	public String getFirmwareVersion() {
		return mFirmwareVersion;
	}

	public String getHardwareVersion() {
		return mHardwareVersion;
	}

	public String getManufacturer() {
		return mManufacturer;
	}

	public String getModel() {
		return mModel;
	}

	public String getOEM() {
		return mOem;
	}

	public String getSoftwareVersion() {
		return mSoftwareVersion;
	}

	public String getUserAgent() {
		return mUserAgent;
	}

}
