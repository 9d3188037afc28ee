package se.melterel.keso.pim.zaldero;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import se.melterel.keso.mime.MimeType;

/**
 * vCard 2.1 (MIME type text/x-vcard).
 */
public class VCard21Constants {

	public static final String MIME_TYPE = "text/x-vcard";

	public static final MimeType MIME_TYPE_OBJ = MimeType.newInstance(MIME_TYPE);

	/**
	 * The type values of vCard 2.1, upper-case: address and telephone types, e-mail types, and
	 * the image, sound and key formats.
	 */
	public static final Collection<String> PARAMETERS = Collections.unmodifiableList(Arrays.asList(
			"DOM", "INTL", "POSTAL", "PARCEL", "HOME", "WORK", "PREF", "VOICE", "FAX", "MSG",
			"CELL", "PAGER", "BBS", "MODEM", "CAR", "ISDN", "VIDEO",
			"AOL", "APPLELINK", "ATTMAIL", "CIS", "EWORLD", "INTERNET", "IBMMAIL", "MCIMAIL",
			"POWERSHARE", "PRODIGY", "TLX", "X400",
			"GIF", "CGM", "WMF", "BMP", "MET", "PMB", "DIB", "PICT", "TIFF", "PDF", "PS", "JPEG",
			"MPEG", "MPEG2", "AVI", "QTIME", "WAVE", "PCM", "AIFF", "X509", "PGP"));
}
