/*
 * Answers each DeviceInfo query by calling the matching getter of the SyncResources given at
 * construction, with no caching or conversion. The user agent comes from the HTTP user agent
 * value.
 */
package core.net.mobical;

import sync.service.SyncResources;

public class DeviceInfoImpl implements DeviceInfo {
	private SyncResources mResources;

	/**
	 * Only the reference is stored, so each getter reads the current value from the resources.
	 */
	public DeviceInfoImpl(SyncResources syncResources) {
		mResources = syncResources;
		
	}

	@Override
	public String getFirmwareVersion() {
		return mResources.getDefInfFirmwareVersion();
	}

	@Override
	public String getHardwareVersion() {
		return mResources.getDevInfHardwareVersion();
	}

	@Override
	public String getManufacturer() {
		return mResources.getDevInfManufacturer();
	}

	@Override
	public String getModel() {
		return mResources.getDevInfModel();
	}

	@Override
	public String getOem() {
		return mResources.getDevInfOEM();
	}

	@Override
	public String getSoftwareVersion() {
		return mResources.getDevInfSoftwareVersion();
	}

	@Override
	public String getUserAgent() {
		return mResources.getHttpUserAgent();
	}

}
