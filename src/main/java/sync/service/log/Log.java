package sync.service.log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Simple logging helper that writes to Logcat, depending on the enabled
 * levels, and forwards every message to the {@link ClientLogger} when one has
 * been set and started.
 */
public class Log {
	
	/**
	 * Prefix prepended to every Logcat message
	 */
	private static final String PREFIX = "[-->] ";

	/**
	 * Control loggings to Logcat.
	 */
	private static boolean sLogDebug = false;
	/**
	 * By default only warnings and errors reach Logcat; debug and info need to be switched on.
	 */
	private static boolean sLogInfo = false;
	private static boolean sLogWarning = true;
	private static boolean sLogError = true;

	/**
	 * ClientLogger.
	 */
	private static ClientLogger sClientLogger;
	
	/**
	 * @param clientLogger
	 */
	public static void setClientLogger(ClientLogger clientLogger) {
		// Pass null to stop forwarding; messages reach the logger only while it reports
		// isStarted().
		sClientLogger = clientLogger;
	}

	/**
	 * @param logDebug
	 */
	public static void setLogDebug(boolean logDebug) {
		sLogDebug = logDebug;
	}

	/**
	 * @param logInfo
	 */
	public static void setLogInfo(boolean logInfo) {
		sLogInfo = logInfo;
	}
	
	/**
	 * @param logWarning
	 */
	public static void setLogWarning(boolean logWarning) {
		sLogWarning = logWarning;
	}

	/**
	 * @param logError
	 */
	public static void setLogError(boolean logError) {
		sLogError = logError;
	}
	
	/**
	 * @param tag
	 * @param msg
	 */
	public static void debug(String tag, String msg) {
		// The flags gate only Logcat. The client logger still receives every level, without
		// PREFIX.
		if (sLogDebug) {
			android.util.Log.d(tag, PREFIX + msg);
		}
		if(sClientLogger != null && sClientLogger.isStarted()){
			sClientLogger.addMessage(tag, msg);
		}
	}

	/**
	 * @param tag
	 * @param msg
	 * @param throwable
	 */
	public static void debug(String tag, String msg, Throwable throwable) {
		if (sLogDebug) {
			// The trace is appended to both outputs, so the client logger gets the same text
			// without the prefix.
			android.util.Log.d(tag, PREFIX + msg + getStackTraceAsString(throwable));
		}
		if(sClientLogger != null && sClientLogger.isStarted()){
			sClientLogger.addMessage(tag, msg + getStackTraceAsString(throwable));
		}
	}
	
	/**
	 * @param tag
	 * @param msg
	 */
	public static void info(String tag, String msg) {
		if (sLogInfo) {
			android.util.Log.i(tag, PREFIX + msg);
		}
		if(sClientLogger != null && sClientLogger.isStarted()){
			sClientLogger.addMessage(tag, msg);
		}
	}
	
	/**
	 * @param tag
	 * @param msg
	 * @param throwable
	 */
	public static void info(String tag, String msg, Throwable throwable) {
		if (sLogInfo) {
			android.util.Log.i(tag, PREFIX + msg + getStackTraceAsString(throwable));
		}
		if(sClientLogger != null && sClientLogger.isStarted()){
			sClientLogger.addMessage(tag, msg + getStackTraceAsString(throwable));
		}
	}

	/**
	 * @param tag
	 * @param msg
	 */
	public static void warn(String tag, String msg) {
		if (sLogWarning) {
			android.util.Log.w(tag, PREFIX + msg);
		}
		if(sClientLogger != null && sClientLogger.isStarted()){
			sClientLogger.addMessage(tag, msg);
		}
	}

	/**
	 * @param tag
	 * @param msg
	 * @param throwable
	 */
	public static void warn(String tag, String msg, Throwable throwable) {
		if (sLogWarning) {
			android.util.Log.w(tag, PREFIX + msg + getStackTraceAsString(throwable));
		}
		if(sClientLogger != null && sClientLogger.isStarted()){
			sClientLogger.addMessage(tag, msg + getStackTraceAsString(throwable));
		}
	}

	/**
	 * @param tag
	 * @param msg
	 */
	public static void error(String tag, String msg) {
		if (sLogError) {
			android.util.Log.e(tag, PREFIX + msg);
		}
		if(sClientLogger != null && sClientLogger.isStarted()){
			sClientLogger.addMessage(tag, msg);
		}
	}

	/**
	 * @param tag
	 * @param msg
	 * @param throwable
	 */
	public static void error(String tag, String msg, Throwable throwable) {
		if (sLogError) {
			android.util.Log.e(tag, PREFIX + msg + getStackTraceAsString(throwable));
		}
		if(sClientLogger != null && sClientLogger.isStarted()){
			sClientLogger.addMessage(tag, msg + getStackTraceAsString(throwable));
		}
	}

	/**
	 * Collect the stacktrace as a String
	 * @param th
	 * @return the stacktrace preceded by a newline, or an empty string for null
	 */
	private static String getStackTraceAsString(Throwable th) {
		// A null throwable adds nothing, so callers can always pass record.getThrown().
		if(th == null)
			return "";
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		th.printStackTrace(pw);
		// The leading newline keeps the first trace line off the message line.
		return "\n" + sw.toString();
	}
}
