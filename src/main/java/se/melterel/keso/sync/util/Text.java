package se.melterel.keso.sync.util;

/**
 * Text helpers.
 */
public class Text {

	/**
	 * @return true if {@code text} is null or has no characters
	 */
	public static boolean isEmpty(CharSequence text) {
		return text == null || text.length() == 0;
	}
}
