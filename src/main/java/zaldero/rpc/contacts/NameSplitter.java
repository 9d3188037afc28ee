package zaldero.rpc.contacts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * Splits a display name into prefix, given names, middle name, family name and suffix, and joins
 * the parts back. Words are matched against the sets ignoring case and a trailing dot; each
 * array element may also hold several words separated by commas.
 */
public class NameSplitter {

	/** The parts of a name; absent parts are null. */
	public static class Name {
		public String prefix;
		public String givenNames;
		public String middleName;
		public String familyName;
		public String suffix;

		public void clear() {
			prefix = givenNames = middleName = familyName = suffix = null;
		}

		/** The parts in vCard N order: family, given, middle, prefix, suffix; absent parts are "". */
		public String[] asN() {
			return new String[] { nonNull(familyName), nonNull(givenNames), nonNull(middleName),
					nonNull(prefix), nonNull(suffix) };
		}

		private static String nonNull(String s) {
			return s == null ? "" : s;
		}
	}

	private final HashSet<String> mPrefixes;
	private final HashSet<String> mLastNamePrefixes;
	private final HashSet<String> mSuffixes;
	private final HashSet<String> mConjunctions;

	public NameSplitter(String[] prefixes, String[] lastNamePrefixes, String[] suffixes, String[] conjunctions) {
		mPrefixes = asSet(prefixes);
		mLastNamePrefixes = asSet(lastNamePrefixes);
		mSuffixes = asSet(suffixes);
		mConjunctions = asSet(conjunctions);
	}

	/**
	 * Fills name from fullName. "Family, Given Middle" puts the part before the comma into the
	 * family name; suffixes may also follow a comma ("John Smith, Jr."). Otherwise the last word is
	 * the family name, together with the last-name prefixes before it ("van der Berg"), the first
	 * word the given name, joined with the next one by a conjunction ("John and Jane"), and the
	 * words between the middle name. A single word is the given name.
	 */
	public void split(Name name, String fullName) {
		if (fullName == null)
			return;
		final List<String> parts = new ArrayList<String>();
		for (String part : fullName.split(",")) {
			if (part.trim().length() > 0)
				parts.add(part.trim());
		}
		if (parts.isEmpty())
			return;

		final List<String> suffixes = new ArrayList<String>();
		while (parts.size() > 1 && allIn(mSuffixes, words(parts.get(parts.size() - 1))))
			suffixes.add(0, parts.remove(parts.size() - 1));
		String family = null;
		if (parts.size() > 1)
			family = parts.remove(0);
		final List<String> words = words(join(parts, 0, parts.size()));

		final List<String> prefixes = new ArrayList<String>();
		while (words.size() > 1) {
			if (in(mPrefixes, words.get(0))) {
				prefixes.add(words.remove(0));
			} else if (!prefixes.isEmpty() && words.size() > 2 && in(mConjunctions, words.get(0))
					&& in(mPrefixes, words.get(1))) {
				// "Mr. and Mrs. John Smith"
				prefixes.add(words.remove(0));
				prefixes.add(words.remove(0));
			} else {
				break;
			}
		}
		int end = words.size();
		while (end > 1 && in(mSuffixes, words.get(end - 1)))
			end--;
		if (end < words.size())
			suffixes.add(0, join(words, end, words.size()));
		final List<String> rest = new ArrayList<String>(words.subList(0, end));

		if (family == null && rest.size() > 1
				&& !(rest.size() > 2 && in(mConjunctions, rest.get(rest.size() - 2)))) {
			int start = rest.size() - 1;
			while (start > 1 && in(mLastNamePrefixes, rest.get(start - 1)))
				start--;
			family = join(rest, start, rest.size());
			rest.subList(start, rest.size()).clear();
		}

		int given = 1;
		for (int i = rest.size() - 2; i > 0; i--) {
			if (in(mConjunctions, rest.get(i))) {
				given = i + 2;
				break;
			}
		}
		given = Math.min(given, rest.size());

		name.prefix = join(prefixes, 0, prefixes.size());
		name.givenNames = join(rest, 0, given);
		name.middleName = join(rest, given, rest.size());
		name.familyName = family;
		name.suffix = join(suffixes, 0, suffixes.size());
	}

	/** Joins the parts as "prefix given middle family suffix"; null when all are empty. */
	public String join(Name name) {
		final List<String> parts = new ArrayList<String>(5);
		for (String part : new String[] { name.prefix, name.givenNames, name.middleName,
				name.familyName, name.suffix }) {
			if (part != null && part.trim().length() > 0)
				parts.add(part.trim());
		}
		return join(parts, 0, parts.size());
	}

	private static HashSet<String> asSet(String[] values) {
		final HashSet<String> set = new HashSet<String>();
		if (values != null) {
			for (String value : values) {
				for (String word : value.split(",")) {
					if (word.trim().length() > 0)
						set.add(normalize(word.trim()));
				}
			}
		}
		return set;
	}

	private static String normalize(String word) {
		final String upper = word.toUpperCase(Locale.ROOT);
		return upper.endsWith(".") ? upper.substring(0, upper.length() - 1) : upper;
	}

	private static boolean in(HashSet<String> set, String word) {
		return set.contains(normalize(word));
	}

	private static boolean allIn(HashSet<String> set, List<String> words) {
		for (String word : words) {
			if (!in(set, word))
				return false;
		}
		return !words.isEmpty();
	}

	private static List<String> words(String text) {
		final String trimmed = text.trim();
		return trimmed.length() == 0 ? new ArrayList<String>()
				: new ArrayList<String>(Arrays.asList(trimmed.split("\\s+")));
	}

	private static String join(List<String> words, int from, int to) {
		if (from >= to)
			return null;
		final StringBuilder sb = new StringBuilder(words.get(from));
		for (int i = from + 1; i < to; i++)
			sb.append(' ').append(words.get(i));
		return sb.toString();
	}
}
