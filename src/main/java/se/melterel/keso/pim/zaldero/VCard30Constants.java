/*
 * Holds the vCard 3.0 MIME type as a string and as a MimeType object.
 */
package se.melterel.keso.pim.zaldero;

import se.melterel.keso.mime.MimeType;

/**
 * vCard 3.0 (MIME type text/vcard).
 */
public class VCard30Constants {

	public static final String MIME_TYPE = "text/vcard";

	/**
	 * Built once, when the class is initialized, from MIME_TYPE.
	 */
	public static final MimeType MIME_TYPE_OBJ = MimeType.newInstance(MIME_TYPE);
}
