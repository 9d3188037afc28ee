package core.net.mobical.login;

/**
 * Listener for notifying application of updates on the login process. 
 *
 */
public interface LoginSessionListener {

	/**
	 * Error: User entered wrong credentials
	 */
	public final static int ERROR_WRONG_CREDENTIALS = 0;
	/**
	 * Error: Cloud registration failed
	 */
	public final static int ERROR_CLOUD_REGISTRATION = 1;
	/**
	 * Error: Live settings failed
	 */
	public final static int ERROR_LIVE_SETTING = 2;
	/**
	 * Error: No connection
	 */
	public final static int ERROR_NO_CONNECTION = 3;
	
	/**
	 * Called once at the start of login(), before any server request is made.
	 */
	public void onLoginStarting();
	
	/**
	 * error is one of the ERROR_ constants above.
	 */
	public void onLoginFailed(int error);
	
	public void onLoginComplete();
	
}
