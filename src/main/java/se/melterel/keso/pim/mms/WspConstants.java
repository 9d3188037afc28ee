/*
 * WSP assignment tables, built once when the class loads. Two arrays list the names, and each
 * one's position is its code. The static block turns each array into a pair of unmodifiable maps,
 * one in each direction. Content types are looked up by exact string. Header names are looked up
 * without regard to case, and a name listed more than once keeps the code of its first position.
 */
package se.melterel.keso.pim.mms;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import se.melterel.keso.mime.MimeType;

/**
 * WSP (WAP-230) assignments: well-known content types and header field codes, all 7-bit.
 */
public class WspConstants {

	/** Shared instances: never add parameters to them. */
	public static final MimeType APPLICATION_OCTET_STREAM = MimeType.newInstance("application/octet-stream");
	/**
	 * Both multipart types are entries in MIME_TYPES; mixed sits at index 35 (0x23) and related at
	 * 51 (0x33).
	 */
	public static final MimeType APPLICATION_VND_WAP_MULTIPART_MIXED = MimeType.newInstance("application/vnd.wap.multipart.mixed");
	public static final MimeType APPLICATION_VND_WAP_MULTIPART_RELATED = MimeType.newInstance("application/vnd.wap.multipart.related");

	/** Code to lower-case type/subtype. */
	public static final Map<Integer, String> WELL_KNOWN_TO_MIME_TYPES;
	/** Lower-case type/subtype to code. */
	public static final Map<String, Integer> MIME_TYPE_TO_WELL_KNOWN;

	/** Header code to name. */
	public static final Map<Integer, String> WSP_HEADER_FIELDS_TO_NAMES;
	/** Header name, in any case, to code; a name with two codes maps to the first. */
	public static final Map<String, Integer> NAMES_TO_WSP_HEADER_FIELDS;

	private static final String[] MIME_TYPES = {
		"*/*", "text/*", "text/html", "text/plain", "text/x-hdml", "text/x-ttml", "text/x-vcalendar",
		"text/x-vcard", "text/vnd.wap.wml", "text/vnd.wap.wmlscript", "text/vnd.wap.wta-event",
		"multipart/*", "multipart/mixed", "multipart/form-data", "multipart/byteranges",
		"multipart/alternative", "application/*", "application/java-vm",
		"application/x-www-form-urlencoded", "application/x-hdmlc", "application/vnd.wap.wmlc",
		"application/vnd.wap.wmlscriptc", "application/vnd.wap.wta-eventc",
		"application/vnd.wap.uaprof", "application/vnd.wap.wtls-ca-certificate",
		"application/vnd.wap.wtls-user-certificate", "application/x-x509-ca-cert",
		"application/x-x509-user-cert", "image/*", "image/gif", "image/jpeg", "image/tiff",
		"image/png", "image/vnd.wap.wbmp", "application/vnd.wap.multipart.*",
		"application/vnd.wap.multipart.mixed", "application/vnd.wap.multipart.form-data",
		"application/vnd.wap.multipart.byteranges", "application/vnd.wap.multipart.alternative",
		"application/xml", "text/xml", "application/vnd.wap.wbxml",
		"application/x-x968-cross-cert", "application/x-x968-ca-cert",
		"application/x-x968-user-cert", "text/vnd.wap.si", "application/vnd.wap.sic",
		"text/vnd.wap.sl", "application/vnd.wap.slc", "text/vnd.wap.co", "application/vnd.wap.coc",
		"application/vnd.wap.multipart.related", "application/vnd.wap.sia",
		"text/vnd.wap.connectivity-xml", "application/vnd.wap.connectivity-wbxml",
		"application/pkcs7-mime", "application/vnd.wap.hashed-certificate",
		"application/vnd.wap.signed-certificate", "application/vnd.wap.cert-response",
		"application/xhtml+xml", "application/wml+xml", "text/css",
		"application/vnd.wap.mms-message", "application/vnd.wap.rollover-certificate"
	};

	/**
	 * As with MIME_TYPES, the index is the code: "Accept" is 0 and "Content-Type" is 17 (0x11).
	 * Some names repeat; "Cache-Control", for example, appears at 8, 61 and 71.
	 */
	private static final String[] HEADER_FIELDS = {
		"Accept", "Accept-Charset", "Accept-Encoding", "Accept-Language", "Accept-Ranges", "Age",
		"Allow", "Authorization", "Cache-Control", "Connection", "Content-Base", "Content-Encoding",
		"Content-Language", "Content-Length", "Content-Location", "Content-MD5", "Content-Range",
		"Content-Type", "Date", "Etag", "Expires", "From", "Host", "If-Modified-Since", "If-Match",
		"If-None-Match", "If-Range", "If-Unmodified-Since", "Location", "Last-Modified",
		"Max-Forwards", "Pragma", "Proxy-Authenticate", "Proxy-Authorization", "Public", "Range",
		"Referer", "Retry-After", "Server", "Transfer-Encoding", "Upgrade", "User-Agent", "Vary",
		"Via", "Warning", "WWW-Authenticate", "Content-Disposition", "X-Wap-Application-Id",
		"X-Wap-Content-URI", "X-Wap-Initiator-URI", "Accept-Application", "Bearer-Indication",
		"Push-Flag", "Profile", "Profile-Diff", "Profile-Warning", "Expect", "TE", "Trailer",
		"Accept-Charset", "Accept-Encoding", "Cache-Control", "Content-Range", "X-Wap-Tod",
		"Content-ID", "Set-Cookie", "Cookie", "Encoding-Version", "Profile-Warning",
		"Content-Disposition", "X-WAP-Security", "Cache-Control"
	};

	static {
		Map<Integer, String> codeToType = new HashMap<Integer, String>();
		Map<String, Integer> typeToCode = new HashMap<String, Integer>();
		// If a type string were listed twice, typeToCode would keep the later index because put
		// overwrites.
		for (int i = 0; i < MIME_TYPES.length; i++) {
			codeToType.put(i, MIME_TYPES[i]);
			// Lookups must match the lower-case strings exactly; "Text/Plain" finds nothing in
			// this HashMap.
			typeToCode.put(MIME_TYPES[i], i);
		}
		WELL_KNOWN_TO_MIME_TYPES = Collections.unmodifiableMap(codeToType);
		MIME_TYPE_TO_WELL_KNOWN = Collections.unmodifiableMap(typeToCode);

		Map<Integer, String> codeToName = new HashMap<Integer, String>();
		// The case-insensitive TreeMap lets "content-type" and "CONTENT-TYPE" both find 17.
		Map<String, Integer> nameToCode = new TreeMap<String, Integer>(String.CASE_INSENSITIVE_ORDER);
		for (int i = 0; i < HEADER_FIELDS.length; i++) {
			// Every index gets an entry, so codes 8, 61 and 71 all map back to "Cache-Control".
			codeToName.put(i, HEADER_FIELDS[i]);
			// Only the first occurrence is stored, so a repeated name such as "Cache-Control"
			// resolves to 8 and not to 61 or 71.
			if (!nameToCode.containsKey(HEADER_FIELDS[i])) nameToCode.put(HEADER_FIELDS[i], i);
		}
		// Both header tables are read-only from here on, so the codes cannot change after class
		// loading.
		WSP_HEADER_FIELDS_TO_NAMES = Collections.unmodifiableMap(codeToName);
		NAMES_TO_WSP_HEADER_FIELDS = Collections.unmodifiableMap(nameToCode);
	}
}
