package se.melterel.keso.mime;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A MIME-type as defined by RFC 1521 is (from ABNF);
 * <pre>
 * content = "Content-Type" ":" type "/" subtype *[";" parameter]
 *
 * tspecials :=  "(" / ")" / "<" / ">" / "@" /
 *              "," / ";" / ":" / "\" / <">
 *              "/" / "[" / "]" / "?" / "="
 *             ; Must be in quoted-string,
 * 		         ; to use within parameter values
 *
 * token := 1*&lt;any (US-ASCII) CHAR except SPACE, CTLs,
 *                  or tspecials>
 *
 * parameter := attribute "=" value
 * attribute := token
 *	            ; Matching of attributes
 *              ; is ALWAYS case-insensitive.
 * value := token / quoted-string
 * quoted-string := &lt;"> *(qtext/quoted-pair) &lt;">
 * qtext := &lt;any CHAR excepting &lt;">     ; => may be folded
 *         "\" & CR, and including
 *         linear-white-space>
 *
 * quoted-pair := "\" CHAR                     ; may quote any char
 *
 * linear-white-space :=  1*([CRLF] LWSP-char) ; semantics = SPACE
 *                             ; quoted string may not contain "\"-CR
 *
 * type := discrete-type / composite-type
 *
 * discrete-type := "text" / "image" / "audio" / "video" /
 *                  "application" / extension-token
 *
 * composite-type := "message" / "multipart" / extension-token
 *
 * extension-token := x-token ("-" / "_") token
 *
 * x-token := 1*&lt;any (US-ASCII) CHAR except SPACE, CTLs,
 *	                  or tspecials>
 *
 * subtype := extension-token / iana-token
 *
 * iana-token := token
 * </pre>
 */
public class MimeType implements Serializable
{
    private static final long serialVersionUID = 4913483646280982476L;

    /** No match (type or subtype differ) = -1. */
    public static final int NO_MATCH = -1;

    /** Matches because of type="*" in one of the arguments. */
    public static final int MATCH_TYPE = 1;

    /** A specific (non "*"-based) type matches, but not subtype. */
    public static final int MATCH_SPECIFIC_TYPE = 2;

    /** Matches because of subtype="*" in one of the arguments. */
    public static final int MATCH_SUBTYPE = 3;

    /** A specific (non "*"-based) type AND subtype matches. */
    public static final int MATCH_SPECIFIC_SUBTYPE = 4;

    private static final String STAR = "*";

    /**
     * Unchecked variant of the String constructor. A ParseException is rethrown as
     * IllegalArgumentException, with the input as message and the parse error as cause.
     */
    public static MimeType newInstance(final String str) {
        try {
            return new MimeType(str);
        } catch (final ParseException e) {
            throw new IllegalArgumentException(str, e);
        }
    }

    /**
     * Filles the supplied type-record with the information from the parsed {@code str}.
     *
     * @param type the type-record to fill
     * @param str the valid MIME-type string (unquoted)
     * @throws ParseException if {@code str} was <i>null</i>, empty or malformed and unable to be parsed
     * @throws NullPointerException if {@code type} is {@code null}
     */
    protected static void parseInto(final MimeType type, final String str)
        throws ParseException
    {
        if (str == null) {
            throw new ParseException("must not be null", -1);
        }

        // Surrounding whitespace is dropped before parsing, so " text/plain " parses. An all-blank
        // string counts as empty.
        final String wrk = str.trim();
        if ("".equals(wrk)) {
            throw new ParseException("must not be empty", 0);
        }

        int i = wrk.indexOf('/');
        if (i == -1) {
            throw new ParseException("/ is a required character, str=" + wrk, i);
        }
        // The type is everything before the first '/'. token() trims it and rejects '/', so a
        // second '/' ends up in the subtype and fails there.
        type.mType = token(wrk.substring(0, i));
        String tmp = wrk.substring(i + 1);

        i = tmp.indexOf(';');
        // With no ';' there are no parameters and the map stays null. The other constructors
        // create an empty map instead, so every reader of mParameterMap checks for null.
        if (i == -1) {
            type.mSubType = token(tmp); // str may end here
            type.mParameterMap = null;
            return;
        }
        type.mSubType = token(tmp.substring(0, i));
        // LinkedHashMap keeps parameters in input order, so toString re-emits them in the order
        // they were parsed.
        type.mParameterMap = new LinkedHashMap<String, RawKeyValue>();

        // Each pass consumes one attribute=value after the ';' at index i, then leaves i at the
        // next ';' or at -1. Example: "text/plain; charset=utf-8; format=flowed" stores charset,
        // then format.
        do {
            tmp = tmp.substring(i + 1);
            i = tmp.indexOf('=');
            if (i == -1) {
                throw new ParseException("= is a required character in a parameter", i);
            }

            // The map key is lower-cased below because attribute matching is case-insensitive. The
            // key given to RawKeyValue keeps its original case.
            String key = token(tmp.substring(0, i));
            tmp = tmp.substring(i + 1).trim();

            RawKeyValue parval = null;

            if (tmp.length() > 0) {
                // Quoted values are unescaped: a backslash makes the next char literal. Example:
                // "a\"b" gives the value a"b and the raw value "a\"b", quotes included.
                if ('"' == (tmp.charAt(0))) {
                    final int endquote = tmp.length();
                    int quote = -1;
                    final StringBuilder sb = new StringBuilder();
                    boolean esc = false;
                    char c;
                    // The loop stops at the first unescaped '"'.
                    for (int x = 1; (quote == -1) && (x < endquote); ++x) {
                        c = tmp.charAt(x);

                        if ('\\' == c) {
                            if (!esc) {
                                esc = true;
                                continue;
                            }
                            else {
                                sb.append('\\');
                            }
                        }
                        else if ('"' == c) {
                            if (!esc) {
                                quote = x;
                                continue;
                            }
                            else {
                                sb.append('"');
                            }
                        }
                        else {
                            sb.append(c);
                        }
                        esc = false;
                    }
                    // Running off the end without an unescaped '"' is an error, so an unterminated
                    // quoted-string never yields a value.
                    if (quote == -1) {
                        throw new ParseException("Expected closing quote in quoted-string (" +
                            tmp + "), read " + sb.toString(), quote);
                    }

                    // ++quote turns the closing-quote index into an exclusive end, so the raw
                    // value keeps both quotes. tmp then resumes just after it.
                    parval = new RawKeyValue(key, tmp.substring(0, ++quote), sb.toString());

                    tmp = tmp.substring(quote);
                    // With no further ';', whatever follows the closing quote must be blank, or
                    // the trailing-junk check below throws.
                    i = tmp.indexOf(';');
                }
                else {
                    String value;
                    i = tmp.indexOf(';');
                    // Last parameter: tmp is emptied so the trailing-junk check passes.
                    if (i == -1) {
                        value = token(tmp);
                        tmp = "";
                    }
                    else {
                        value = token(tmp.substring(0, i));
                    }
                    // An unquoted value is stored unchanged as both raw and decoded value.
                    parval = new RawKeyValue(key, value, value);
                }
            }
            else {
                // Reached only when nothing follows '='. tmp is empty here, so i becomes -1 and
                // this is always the last parameter. The key is kept with a null entry.
                i = tmp.indexOf(';');
                // continue as no contents exist, key without value for later reinsertion.
            }
            // A repeated attribute replaces the earlier entry but keeps the position it was first
            // inserted at.
            type.mParameterMap.put(key.toLowerCase(), parval);
        } while (i != -1);

        tmp = tmp.trim();
        if (tmp.length() > 0) {
            throw new ParseException("Trailing junk in MIME-type (" + tmp + ")", i);
        }
    }

    /**
     * Checks for violations of the <i>token</i> rule. If {@code str} would violate the
     * rule a {@code ParseException} is thrown, if valid:
     * <ul>
     *   <li>Leading whitespace is trimmed.</li>
     *   <li>Returns a whitespace trimmed {@code str}</li>
     * </ul>
     *
     * @param str to be checked
     * @return a trimmed version of {@code str}
     * @throws ParseException if {@code str} was <i>null</i>, empty or contained
     *                        illegal characters
     */
    protected static String token(final String str)
        throws ParseException
    {
        if (str == null) {
            throw new ParseException("token must not be null", -1);
        }
        final String wrk = str.trim();
        if ("".equals(wrk)) {
            throw new ParseException("token must not be empty", 0);
        }

        final int len = wrk.length();
        char c;
        for (int i = 0; i < len; ++i) {
            /*
             *  token := 1*&lt;any (US-ASCII) CHAR except SPACE, CTLs,
             *                  or tspecials>
             */
            c = wrk.charAt(i);

            // Anything below 0x21 (SPACE and the control characters), DEL (0x7F) or above is rejected.
            // The error offset is the index within the trimmed string.
            if ((c < 0x21) || // aka. ' ' (SPACE)
                (c >= 0x7F))  // DEL and above the US-ASCII range
            {
                throw new ParseException("token (" + wrk + ") must not contain SPACE, CTLs " +
                    "or non-US-ASCII", i);
            }

            switch (c) {
            case '(':
            case ')':
            case '<':
            case '>':
            case '@':
            case ',':
            case ';':
            case ':':
            case '\\':
            case '"':
                            // aka. <">
            case '/':
            case '[':
            case ']':
            case '?':
            case '=':
                throw new ParseException("token (" + wrk + ") most not contain TSPECIALS " +
                    "(char=" + ((int) c) + ")", i);
            }
        }

        return wrk;
    }

    private String mType;

    private String mSubType;

    private LinkedHashMap<String, RawKeyValue> mParameterMap;

    /**
     * Parameter entries are copied one by one. A null or empty source map becomes an empty map, so
     * the copy never holds a null map. type must not be null.
     */
    public MimeType(final MimeType type) {
        mType = type.mType;
        mSubType = type.mSubType;

        final LinkedHashMap<String, RawKeyValue> map = type.mParameterMap;
        if ((map == null) || map.isEmpty()) {
            mParameterMap = new LinkedHashMap<String, RawKeyValue>(2);
        }
        else {
            mParameterMap = new LinkedHashMap<String, RawKeyValue>(map.size());
            for (final Map.Entry<String, RawKeyValue> entry : map.entrySet()) {
                mParameterMap.put(entry.getKey(),
                    (entry.getValue() == null) ? null : new RawKeyValue(entry.getValue()));
            }
        }
    }

    /**
     * Both parts must pass the token rule. The instance starts with no parameters.
     */
    public MimeType(final String type, final String subType)
        throws ParseException
    {
        mType = token(type);
        mSubType = token(subType);
        mParameterMap = new LinkedHashMap<String, RawKeyValue>(2);
    }

    public MimeType(final String str)
        throws ParseException
    {
        parseInto(this, str);
    }

    /**
     * Chaining alias of setParameter.
     */
    public MimeType addParameter(final String key, final String value) {
        setParameter(key, value);
        return this;
    }

    /**
     * Two MIME-types are equal if and only if both:
     * <ul>
     *   <li>The types are equal, using a case-insensitive match.</li>
     *   <li>The subtypes are equal, using a case-insensitive match. </li>
     * </ul>
     * Parameters are not considered in this particular check.
     *
     * @see #equals(String)
     */
    @Override
    public boolean equals(final Object obj) {
        // Non-MimeType arguments fall back to identity comparison. A String argument is not parsed
        // here; equals(String) does that.
        if (!(obj instanceof MimeType)) {
            return super.equals(obj);
        }
        final MimeType type = (MimeType) obj;
        return mType.equalsIgnoreCase(type.mType) && mSubType.equalsIgnoreCase(type.mSubType);
    }

    /**
     * The provided {@code mimetype}-string is converted into a MimeType and
     * then compared to the current instance, as if {@link #equals(Object)} were
     * invoked.
     *
     * @param mimetype the un-parsed mimetype as a raw {@code String}
     * @return {@code true} if provided {@code mimetype} matches this instance,
     *         {@code false} if it does not or could not be parsed
     * @see #equals(Object)
     */
    public boolean equals(final String mimetype) {
        try {
            final MimeType type = new MimeType(mimetype);
            // Parameters of both sides are ignored. Input that cannot be parsed gives false
            // instead of an exception.
            return mType.equalsIgnoreCase(type.mType) && mSubType.equalsIgnoreCase(type.mSubType);
        } catch (final ParseException e) {
            return false;
        }
    }

    /**
     * Names come back lower-cased, in insertion order. The view is read-only but reflects later
     * changes to this instance.
     */
    public Collection<String> getParameterNames() {
        if ((mParameterMap == null) || mParameterMap.isEmpty()) {
            return Collections.emptyList();
        }
        return Collections.unmodifiableCollection(mParameterMap.keySet());
    }

    public String getParameterValue(final String key) {
        if ((mParameterMap != null) && (key != null)) {
            // Lookup is case-insensitive. The value returned is the decoded one (quotes and
            // escapes removed), and a parameter parsed without a value returns null.
            final RawKeyValue entry = mParameterMap.get(key.toLowerCase());
            if ( entry != null ) {
                return entry.mValue;
            }
        }
        return null;
    }

    public String getSubType() {
        return mSubType;
    }

    public String getType() {
        return mType;
    }

    public boolean hasParameter(final String key) {
        if ((mParameterMap != null) && (key != null)) {
            // True also for a parameter that was parsed without a value.
            return mParameterMap.containsKey(key.toLowerCase());
        }
        return false;
    }

    public boolean hasParameters() {
        return (mParameterMap != null) && !mParameterMap.isEmpty();
    }

    /**
     * Example: "Text/HTML;a=b" and "text/html" both hash as "text/html".
     */
    @Override
    public int hashCode() {
        // consistent with equals: parameters ignored, case-insensitive
        return toString(false).toLowerCase().hashCode();
    }

    /**
     * Matches this mime-type with another one. Matches that are equal always
     * return the same integer value, non-zero values depend on input (this is
     * basically a priority - higher values mean more specific matches).
     *
     * @param mimetype an arbitrary mime-type/subtype pair such as "image/jpeg"
     * @return values similar to {@code Comparable} where {@link #MATCH_SPECIFIC_SUBTYPE} represents
     *         a specific (non *) match and {@link #MATCH_SUBTYPE} represents a subtype match.
     */
    public int match(final String mimetype) {
        try {
            // Input that cannot be parsed gives NO_MATCH instead of an exception.
            return match(new MimeType(mimetype));
        } catch (final ParseException e) {
            return NO_MATCH;
        }
    }

    public int match(final MimeType type)
    {
        int match = NO_MATCH;

        /* presume a 'parameter-less' compare */

        if (STAR.equals(mType) || STAR.equals(type.mType)) {
            match = MATCH_TYPE;
        }
        else if (mType.equalsIgnoreCase(type.mType)) {
            match = MATCH_SPECIFIC_TYPE;
        }

        if (match == NO_MATCH) {
            return NO_MATCH;
        }

        if (STAR.equals(mSubType) || STAR.equals(type.mSubType)) {
            match = MATCH_SUBTYPE;
        }
        else if (mSubType.equalsIgnoreCase(type.mSubType)) {
            match = MATCH_SPECIFIC_SUBTYPE;
        }

        return match;
    }

    public MimeType removeParameter(final String key) {
        if ((mParameterMap != null) && (key != null)) {
            mParameterMap.remove(key.toLowerCase());
        }
        return this;
    }

    public MimeType removeParameters() {
        if (mParameterMap != null) {
            mParameterMap.clear();
        }
        return this;
    }

    public MimeType setParameter(final String key, final String value) {
        if (key != null) {
            if (mParameterMap == null) {
                mParameterMap = new LinkedHashMap<String, RawKeyValue>(2);
            }
            // The key is lower-cased for lookup, and the entry keeps the original spelling. The
            // value is not checked against the token rules, and toString writes it exactly as
            // given.
            mParameterMap.put(key.toLowerCase(), new RawKeyValue(key, value, value));
        }
        return this;
    }

    public MimeType setSubType(final String subType)
        throws IllegalArgumentException
    {
        try {
            // Same token rule as parsing. A rejected value leaves the current subtype unchanged.
            mSubType = token(subType);
            return this;
        } catch (final ParseException e) {
            throw new IllegalArgumentException(subType, e);
        }
    }

    public MimeType setType(final String type)
        throws IllegalArgumentException
    {
        try {
            // Same token rule as parsing. A rejected value leaves the current type unchanged.
            mType = token(type);
            return this;
        } catch (final ParseException e) {
            throw new IllegalArgumentException(type, e);
        }
    }

    @Override
    public String toString() {
        return toString(true);
    }

    /**
     * With parameters=false the result is "type/subtype" only, which hashCode relies on.
     */
    public String toString(final boolean parameters) {

        final StringBuilder out = new StringBuilder();

        out.append(mType);
        out.append('/');
        out.append(mSubType);

        if (parameters && (mParameterMap != null) && !mParameterMap.isEmpty()) {

            for (final Map.Entry<String, MimeType.RawKeyValue> entry : mParameterMap.entrySet()) {
                out.append(';');
                // Keys are written lower-cased, as stored, not in their raw spelling.
                out.append(entry.getKey());
                out.append('=');
                final RawKeyValue rkv = entry.getValue();
                // A parameter without a value is written as "key=" with nothing after it.
                if (rkv == null || rkv.mRawValue == null) {
                    continue;
                }
                out.append(entry.getValue().mRawValue);
            }
        }
        return out.toString();
    }


    /**
     * Holds one parameter in two forms: the raw value as written (quotes and escapes kept) for
     * toString, and the decoded value for getParameterValue. The fields are final, so copies share
     * the strings.
     */
    static class RawKeyValue implements Serializable {

        public final String mRawKey;
        public final String mRawValue;
        public final String mValue;

        public RawKeyValue(final String rawKey, final String rawValue, final String value) {
            mRawKey = rawKey;
            mRawValue = rawValue;
            mValue = value;
        }

        public RawKeyValue(final MimeType.RawKeyValue rkv) {
            mRawKey = rkv.mRawKey;
            mRawValue = rkv.mRawValue;
            mValue = rkv.mValue;
        }
    }
}
