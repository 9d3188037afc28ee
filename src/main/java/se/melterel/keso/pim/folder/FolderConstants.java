package se.melterel.keso.pim.folder;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * The OMA DS folder object (application/vnd.omads-folder+xml): element codes and date formats.
 */
public class FolderConstants {

	/**
	 * Element name to code: Folder 1, name 2, created 3, modified 4, accessed 5, attributes 6,
	 * role 7, Ext 8, the attribute flags h, s, a, d, w, r, x 9 to 15, XNam 16 and XVal 17.
	 */
	public static final Map<String, Integer> ELEMENTS;

	static {
		String[] names = {"Folder", "name", "created", "modified", "accessed", "attributes", "role", "Ext",
				"h", "s", "a", "d", "w", "r", "x", "XNam", "XVal"};
		Map<String, Integer> map = new HashMap<String, Integer>();
		for (int i = 0; i < names.length; i++) map.put(names[i], i + 1);
		ELEMENTS = Collections.unmodifiableMap(map);
	}

	/**
	 * UTC date-time, such as 20240131T235959Z. Shared: not safe for concurrent use.
	 */
	public static final SimpleDateFormat UTC_FORMAT = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");

	/**
	 * Local date-time, such as 20240131T235959; clone it before setting a time zone.
	 */
	public static final SimpleDateFormat LOCAL_FORMAT = new SimpleDateFormat("yyyyMMdd'T'HHmmss");

	static {
		UTC_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
}
