/*
 * Device identity and version strings, passed to MobicalAPIManager by the update check.
 */
package core.net.mobical;

public interface DeviceInfo {
	public String getOem();
	public String getHardwareVersion();
	public String getSoftwareVersion();
	public String getFirmwareVersion();
	public String getUserAgent();
	public String getModel();
	public String getManufacturer();
}
