/*
 * Decodes a binary MMS message from an InputStream into an EncapsulatedMms by wrapping the stream
 * in a WspDecoder and reading it in two phases. headers() calls header() once per header until a
 * Content-Type header or the end of data, and end_of_headers() then checks that the message type
 * and content type fit together. body() turns the remaining data either into one binary part or,
 * for the WAP multipart related and mixed types, into a tree of parts built by multi_part(), which
 * recurses for nested multiparts. The construction-time flags decide whether malformed values
 * become null or raise DecodingMmsFailedException, and whether per-part headers are kept.
 */
package se.melterel.keso.pim.mms;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.melterel.keso.mime.MimeType;
import se.melterel.keso.sync.wbxml.IANAEnum;
import se.melterel.keso.util.DirectOutputStream;

/**
 * Decodes MMS data according to the EncapsulatedMms specification into a
 * {@link EncapsulatedMms} object.
 * 
 */
public class EncapsulatedMmsDecoder {
	/**
	 * Thrown for any decoding failure; because it extends IOException, callers that catch
	 * IOException from decode also catch it.
	 */
	public static final class DecodingMmsFailedException extends
			IOException {
		private static final long serialVersionUID = 6235231456113242617L;

		public DecodingMmsFailedException() {
		}

		public DecodingMmsFailedException(String msg) {
			super(msg);
		}
	}

	private final Logger mLogger;

	/**
	 * Logging levels are sampled once in the constructor, and every use of mLogger is guarded by
	 * one of these two flags, so a null logger is never dereferenced and later level changes on
	 * the logger are not seen.
	 */
	private final boolean mDebug;
	private final boolean mWarning;
	/**
	 * When true, most malformed header values and unknown header or parameter tokens are turned
	 * into null or skipped instead of throwing; a header octet without its high bit still throws.
	 */
	private final boolean mSkipInvalidHeaders;
	/**
	 * When true, the headers that follow each multipart entry's Content-Type are discarded instead
	 * of being parsed into part parameters.
	 */
	private final boolean mSkipPartHeaders;

	/**
	 * Defaults: no logging, invalid headers skipped, part headers kept.
	 */
	public EncapsulatedMmsDecoder() {
		this(null, true, false);
	}

	public EncapsulatedMmsDecoder(Logger logger, boolean skipInvalidHeaders,
			boolean skipPartHeaders) {
		mLogger = logger;
		mDebug = logger == null ? false : logger.isLoggable(Level.FINE);
		mWarning = logger != null ? logger.isLoggable(Level.WARNING) : false;
		mSkipInvalidHeaders = skipInvalidHeaders;
		mSkipPartHeaders = skipPartHeaders;
	}

	/**
	 * Reads one token octet and maps it to a Boolean: t1 gives true and t2 gives false, so Yes
	 * (0x80) and No (0x81) give true and false; 0x00 gives null. The octet is consumed even when
	 * it is rejected.
	 */
	private Boolean wap_value_boolean(WspDecoder decoder, int t1, int t2)
			throws IOException {
		int type = decoder.read_uint8();
		if (type == 0) {
			return null;
		} else if (((type & 0x80) != 0x80) || (type != t1 && type != t2)) {
			if (!mSkipInvalidHeaders) {
				throw new DecodingMmsFailedException();
			} else {
				return null;
			}
		}
		return t1 == type;
	}

	/**
	 * Reads a Long-integer value without consuming the first octet unless it is 0x00, so
	 * long_integer can read the short-length octet itself; octets below 0x20 are short lengths,
	 * and anything else is invalid for this value type.
	 */
	private Long wap_value_long(WspDecoder decoder) throws IOException {
		int type = decoder.peek_uint8();
		if (type == -1) {
			throw new DecodingMmsFailedException();
		} else if (type == 0x00) {
			decoder.read_uint8();
			return null;
		} else if (type < 0x20) {
			return decoder.long_integer();
		} else if (mSkipInvalidHeaders) {
			return null;
		} else {
			throw new DecodingMmsFailedException();
		}
	}

	/**
	 * Handles the three forms of an encoded string: 0x00 for no value, a value length below 0x20
	 * followed by a charset and text, or inline text from 0x20 to 0x7f; octets from 0x80 up are
	 * invalid here.
	 */
	private String wap_value_string(WspDecoder decoder)
			throws IOException {
		int type = decoder.peek_uint8();
		if (type == -1) {
			throw new DecodingMmsFailedException();
		} else if (type == 0x00) {
			decoder.read_uint8();
			return null;
		} else if (type < 0x20) {
			decoder.read_uint8();
			// 0x1f is the length quote: the real length follows as a uintvar, which allows lengths
			// of 31 and more.
			if (type == 0x1f)
				type = decoder.uintvar_integer();
			if (type == 0x00) {
				return null;
			} else {
				// The charset octets count against the value length, so the text length is the
				// total minus what integer_value consumed; for example a length of 5 with a
				// one-octet charset leaves 4 octets of text. An unknown charset number falls back
				// to ISO-8859-1.
				int start = decoder.offset();
				String charset = IANAEnum.getCharset((int) decoder
						.integer_value());
				if (charset == null)
					charset = "ISO-8859-1";
				return decoder.encoded_text(type - (decoder.offset() - start),
						charset);
			}
		} else if (type < 0x80) {
			return decoder.text_value();
		} else if (mSkipInvalidHeaders) {
			return null;
		} else {
			throw new DecodingMmsFailedException();
		}
	}

	/**
	 * Reads and consumes one octet that must have its high bit set and lie in min..max inclusive,
	 * for example 0x80..0x86 for Message-Type; the octet value itself is returned as the token.
	 */
	private Integer wap_value_token(WspDecoder decoder, int min, int max)
			throws IOException {
		int type = decoder.read_uint8();
		if ((type & 0x80) != 0x80) {
			if (mSkipInvalidHeaders) {
				return null;
			} else {
				throw new DecodingMmsFailedException();
			}
		} else if (type < min || type > max) {
			if (mSkipInvalidHeaders) {
				return null;
			} else {
				throw new DecodingMmsFailedException();
			}
		}
		return type;
	}

	/**
	 * Returns the next header field octet or -1 at end of data; an octet without its high bit is
	 * not a well-known field and always throws, whatever mSkipInvalidHeaders says, with the octet
	 * in hex as the message.
	 */
	private int well_known_header(WspDecoder decoder) throws IOException {
		int header = decoder.read();
		if (header != -1 && (header & 0x80) == 0) {
			throw new DecodingMmsFailedException("0x"
					+ Integer.toHexString(header));
		}
		return header;
	}

	/**
	 * A partLength of -1 means the part runs to the end of the stream and is read in 1024-byte
	 * chunks; any other negative length is rejected.
	 */
	protected EncapsulatedMmsPart.BinaryMmsPart binary_part(
			WspDecoder decoder, int partLength) throws IOException,
			DecodingMmsFailedException {
		EncapsulatedMmsPart.BinaryMmsPart binaryPart = new EncapsulatedMmsPart.BinaryMmsPart();
		if (partLength == -1) {
			DirectOutputStream stream = new DirectOutputStream(1024);
			byte[] b = new byte[1024];
			int len = 0;
			while ((len = decoder.read_uint8(b)) != -1) {
				stream.write(b, 0, len);
			}
			byte[] data = stream.toByteArray();
			binaryPart.setData(data);
		} else {
			if (partLength < 0) {
				throw new DecodingMmsFailedException();
			}
			byte[] data = read_bytes(decoder, partLength);
			binaryPart.setData(data);
		}
		return binaryPart;
	}

	/**
	 * Reads up to length octets in chunks of at most 1024; if the data ends first, the returned
	 * array is shorter than requested, and a length of 0 gives an empty array.
	 */
	private byte[] read_bytes(WspDecoder decoder, int length)
			throws IOException {
		DirectOutputStream stream = new DirectOutputStream(1024);
		byte[] b = new byte[1024];
		int len = 0;
		while (length > 0
				&& (len = decoder.read_uint8(b, 0, Math.min(length, b.length))) != -1) {
			stream.write(b, 0, len);
			length -= len;
		}
		return stream.toByteArray();
	}

	/**
	 * Used for non-multipart bodies: everything left in the stream becomes the single part, always
	 * typed application/octet-stream, while the message keeps its own Content-Type.
	 */
	protected void binary_part(EncapsulatedMms mms,
			WspDecoder decoder) throws DecodingMmsFailedException, IOException {
		EncapsulatedMmsPart.BinaryMmsPart binaryPart = EncapsulatedMmsDecoder.this
				.binary_part(decoder, -1);
		binaryPart.setMimeType(WspConstants.APPLICATION_OCTET_STREAM);
		mms.setPart(binaryPart);
	}

	/**
	 * Must run after the headers, since the Content-Type found there decides between multipart and
	 * binary decoding.
	 */
	protected void body(EncapsulatedMms mms, WspDecoder decoder)
			throws IOException, DecodingMmsFailedException {
		if (mDebug)
			mLogger.fine("Starting to decode MMS body (Content-Type = "
					+ mms.getContentType() + ")");
		// A missing Content-Type, possible for message types that carry no body, is replaced so
		// the equality checks below cannot meet a null type.
		if (mms.getContentType() == null) {
			if (mDebug)
				mLogger.info("No Content-Type, reading body as "
						+ WspConstants.APPLICATION_OCTET_STREAM);
			mms.setContentType(WspConstants.APPLICATION_OCTET_STREAM);
		}
		MimeType contentType = mms.getContentType();
		if (contentType.equals(WspConstants.APPLICATION_VND_WAP_MULTIPART_RELATED)
				|| contentType.equals(WspConstants.APPLICATION_VND_WAP_MULTIPART_MIXED)) {
			multi_part(mms, decoder);
		} else {
			binary_part(mms, decoder);
		}
	}

	/**
	 * Entry point; one WspDecoder is shared by the header and body phases, so the body starts
	 * exactly at the offset where header parsing stopped.
	 */
	public void decode(EncapsulatedMms mms, InputStream inputStream)
			throws NullPointerException, IOException,
			DecodingMmsFailedException {
		if (mms == null || inputStream == null) {
			if (mWarning)
				mLogger.warning("Invalid parameter, neither 'mms' nor "
						+ "'inputStream' may be null");
			throw new NullPointerException();
		}
		WspDecoder decoder = new WspDecoder(inputStream);
		headers(mms, decoder);
		body(mms, decoder);
	}

	/**
	 * Checks the message once headers have ended: a message type is required, and only 0x80 to
	 * 0x86 are accepted.
	 */
	protected void end_of_headers(EncapsulatedMms mms)
			throws DecodingMmsFailedException {
		Integer messageType = mms.getMessageType();
		if (messageType == null) {
			throw new DecodingMmsFailedException();
		}
		switch (messageType) {
		case 0x81: // M_SEND_CONF
		case 0x82: // M_NOTIFICATION_IND
		case 0x83: // M_NOTIFYRESP_IND
		case 0x85: // M_ACKNOWLEDGE_IND
		case 0x86: // M_DELIVERY_IND
			break;

		// Send requests and retrieve confirmations carry a body, so they need a Content-Type; this
		// also fails when Content-Type was skipped as invalid or had zero length.
		case 0x80: // M_SEND_REQ
		case 0x84: // M_RETRIEVE_CONF
			if (mms.getContentType() == null) {
				throw new DecodingMmsFailedException();
			}
			break;

		default: // Unknown message type
			throw new DecodingMmsFailedException();
		}
	}

	/**
	 * Decodes a single MMS header. Returns <code>false</code> once the
	 * headers have ended (end of data or Content-Type).
	 * <table border="1">
	 * <tr>
	 * <td>Header</td>
	 * <td>Specification</td>
	 * </tr>
	 * <tr>
	 * <td>Bcc</td>
	 * <td>7-bit ASCII, NULL-terminated encoded text</td>
	 * </tr>
	 * <tr>
	 * <td>Cc</td>
	 * <td>7-bit ASCII, NULL-terminated encoded text</td>
	 * </tr>
	 * <tr>
	 * <td>Content-Location</td>
	 * <td>7-bit ASCII, NULL-terminated encoded text</td>
	 * </tr>
	 * <tr>
	 * <td>Content-Type</td>
	 * <td>See {@link #wap_content_type(WspDecoder)}</td>
	 * </tr>
	 * <tr>
	 * <td>Date</td>
	 * <td>Long integer</td>
	 * </tr>
	 * <tr>
	 * <td>Delivery-Report</td>
	 * <td>Yes (0x80), No (0x81)</td>
	 * </tr>
	 * <tr>
	 * <td>Delivery-Time</td>
	 * <td>Absolute (0x80) or relative (0x81) and long integer</td>
	 * </tr>
	 * <tr>
	 * <td>Expiry</td>
	 * <td>Absolute (0x80) or relative (0x81) and long integer</td>
	 * </tr>
	 * <tr>
	 * <td>Message-Class</td>
	 * <td>Personal (0x80), Advertisement (0x81), Informational (0x82), or Auto
	 * (0x83)</td>
	 * </tr>
	 * <tr>
	 * <td>Message-ID</td>
	 * <td>7-bit ASCII, NULL-terminated encoded text</td>
	 * </tr>
	 * <tr>
	 * <td>Message-Type</td>
	 * <td>M-Send-Req(0x80), M-Send-Conf(0x81), M-Notification-Ind(0x82),
	 * M-NotifyResp-Ind(0x83), M-Retrieve-Conf(0x84), M-Acknowledge-Ind(0x85),
	 * or M-Delivery-Ind (0x86)</td>
	 * </tr>
	 * <tr>
	 * <td>MMS-Version</td>
	 * <td>Short integer</td>
	 * </tr>
	 * <tr>
	 * <td>Message-Size</td>
	 * <td>Long integer</td>
	 * </tr>
	 * <tr>
	 * <td>Priority</td>
	 * <td>Low (0x80), Normal (0x81), High (0x82)</td>
	 * </tr>
	 * <tr>
	 * <td>Read-Reply</td>
	 * <td>Yes (0x80), No (0x81)</td>
	 * </tr>
	 * <tr>
	 * <td>Report-Allowed</td>
	 * <td>Yes (0x80), No (0x81)</td>
	 * </tr>
	 * <tr>
	 * <td>Response-Status</td>
	 * <td>Ok (0x80), Error-Unspecified (0x81), Error-Service-Denied (0x82),
	 * Error-Message-Format-Corrupt (0x83), Error-Sending-Address-Unresolved
	 * (0x84), Error-Message-Not-Found (0x85), Error-Network-Problem (0x86),
	 * Error-Content-Not-Accepted (0x87), or Error-Unsupported-Message (0x88)</td>
	 * </tr>
	 * <tr>
	 * <td>Response-Text</td>
	 * <td>7-bit ASCII, NULL-terminated encoded text</td>
	 * </tr>
	 * <tr>
	 * <td>Sender-Visibility</td>
	 * <td>Hide (0x80) or Show (0x81)</td>
	 * </tr>
	 * <tr>
	 * <td>Status</td>
	 * <td>Expired (0x80), Retrieved (0x81), Rejected (0x82), Deferred (0x83),
	 * or Unrecognized (0x84)</td>
	 * </tr>
	 * <tr>
	 * <td>Subject</td>
	 * <td>7-bit ASCII, NULL-terminated encoded text</td>
	 * </tr>
	 * <tr>
	 * <td>To</td>
	 * <td>7-bit ASCII, NULL-terminated encoded text</td>
	 * </tr>
	 * <tr>
	 * <td>Transaction-ID</td>
	 * <td>7-bit ASCII, NULL-terminated encoded text</td>
	 * </tr>
	 * </table>
	 */
	protected boolean header(EncapsulatedMms mms,
			WspDecoder decoder) throws IOException,
			DecodingMmsFailedException {
		// Returns -1 at end of data, which is handled in the else branch as the end of headers.
		int field = well_known_header(decoder);
		if (field != -1) {
			switch (field) {
			case 0x81: // Bcc
				mms.setBCC(wap_value_string(decoder));
				if (mDebug)
					mLogger.fine("mms#bcc=" + mms.getBCC());
				break;

			case 0x82: // Cc
				mms.setCC(wap_value_string(decoder));
				if (mDebug)
					mLogger.fine("mms#cc=" + mms.getCC());
				break;

			case 0x83: // Content-Location
				mms.setContentLocation(wap_value_string(decoder));
				if (mDebug)
					mLogger.fine("mms#contentLocation="
							+ mms.getContentLocation());
				break;

			case 0x84: // Content-Type
				// Content-Type requires special care due to being able
				// to hold parameters of variable length
				try {
					mms.setContentType(wap_content_type(decoder));
				} catch (ParseException e) {
					if (mSkipInvalidHeaders)
						mms.setContentType((MimeType) null);
					else
						throw new DecodingMmsFailedException();
				}
				if (mDebug)
					mLogger.fine("mms#contentType=" + mms.getContentType());

				// Content-Type is always the last header in this format, so the body starts right
				// after it and the header loop stops here.
				end_of_headers(mms);
				return false;

			case 0x85: // Date
				// The value is seconds since the epoch, which is why the debug log multiplies it
				// by 1000 for java.util.Date.
				mms.setDate(wap_value_long(decoder));
				if (mDebug)
					mLogger.fine("mms#date=" + mms.getDate() + ", "
							+ new Date(mms.getDate() * 1000L));
				break;

			case 0x86: // Delivery-Report
				mms.setDeliveryReport(wap_value_boolean(decoder, 0x80, 0x81));
				if (mDebug)
					mLogger.fine("mms#deliveryReport="
							+ mms.getDeliveryReport());
				break;

			case 0x87: // Delivery-Time
				// The value length is consumed first; a non-zero length is followed by an absolute
				// (0x80) or relative (0x81) token and then a Long-integer.
				if (decoder.value_length() == 0) {
					mms.setDeliveryTime(null);
				} else {
					mms.setDeliveryTimeAbsolute(wap_value_boolean(decoder,
							0x80, 0x81));
					mms.setDeliveryTime(decoder.long_integer());
				}
				if (mDebug)
					mLogger.fine("mms#deliveryTime=" + mms.getDeliveryTime()
							+ ", absolute=" + mms.isDeliveryTimeAbsolute());
				break;

			case 0x88: // Expiry
				if (decoder.value_length() == 0) {
					mms.setExpiry(null);
				} else {
					mms.setExpiryAbsolute(wap_value_boolean(decoder, 0x80, 0x81));
					mms.setExpiry(decoder.long_integer());
				}
				if (mDebug)
					mLogger.fine("mms#expiry=" + mms.getExpiry() + ", absolute="
							+ mms.isExpiryAbsolute());
				break;

			case 0x89: // From: token, then an encoded-string-value
				// The length covers the token octet plus any address, so one is subtracted after
				// reading the token; for example a length of 1 with token 0x80 leaves 0 and From
				// is left unchanged.
				int length = decoder.value_length();
				if (length == 0) {
					mms.setFrom(null);
				} else {
					length--;
					// Any token other than 0x80 skips the rest of the value and leaves From
					// unchanged.
					if (decoder.read_uint8() != 0x80) {
						decoder.skip_uint8(length);
					} else if (length > 0) {
						mms.setFrom(wap_value_string(decoder));
					}
				}
				if (mDebug)
					mLogger.fine("mms#from=" + mms.getFrom());
				break;

			case 0x8a: // Message-Class
				// Peeking keeps the octet available to wap_value_string, which needs it to choose
				// between encoded and inline text.
				int type = decoder.peek_uint8();
				if (type == 0x00) {
					decoder.read_uint8();
					mms.setMessageClass(null);
				} else if ((type & 0x80) == 0) { // text-string
					mms.setMessageClass(wap_value_string(decoder));
				} else { // well-known class token
					type = decoder.read_uint8();
					switch (type) {
					case 0x80:
						mms.setMessageClass("Personal");
						break;

					case 0x81:
						mms.setMessageClass("Advertisement");
						break;

					case 0x82:
						mms.setMessageClass("Informational");
						break;

					case 0x83:
						mms.setMessageClass("Auto");
						break;

					default:
						// In skip mode an unknown class token is consumed and the class is left
						// unchanged.
						if (mSkipInvalidHeaders)
							break;
						else
							throw new DecodingMmsFailedException();
					}
				}
				if (mDebug)
					mLogger.fine("mms#messageClass=" + mms.getMessageClass());
				break;

			case 0x8b: // Message-ID
				mms.setMessageId(wap_value_string(decoder));
				if (mDebug)
					mLogger.fine("mms#messageId=" + mms.getMessageId());
				break;

			case 0x8c: // Message-Type
				// The returned token is the one later checked by end_of_headers.
				mms.setMessageType(wap_value_token(decoder, 0x80, 0x86));
				if (mDebug) {
					switch (mms.getMessageType()) {
					case 0x80:
						mLogger.fine("mms#messageType=M_SEND_REQ");
						break;

					case 0x81:
						mLogger.fine("mms#messageType=M_SEND_CONF");
						break;

					case 0x82:
						mLogger.fine("mms#messageType=M_NOTIFICATION_IND");
						break;

					case 0x83:
						mLogger.fine("mms#messageType=M_NOTIFYRESP_IND");
						break;

					case 0x84:
						mLogger.fine("mms#messageType=M_RETRIEVE_CONF");
						break;

					case 0x85:
						mLogger.fine("mms#messageType=M_ACKNOWLEDGE_IND");
						break;

					case 0x86:
						mLogger.fine("mms#messageType=M_DELIVERY_IND");
						break;

					default:
						mLogger.fine("mms#messageType="
								+ mms.getMessageType());
						break;
					}
				}
				break;

			case 0x8d: // MMS-Version
				// The version is stored as the short integer that short_integer returns.
				mms.setMMSVersion(decoder.short_integer());
				if (mDebug)
					mLogger.fine("mms#mmsVersion=" + mms.getMMSVersion());
				break;

			case 0x8e: // Message-Size
				mms.setMessageSize(wap_value_long(decoder));
				if (mDebug)
					mLogger.fine("mms#messageSize=" + mms.getMessageSize());
				break;

			case 0x8f: // Priority
				mms.setPriority(wap_value_token(decoder, 0x80, 0x82));
				if (mDebug)
					mLogger.fine("mms#priority=" + mms.getPriority());
				break;

			case 0x90: // Read-Reply
				mms.setReadReply(wap_value_boolean(decoder, 0x80, 0x81));
				if (mDebug)
					mLogger.fine("mms#readReply=" + mms.getReadReply());
				break;

			case 0x91: // Report-Allowed
				mms.setReportAllowed(wap_value_boolean(decoder, 0x80, 0x81));
				if (mDebug)
					mLogger.fine("mms#reportAllowed=" + mms.getReportAllowed());
				break;

			case 0x92: // Response-Status
				mms.setResponseStatus(wap_value_token(decoder, 0x80, 0x88));
				if (mDebug)
					mLogger.fine("mms#responseStatus="
							+ mms.getResponseStatus());
				break;

			case 0x93: // Response-Text
				mms.setResponseText(wap_value_string(decoder));
				if (mDebug)
					mLogger.fine("mms#responseText=" + mms.getResponseText());
				break;

			case 0x94: // Sender-Visibility
				mms.setSenderVisibility(wap_value_token(decoder, 0x80, 0x81));
				if (mDebug)
					mLogger.fine("mms#senderVisibility="
							+ mms.getSenderVisibility());
				break;

			case 0x95: // Status
				mms.setStatus(wap_value_token(decoder, 0x80, 0x84));
				if (mDebug)
					mLogger.fine("mms#status=" + mms.getStatus());
				break;

			case 0x96: // Subject
				mms.setSubject(wap_value_string(decoder));
				if (mDebug)
					mLogger.fine("mms#subject=" + mms.getSubject());
				break;

			case 0x97: // To
				mms.setTo(wap_value_string(decoder));
				if (mDebug)
					mLogger.fine("mms#to=" + mms.getTo());
				break;

			case 0x98: // Transaction-ID
				mms.setTransactionId(wap_value_string(decoder));
				if (mDebug)
					mLogger.fine("mms#transactionId=" + mms.getTransactionId());
				break;

			default:
				if (mWarning)
					mLogger.warning("Unknown token encountered, 0x"
							+ Integer.toHexString(field));
				if (!mSkipInvalidHeaders)
					throw new DecodingMmsFailedException();
				// A length or text value is skipped. An octet from 0x80 on may be the next header
				// as well as a Short-integer value, so it is read as the next header.
				if (decoder.is_length())
					decoder.skip_uint8(decoder.value_length());
				else if (decoder.is_text_value())
					decoder.text_value();
				break;
			}
		} else {
			end_of_headers(mms);
			return false;
		}
		return true;
	}

	/**
	 * Repeats header() until it reports the end of headers; end_of_headers has then already run.
	 */
	protected void headers(EncapsulatedMms mms,
			WspDecoder decoder) throws IOException,
			DecodingMmsFailedException {
		if (mDebug)
			mLogger.fine("Starting to decode MMS headers");

		while (header(mms, decoder))
			;

		if (mDebug)
			mLogger.fine("MMS headers decoded @ 0x"
					+ Integer.toHexString(decoder.offset()));
	}

	/**
	 * Reads a WSP multipart body: an entry count, then for each entry a header length and a body
	 * length as uintvars, the Content-Type, the remaining entry headers and the entry data.
	 */
	protected EncapsulatedMmsPart.MultipartMmsPart multi_part(
			WspDecoder decoder) throws IOException {
		EncapsulatedMmsPart.MultipartMmsPart multiPart = new EncapsulatedMmsPart.MultipartMmsPart();

		int entries = decoder.uintvar_integer();
		ArrayList<EncapsulatedMmsPart<?>> parts = new ArrayList<EncapsulatedMmsPart<?>>();
		multiPart.setData(parts);

		for (int i = 0; i < entries; i++) {
			EncapsulatedMmsPart<?> part = null;
			int headerLength = decoder.uintvar_integer();
			int bodyLength = decoder.uintvar_integer();
			// offset is taken before the Content-Type so its size can be subtracted from
			// headerLength; for example a header length of 10 with a 4-octet Content-Type leaves 6
			// octets of further headers.
			int offset = decoder.offset();
			MimeType type;

			try {
				type = wap_content_type(decoder);
			} catch (ParseException e) {
				e.printStackTrace();
				if (mWarning)
					mLogger.log(Level.WARNING, "Error decoding Content-Type",
							e);
				throw new DecodingMmsFailedException();
			}

			// Remaining part headers after the Content-Type
			int headersLength = headerLength - (decoder.offset() - offset);
			byte[] headers = null;
			if (headersLength > 0) {
				// Skipping must still consume the octets, otherwise the next read would start
				// inside the headers instead of at the data.
				if (mSkipPartHeaders) {
					decoder.skip_uint8(headersLength);
				} else {
					headers = read_bytes(decoder, headersLength);
				}
			}

			// A nested multipart is decoded by recursion, which reads its own entry count from the
			// data; bodyLength is not used for it.
			if (type.equals(WspConstants.APPLICATION_VND_WAP_MULTIPART_RELATED)
					|| type.equals(WspConstants.APPLICATION_VND_WAP_MULTIPART_MIXED)) {
				part = multi_part(decoder);
			} else {
				int startOfData = decoder.offset();
				part = binary_part(decoder, bodyLength);
			}

			// The MIME type is set after the data is read, because both branches create a new part
			// object.
			part.setMimeType(type);
			if (headers != null)
				multi_part_headers(part, headers);
			parts.add(part);
		}
		return multiPart;
	}

	/**
	 * The top-level multipart takes the message's Content-Type, so related and mixed stay
	 * distinguishable.
	 */
	protected void multi_part(EncapsulatedMms mms,
			WspDecoder decoder) throws DecodingMmsFailedException, IOException {
		EncapsulatedMmsPart.MultipartMmsPart multiPart = EncapsulatedMmsDecoder.this
				.multi_part(decoder);
		multiPart.setMimeType(mms.getContentType());
		mms.setPart(multiPart);
	}

	/**
	 * Decodes one header from a part's saved header bytes; returns false at end of data or at the
	 * first octet without its high bit, which stops the loop in multi_part_headers.
	 */
	protected boolean multi_part_header(EncapsulatedMmsPart<?> part,
			WspDecoder decoder) throws IOException {
		int type = decoder.peek_uint8();
		boolean added = false;
		if (type != -1 && (type & 0x80) != 0) {
			added = true;
			type = decoder.read_uint8();
			String field = WspConstants.WSP_HEADER_FIELDS_TO_NAMES
					.get(type & 0x7f);
			String value = wap_value_string(decoder);
			// A field code missing from the name table still has its value consumed, so decoding
			// continues at the next header.
			if (field != null)
				part.setParameterValue(field, value);
		}
		return added;
	}

	/**
	 * A separate decoder over the byte array keeps part-header parsing from moving the main
	 * stream.
	 */
	protected void multi_part_headers(EncapsulatedMmsPart<?> part, byte[] headers)
			throws IOException {
		WspDecoder decoder = new WspDecoder(headers);
		while (multi_part_header(part, decoder))
			;
	}

	/**
	 * Returns null only for a zero-length general form; a ParseException is left for the caller,
	 * which either treats it as invalid or fails.
	 */
	protected MimeType wap_content_type(WspDecoder decoder)
			throws IOException, ParseException {
		int type = decoder.peek_uint8();
		// The general form starts with a value length covering the media type and all of its
		// parameters.
		if (decoder.is_length()) {
			int length = decoder.value_length();
			int offset = decoder.offset();
			String field = null;
			String value = null;
			if (length == 0)
				return null;

			MimeType mimeType;
			int peek = decoder.peek_uint8();
			// Media types are either inline text or a well-known code whose low seven bits are
			// looked up in WELL_KNOWN_TO_MIME_TYPES.
			if ((peek & 0x80) == 0) {
				mimeType = new MimeType(decoder.text_string());
			} else {
				mimeType = new MimeType(
						WspConstants.WELL_KNOWN_TO_MIME_TYPES
								.get(decoder.read_uint8() & 0x7f));
			}

			// The octets used by the media type are subtracted so that the loop below reads only
			// the parameter octets in the value length.
			length -= decoder.offset() - offset;
			offset = decoder.offset();
			while (length > 0) {
				int field_type = decoder.peek_uint8();
				field = null;
				value = null;
				// An octet without its high bit starts an untyped parameter: a token name followed
				// by either a text or an integer value.
				if ((field_type & 0x80) == 0) {
					field = decoder.token_text();
					if (decoder.is_text_value()) {
						value = decoder.text_value();
					} else {
						value = String.valueOf(decoder.integer_value());
					}
					if (field != null)
						mimeType.addParameter(field, value);
				} else {
					field_type = decoder.read_uint8();

					// A text value is read before the switch, so the integer handling in each case
					// runs only when no text was found.
					boolean stringValue = decoder.is_text_value();
					if (stringValue) {
						value = decoder.text_value();
					}
					switch (field_type) {
					case 0x81: // Charset
						field = "Charset";
						if (stringValue == false)
							value = IANAEnum.getCharset((int) decoder
									.integer_value());
						break;

					case 0x83: // Type
					case 0x89:
						field = "Type";
						if (stringValue == false)
							value = WspConstants.WELL_KNOWN_TO_MIME_TYPES
									.get((int) decoder.integer_value());
						break;

					case 0x85: // Name
						field = "Name";
						break;

					case 0x86: // Filename
						field = "Filename";
						break;

					case 0x8a: // Start
						field = "Start";
						break;

					case 0x8b: // Start-info
						field = "Start-Info";
						break;

					case 0x80:
					case 0x82:
					case 0x87:
					case 0x88:
					case 0x8c:
					case 0x8d:
					case 0x8e:
					case 0x8f:
					case 0x90:
						// Known but ignored parameters
						if (stringValue == false)
							decoder.skip_field_value();
						break;

					// In skip mode the unknown parameter's value is consumed so that the length
					// count stays in step with the data.
					default:
						if (!mSkipInvalidHeaders)
							throw new DecodingMmsFailedException(
									"Unknown well-known-parameter-token, 0x"
											+ Integer.toHexString(field_type));
						if (stringValue == false)
							decoder.skip_field_value();
						break;
					}
					if (field != null)
						mimeType.addParameter(field, value);
				}
				// Each parameter's consumed octets are counted against the remaining length; the
				// loop ends when it reaches zero or below.
				length -= (decoder.offset() - offset);
				offset = decoder.offset();
			}
			return mimeType;
		} else if ((type & 0x80) == 0) {
			return new MimeType(decoder.text_string());
		} else {
			return new MimeType(
					WspConstants.WELL_KNOWN_TO_MIME_TYPES.get(decoder
							.short_integer()));
		}
	}
}
