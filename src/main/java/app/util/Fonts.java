/*
 * Returns the platform serif typeface, cached in a static field after the first call; the context
 * is not used.
 */
package app.util;

import android.content.Context;
import android.graphics.Typeface;

public class Fonts {
	private static Typeface sSerifTypeface;
	
	public static Typeface getSerifTypeFace(Context context) {
		if (sSerifTypeface == null) {
			sSerifTypeface = Typeface.SERIF;
		}
		return sSerifTypeface;
	}
	
	
}
