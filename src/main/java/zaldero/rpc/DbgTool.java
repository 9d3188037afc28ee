package zaldero.rpc;

/**
 * Debug message helper: prefixes a log message with the place it was written from.
 */
public final class DbgTool {

	private DbgTool() {
	}

	/**
	 * Returns "Class.method():line message". A null message gives the place alone, which is how
	 * callers log that an exception passed there.
	 */
	public static String D(String msg) {
		final StackTraceElement[] trace = new Throwable().getStackTrace();
		final StringBuilder sb = new StringBuilder();
		if (trace.length > 1) {
			final StackTraceElement caller = trace[1];
			final String cls = caller.getClassName();
			sb.append(cls.substring(cls.lastIndexOf('.') + 1)).append('.')
					.append(caller.getMethodName()).append("():").append(caller.getLineNumber());
		}
		if (msg != null) {
			if (sb.length() > 0)
				sb.append(' ');
			sb.append(msg);
		}
		return sb.toString();
	}
}
