/*
 * Constant tokens for MMS encapsulation. Header field codes and message types are plain int
 * constants, and the content-type parameter names map to codes through one unmodifiable map built
 * once when the class loads.
 */
package se.melterel.keso.pim.mms;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Tokens of the MMS encapsulation (OMA MMS-ENC): header field codes and message types as written
 * on the wire, with the high bit set, and the well-known content-type parameters.
 */
public class EncapsulatedMmsConstants {

	/**
	 * The codes run without gaps from 0x81 to 0x98 in declaration order, so code minus 0x80 gives
	 * 1 for BCC through 24 for Transaction-Id.
	 */
	public static final int HEADER_FIELD_BCC = 0x81;
	public static final int HEADER_FIELD_CC = 0x82;
	public static final int HEADER_FIELD_CONTENT_LOCATION = 0x83;
	public static final int HEADER_FIELD_CONTENT_TYPE = 0x84;
	public static final int HEADER_FIELD_DATE = 0x85;
	public static final int HEADER_FIELD_DELIVERY_REPORT = 0x86;
	public static final int HEADER_FIELD_DELIVERY_TIME = 0x87;
	public static final int HEADER_FIELD_EXPIRY = 0x88;
	public static final int HEADER_FIELD_FROM = 0x89;
	public static final int HEADER_FIELD_MESSAGE_CLASS = 0x8A;
	public static final int HEADER_FIELD_MESSAGE_ID = 0x8B;
	public static final int HEADER_FIELD_MESSAGE_TYPE = 0x8C;
	public static final int HEADER_FIELD_MMS_VERSION = 0x8D;
	public static final int HEADER_FIELD_MESSAGE_SIZE = 0x8E;
	public static final int HEADER_FIELD_PRIORITY = 0x8F;
	public static final int HEADER_FIELD_READ_REPLY = 0x90;
	public static final int HEADER_FIELD_REPORT_ALLOWED = 0x91;
	public static final int HEADER_FIELD_RESPONSE_STATUS = 0x92;
	public static final int HEADER_FIELD_RESPONSE_TEXT = 0x93;
	public static final int HEADER_FIELD_SENDER_VISIBILITY = 0x94;
	public static final int HEADER_FIELD_STATUS = 0x95;
	public static final int HEADER_FIELD_SUBJECT = 0x96;
	public static final int HEADER_FIELD_TO = 0x97;
	public static final int HEADER_FIELD_TRANSACTION_ID = 0x98;

	/**
	 * These values overlap the header codes (0x81 is both HEADER_FIELD_BCC and
	 * MESSAGE_TYPE_M_SEND_CONF), so context must tell which group a byte belongs to.
	 */
	public static final int MESSAGE_TYPE_M_SEND_REQ = 0x80;
	public static final int MESSAGE_TYPE_M_SEND_CONF = 0x81;
	public static final int MESSAGE_TYPE_M_NOTIFICATION_IND = 0x82;
	public static final int MESSAGE_TYPE_M_NOTIFYRESP_IND = 0x83;
	public static final int MESSAGE_TYPE_M_RETRIEVE_CONF = 0x84;
	public static final int MESSAGE_TYPE_M_ACKNOWLEDGE_IND = 0x85;
	public static final int MESSAGE_TYPE_M_DELIVERY_IND = 0x86;

	/**
	 * Lower-case parameter name to its 7-bit WSP code (the encoder sets the high bit).
	 */
	public static final Map<String, Integer> PARAMETER_NAME_TO_TOKEN;

	static {
		// Keys must be looked up in lower case, since a HashMap compares them exactly; for example
		// "name" maps to 0x05, which goes on the wire as 0x85 once the high bit is set.
		Map<String, Integer> map = new HashMap<String, Integer>();
		map.put("charset", 0x01);
		map.put("name", 0x05);
		map.put("filename", 0x06);
		map.put("type", 0x09);
		map.put("start", 0x0A);
		map.put("start-info", 0x0B);
		// The wrapper makes any put or remove throw UnsupportedOperationException, so the table
		// stays as built here.
		PARAMETER_NAME_TO_TOKEN = Collections.unmodifiableMap(map);
	}
}
