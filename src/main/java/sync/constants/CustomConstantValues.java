package sync.constants;

/**
 * Some constant String for Account name, Package name, Client and Vendor name.
 */
public class CustomConstantValues
{
	/**
	 * Package Name as in Manifest file
	 */
	public static final String		CUSTOM_PACKAGE_NAME		= "si.meldalio.rokovnik";

	/**
	 * Account name which will be displayed on native phone in Accounts and Sync
	 * Settings. It can be anything you want to name your account.
	 */
	public static final String		CUSTOM_ACCOUNT_NAME		= "Mobitel";

	/**
	 * Account vendor also as in Manifest file (nice practice to be the same as
	 * description field in Manifest)
	 */
	public static final String		CUSTOM_ACCOUNT_VENDOR	= "vnd.mobitel";

	/**
	 * Client name for client info
	 */
	public static final String		CUSTOM_CLIENT_NAME		= "TTS-Android-Mobitel";
}
