package zaldero.rpc.contacts;

import java.util.Comparator;

/**
 * Orders item ids the way SQLite orders them in an INTEGER column (the hash table's _path) and
 * in "ORDER BY _id": ids that are whole numbers compare as numbers and come before all other
 * ids, which compare as text.
 */
public final class PathComparator implements Comparator<String> {

	public static final PathComparator INSTANCE = new PathComparator();

	private PathComparator() {
	}

	@Override
	public int compare(String a, String b) {
		final Long x = asLong(a);
		final Long y = asLong(b);
		if (x != null && y != null) {
			final int c = x.compareTo(y);
			// "07" and "7" differ as keys, so equal numbers fall back to the text.
			return c != 0 ? c : a.compareTo(b);
		}
		if (x != null)
			return -1;
		if (y != null)
			return 1;
		return a.compareTo(b);
	}

	private static Long asLong(String s) {
		if (s.length() == 0 || s.length() > 20)
			return null;
		for (int i = s.charAt(0) == '-' && s.length() > 1 ? 1 : 0; i < s.length(); i++) {
			if (s.charAt(i) < '0' || s.charAt(i) > '9')
				return null;
		}
		try {
			return Long.valueOf(s);
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
