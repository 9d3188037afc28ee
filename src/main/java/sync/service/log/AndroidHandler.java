/*
 * Forwards java.util.logging records to the Log helper, which writes to Logcat and the client
 * logger. publish maps each record's level to a warn, info or debug call. tag and msg pick the
 * Logcat tag and the text. With a fixed tag, the source method name goes in front of the message.
 * Without one, the source class and method become the tag and the message passes through
 * unchanged. While the disabled flag is set, records are dropped.
 */
package sync.service.log;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Java log handler for dumping log records to Android Logcat.
 */
public class AndroidHandler extends Handler {
	
	protected static final int CONFIG = Level.CONFIG.intValue();
	protected static final int INFO = Level.INFO.intValue();
	protected static final int SEVERE = Level.SEVERE.intValue();
	protected static final int WARNING = Level.WARNING.intValue();
	protected static final int FINE = Level.FINE.intValue();
	protected static final int FINER = Level.FINER.intValue();
	protected static final int FINEST = Level.FINEST.intValue();

	/**
	 * Checked before each publish. Toggling it drops or resumes output without removing the
	 * handler.
	 */
	protected boolean disable = false;
	protected String tag;
	
	public AndroidHandler(String tag) {
		this.tag = tag;
	}
	
	public AndroidHandler() {
		// A null tag makes tag() build a per-record tag from the source class and method.
		this(null);
	}

	/**
	 * @return the disable
	 */
	public boolean isDisabled() {
		return disable;
	}

	/**
	 * @param disable the disable to set
	 */
	public void setDisabled(boolean disable) {
		this.disable = disable;
	}

	/**
	 * @see java.util.logging.Handler#publish(java.util.logging.LogRecord)
	 */
	@Override
	public void publish(LogRecord record) {
		if (disable) {
			return;
		}
		int level = record.getLevel().intValue();
		final String tag = tag(record);
		// Levels compare by intValue, so SEVERE also lands here. CONFIG and INFO go to info. FINE,
		// FINER and FINEST all end up at debug.
		if (level >= WARNING) {
			Log.warn(tag, msg(record), record.getThrown());
		} else if (level >= CONFIG) { // INFO, CONFIG
			Log.info(tag, msg(record), record.getThrown());
		} else if (level >= FINE) {
			Log.debug(tag, msg(record), record.getThrown());
		} else { // less than FINE
			Log.debug(tag, msg(record), record.getThrown());
		}
	}
	
	protected String tag(LogRecord record) {
		// For example, class a.B and method run give the tag "a.B#run".
		return tag == null ? record.getSourceClassName() + "#" + record.getSourceMethodName() : tag; 
	}
	
	protected String msg(LogRecord record) {
		if (tag != null) {
			StringBuilder msg = new StringBuilder();
			msg.append(record.getSourceMethodName());
			msg.append(": ");
			String message = record.getMessage();
			// A null message still yields "method: ", whereas the untagged branch returns the null
			// as is.
			if (message != null) {
				msg.append(message);
			}
			return msg.toString();
		} else {
			return record.getMessage();
		}
	}

	/**
	 * @see java.util.logging.Handler#flush()
	 */
	@Override
	public void flush() {
		
	}

	/**
	 * @see java.util.logging.Handler#close()
	 */
	@Override
	public void close() {
		
	}

}
