package se.melterel.keso.pim.mms;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import se.melterel.keso.mime.MimeType;
import se.melterel.keso.util.DirectOutputStream;

/**
 * Encodes an MMS Message Encapsulation block. Supports binary (non-multipart) 
 * or multipart data.
 * <p>
 * The methods are arranged so in a hierarchy to allow for subclassing at 
 * different levels to work against different implementations:
 * <ul>
 * <li>Ignore multipart data, or seeing multipart data as binary (this class).
 * <li>Specialize the header formatting to use another implementation 
 * <li>Specialize the multipart parts header formatting
 * <li>Specialize the multipart parts data formatting
 * </ul>
 * </p>
 */
public class EncapsulatedMmsEncoder {
    
	/** Token is optional. */
	private static final int OPTIONAL = 0x00;
	/** Token is mandatory. */
	private static final int MANDATORY = 0x01;
	/** Token is a list of mandatory ones, at least one need to be set. */
	private static final int OR_ONE_OF = 0x02;
	/** Nullable. */
	private static final int NULLABLE = 0x03;
	
	/**
	 * Tells if a token is set or not.
	 * @param mms The Mms object.
	 * @param token The token to test for.
	 * @return true if a token is set in the MMS, else false.
	 */
	private boolean set(EncapsulatedMms mms, int token) {
		Object value = null;
		switch (token) {
		case EncapsulatedMmsConstants.HEADER_FIELD_BCC:
			value = mms.getBCC();
			break;
		case EncapsulatedMmsConstants.HEADER_FIELD_CC:
			value = mms.getCC();
			break;
		case EncapsulatedMmsConstants.HEADER_FIELD_CONTENT_LOCATION:
			value = mms.getContentLocation();
			break;
		case EncapsulatedMmsConstants.HEADER_FIELD_CONTENT_TYPE:
			value = mms.getContentType();
			break;
		case EncapsulatedMmsConstants.HEADER_FIELD_DATE:
			value = mms.getDate();
			break;
		case EncapsulatedMmsConstants.HEADER_FIELD_DELIVERY_REPORT:
			value = mms.getDeliveryReport();
			break;
		case EncapsulatedMmsConstants.HEADER_FIELD_DELIVERY_TIME:
			value = mms.getDeliveryTime();
			break;
		case EncapsulatedMmsConstants.HEADER_FIELD_EXPIRY:
			value = mms.getExpiry();
			break;
		case EncapsulatedMmsConstants.HEADER_FIELD_FROM:
			value = mms.getFrom();
			break;
		case EncapsulatedMmsConstants.HEADER_FIELD_MESSAGE_CLASS:
			value = mms.getMessageClass();
			break;
		case EncapsulatedMmsConstants.HEADER_FIELD_MESSAGE_ID:
			value = mms.getMessageId();
			break;
		case EncapsulatedMmsConstants.HEADER_FIELD_MESSAGE_TYPE:
			value = mms.getMessageType();
			break;
		case EncapsulatedMmsConstants.HEADER_FIELD_MMS_VERSION:
			value = mms.getMMSVersion();
			break;
		case EncapsulatedMmsConstants.HEADER_FIELD_MESSAGE_SIZE:
			value = mms.getMessageSize();
			break;
		case EncapsulatedMmsConstants.HEADER_FIELD_PRIORITY:
			value = mms.getPriority();
			break;
		case EncapsulatedMmsConstants.HEADER_FIELD_READ_REPLY:
			value = mms.getReadReply();
			break;
		case EncapsulatedMmsConstants.HEADER_FIELD_REPORT_ALLOWED:
			value = mms.getReportAllowed();
			break;
		case EncapsulatedMmsConstants.HEADER_FIELD_RESPONSE_STATUS:
			value = mms.getResponseStatus();
			break;
		case EncapsulatedMmsConstants.HEADER_FIELD_RESPONSE_TEXT:
			value = mms.getResponseText();
			break;
		case EncapsulatedMmsConstants.HEADER_FIELD_SENDER_VISIBILITY:
			value = mms.getSenderVisibility();
			break;
		case EncapsulatedMmsConstants.HEADER_FIELD_STATUS:
			value = mms.getStatus();
			break;
		case EncapsulatedMmsConstants.HEADER_FIELD_SUBJECT:
			value = mms.getSubject();
			break;
		case EncapsulatedMmsConstants.HEADER_FIELD_TO:
			value = mms.getTo();
			break;
		case EncapsulatedMmsConstants.HEADER_FIELD_TRANSACTION_ID:
			value = mms.getTransactionId();
			break;
		default:
			throw new IllegalArgumentException("invalid token, 0x" + Integer.toHexString(token));
		}
		return value != null;
	}

    
	/**
	 * Value length counts the one absolute/relative byte plus the long; if long_length returns 4,
	 * the length written is 5. 0x80 marks an absolute time, 0x81 a relative one.
	 */
	private void time(WspEncoder encoder, boolean absolute, long time) throws IOException {
        encoder.write_value_length(encoder.long_length( time ) + 1);
		encoder.write_uint8(absolute ? 0x80 : 0x81 );
		encoder.write_long( time );
	}
	
	protected void binary_part(EncapsulatedMmsPart.BinaryMmsPart part, WspEncoder encoder) throws IOException {
	    byte[] bytes = part.getData();
	    encoder.write_uint8( bytes ); // assumes check done against data/amount not null/0    
	}
	
	/**
	 * Writes the body part to the encoder. Handles glueing together and delegates
	 * body part data to other methods (for possible subclassing).
	 * @param mms MMS part
	 * @param encoder WspEncoder to write it.
	 */
	protected void body(EncapsulatedMms mms, WspEncoder encoder) throws IOException {
	    // A message without a part writes no body bytes at all.
	    EncapsulatedMmsPart<?> part = mms.getPart();
	    if ( part != null ) {
	    	body(part, encoder);
	    }
	}

	/**
	 * Writes the body part to the encoder. Handles glueing together and delegates
	 * body part data to other methods (for possible subclassing).
	 * @param part MMS part
	 * @param encoder WspEncoder to write it.
	 */
	protected void body(EncapsulatedMmsPart<?> part, WspEncoder encoder) throws IOException {
	    // A part that is neither binary nor multipart is skipped and writes nothing.
	    if ( part instanceof EncapsulatedMmsPart.BinaryMmsPart ) {
	    	binary_part( (EncapsulatedMmsPart.BinaryMmsPart) part, encoder );
	    } else if ( part instanceof EncapsulatedMmsPart.MultipartMmsPart ) {
	    	multi_part( (EncapsulatedMmsPart.MultipartMmsPart) part, encoder );
	    }
	}

	/**
	 * Encodes an MMS message block. 
	 * @param mms MMS Message block.
	 */
	public void encode(EncapsulatedMms mms, OutputStream outstr) throws NullPointerException, IOException, EncodingMmsFailedException {
		// Checked before the encoder is created, so nothing reaches the stream on null input.
		if ((mms == null) || (outstr == null)) {
			throw new NullPointerException();
		}

		WspEncoder encoder = new WspEncoder(outstr);
		// Headers go first and also check the part against the message type. A failure there can
		// come after some header bytes are already on the stream.
		headers(mms, encoder);
 		body(mms, encoder);
	}

	/**
	 * Writes MMS headers. Checks for validity of message type and uses the
	 * matching prototype.
	 * @param mms MMS message
	 * @param encoder WspEncoder to write away.
	 * @throws IOException # when writing to stream
	 * @throws EncodingMmsFailedException when type is missing or the presence of a part does not match the type.
	 */
	protected void headers(EncapsulatedMms mms, WspEncoder encoder) throws IOException, EncodingMmsFailedException {		
		Integer message_type = mms.getMessageType();
		if (message_type == null) {
			throw new EncodingMmsFailedException("Message type must be set");
		}

		// Every case sets this or throws, so the initial value is never used.
		boolean part_ok = true;
		switch (message_type.intValue()) {
// rsp-req
		case EncapsulatedMmsConstants.MESSAGE_TYPE_M_SEND_REQ:
			headers(mms, encoder, m_send_req_tokens);
			part_ok = true;
			break;
		case EncapsulatedMmsConstants.MESSAGE_TYPE_M_SEND_CONF:
			headers(mms, encoder, m_send_conf_tokens);
			part_ok = false;
			break;
// notification
		case EncapsulatedMmsConstants.MESSAGE_TYPE_M_NOTIFICATION_IND:
			headers(mms, encoder, m_notification_ind_tokens);
			part_ok = false;
			break;
		case EncapsulatedMmsConstants.MESSAGE_TYPE_M_NOTIFYRESP_IND:
			headers(mms, encoder, m_notifyresp_ind_tokens);
			part_ok = false;
			break;
// retrieve
		case EncapsulatedMmsConstants.MESSAGE_TYPE_M_RETRIEVE_CONF:
			headers(mms, encoder, m_retrieve_conf_tokens);
			part_ok = true;
			break;
		case EncapsulatedMmsConstants.MESSAGE_TYPE_M_ACKNOWLEDGE_IND:
			headers(mms, encoder, m_acknowledge_ind_tokens);
			part_ok = false;
			break;
// misc
		case EncapsulatedMmsConstants.MESSAGE_TYPE_M_DELIVERY_IND:
			headers(mms, encoder, m_delivery_ind_tokens);
			part_ok = false;
			break;

		default:
			throw new EncodingMmsFailedException();
		}
		// Only send-req and retrieve-conf may carry a part, and they must; every other type must
		// have none.
		if (part_ok != (mms.getPart() != null)) {
			throw new EncodingMmsFailedException();
		}
	}

	/**
	 * Encodes header fields, writes to given encoder.
	 * @param mms MMS message
	 * @param encoder WspEncoder to write it.
	 * @param prototype of fields to encode
	 * @throws IOException on error when writing to stream
	 * @throws EncodingMmsFailedException when a mandatory field, or all of a set of required fields, is not set
	 */
	protected void headers(EncapsulatedMms mms, WspEncoder encoder, int[][] prototype) throws EncodingMmsFailedException, IOException {
		if (prototype == null) {
			throw new NullPointerException("no prototype supplied");
		}
		// Headers are written in prototype order, so the order of rows in the tables is the order
		// on the wire.
		for (int[] specification : prototype) {
			if ((specification == null) || (specification.length < 2)) {
				throw new IllegalArgumentException("invalid prototype");
			}
			// Each row is {token, mode, alternatives...}; only OR_ONE_OF reads entries past index
			// 1.
			int mode = specification[1];
			int token = specification[0];
			// NULLABLE rows are always written, even when the value is null; the From case writes
			// a token byte in place of a missing address.
			boolean mode_ok = (mode == NULLABLE) || set(mms, token);
			if (mode_ok) {
				// The field token goes out before its value, so each case below must write only
				// the value.
				encoder.write_uint8( token );
				switch (token) {
				case EncapsulatedMmsConstants.HEADER_FIELD_BCC:
					encoder.write_text_string(mms.getBCC());
					// continue goes on to the next row; nothing follows the switch in this
					// iteration.
					continue;
				case EncapsulatedMmsConstants.HEADER_FIELD_CC:
					encoder.write_text_string(mms.getCC());
					continue;
				case EncapsulatedMmsConstants.HEADER_FIELD_CONTENT_LOCATION:
					encoder.write_text_string(mms.getContentLocation());
					continue;
				case EncapsulatedMmsConstants.HEADER_FIELD_CONTENT_TYPE:
				    encoder.write_content_type_value(mms.getContentType(), WspConstants.MIME_TYPE_TO_WELL_KNOWN, EncapsulatedMmsConstants.PARAMETER_NAME_TO_TOKEN);
				    continue;
				case EncapsulatedMmsConstants.HEADER_FIELD_DATE:
					encoder.write_long( mms.getDate() );
					continue;
				case EncapsulatedMmsConstants.HEADER_FIELD_DELIVERY_REPORT:
					// True is written as 0x80 and false as 0x81; read-reply and report-allowed use
					// the same mapping.
					encoder.write_uint8(mms.getDeliveryReport() ? 0x80 : 0x81);
					continue;
				case EncapsulatedMmsConstants.HEADER_FIELD_DELIVERY_TIME:
					time( encoder, mms.isDeliveryTimeAbsolute(), mms.getDeliveryTime());
					continue;
				case EncapsulatedMmsConstants.HEADER_FIELD_EXPIRY:
					time( encoder, mms.isExpiryAbsolute(), mms.getExpiry());
					continue;
				case EncapsulatedMmsConstants.HEADER_FIELD_FROM:
					String from = mms.getFrom();
					if ( from == null ) { // insert token
					    // A null From is value length 1 covering only the 0x81 byte.
					    encoder.write_value_length(1);
					    encoder.write_uint8(0x81);
					} else { // send data
					    // Length is one marker byte plus the text; if text_string_length returns
					    // 10, the value length is 11.
					    encoder.write_value_length(1 + encoder.text_string_length(from));
					    encoder.write_uint8( 0x80 );
					    encoder.write_text_string(from); 
					}
					continue;
				case EncapsulatedMmsConstants.HEADER_FIELD_MESSAGE_CLASS:
					String messageclass = mms.getMessageClass();
					// The four named classes match case-insensitively and become single bytes 0x80
					// to 0x83; any other class is written as text.
					if ("Personal".equalsIgnoreCase(messageclass)) {
						encoder.write_uint8(0x80);
						continue;
					}
					if ("Advertisement".equalsIgnoreCase(messageclass)) {
						encoder.write_uint8(0x81);
						continue;
					}
					if ("Informational".equalsIgnoreCase(messageclass)) {
						encoder.write_uint8(0x82);
						continue;
					}
					if ("Auto".equalsIgnoreCase(messageclass)) {
						encoder.write_uint8(0x83);
						continue;
					}
					encoder.write_text_string(messageclass);
					continue;
				case EncapsulatedMmsConstants.HEADER_FIELD_MESSAGE_ID:
					encoder.write_text_string(mms.getMessageId());
					continue;
				case EncapsulatedMmsConstants.HEADER_FIELD_MESSAGE_SIZE:
					encoder.write_long( mms.getMessageSize() );
					continue;
				case EncapsulatedMmsConstants.HEADER_FIELD_MESSAGE_TYPE:
					// Unboxing is safe here because headers(mms, encoder) has already rejected a
					// null message type.
					encoder.write_uint8(mms.getMessageType());
					continue;
				case EncapsulatedMmsConstants.HEADER_FIELD_MMS_VERSION:
					// The high bit marks a short integer; version 0x10 is written as 0x90.
					encoder.write_uint8(0x80 | mms.getMMSVersion().intValue());
					continue;
				case EncapsulatedMmsConstants.HEADER_FIELD_PRIORITY:
					encoder.write_uint8(mms.getPriority());
					continue;
				case EncapsulatedMmsConstants.HEADER_FIELD_READ_REPLY:
					encoder.write_uint8(mms.getReadReply() ? 0x80 : 0x81);
					continue;
				case EncapsulatedMmsConstants.HEADER_FIELD_REPORT_ALLOWED:
					encoder.write_uint8(mms.getReportAllowed() ? 0x80 : 0x81);
					continue;
				case EncapsulatedMmsConstants.HEADER_FIELD_RESPONSE_STATUS:
					encoder.write_uint8( mms.getResponseStatus() );
					continue;
				case EncapsulatedMmsConstants.HEADER_FIELD_RESPONSE_TEXT:
					encoder.write_text_string(mms.getResponseText());
					continue;
				case EncapsulatedMmsConstants.HEADER_FIELD_SENDER_VISIBILITY:
					encoder.write_uint8( mms.getSenderVisibility() );
					continue;
				case EncapsulatedMmsConstants.HEADER_FIELD_STATUS:
					encoder.write_uint8(mms.getStatus());
					continue;
				case EncapsulatedMmsConstants.HEADER_FIELD_SUBJECT:
                    encoder.write_encoded_text_string(mms.getSubject());
					continue;
				case EncapsulatedMmsConstants.HEADER_FIELD_TO:
					encoder.write_text_string(mms.getTo());
					continue;
				case EncapsulatedMmsConstants.HEADER_FIELD_TRANSACTION_ID:
					encoder.write_text_string(mms.getTransactionId());
					continue;
				default:
					throw new IllegalArgumentException("invalid token, 0x" + Integer.toHexString(token));
				}
			} else { // token not set
				// An unset OPTIONAL field writes nothing and raises no error.
				if (mode == MANDATORY) {
					throw new EncodingMmsFailedException("mandatory token, 0x" + Integer.toHexString(token) + " not set");
				} else if (mode == OR_ONE_OF) {
					// Passes when any listed alternative is set. In send-req, To unset but Cc set
					// is accepted; with To, Cc and Bcc all unset, the To row fails first.
					if (specification.length > 2) { 
						int i = 2;
						boolean found = false;
						while (!found && (i < specification.length)) {
							// Stops at the first alternative that is set.
							found = set(mms, specification[i++]);
						}
						if (!found) {                            
							throw new EncodingMmsFailedException("required token(s) missing, 0x" + Integer.toHexString(token) + " not set - replacements missing");
						}
					}
				}
			}
		}
	}

	/**
	 * General wrapper for handling multiple body parts.
	 * @param part The multipart MMS part-data. 
	 * @param encoder WspEncoder to write it.
	 */
    protected void multi_part(EncapsulatedMmsPart.MultipartMmsPart part, WspEncoder encoder) throws IOException {
        // A null or empty list writes nothing, not even a zero count.
        ArrayList<EncapsulatedMmsPart<?>> list = part.getData();
        if (list == null) {
            return;
        }
        final int size = list.size();
        if ( size <= 0 ) {
            return;
        }
        encoder.write_uintvar( size );
        // Each entry is staged in a buffer so its header and data lengths are known before
        // anything is written to the outer encoder.
        DirectOutputStream stream = new DirectOutputStream( 1024 );
        WspEncoder enc2 = new WspEncoder( stream );
        for ( EncapsulatedMmsPart<?> entry : list ) {
            multi_part_headers( entry, enc2 );
            // The buffer is reset after every entry, so the length at this point is the header
            // length alone.
            int s1 = stream.getLength();
            // A nested multipart writes its own count and entries into the buffer, recursing
            // through the same code.
            body( entry, enc2 );
            int s2 = stream.getLength();
            // Order is header length, data length, then header and data bytes. A 12-byte header
            // with 300 data bytes gives uintvar 12, uintvar 300, then 312 bytes.
            encoder.write_uintvar( s1 );
            encoder.write_uintvar( s2 - s1 );
            encoder.write_uint8( stream.getByteArray(), stream.getOffset(), stream.getLength() );
            // Without the reset, the next entry's lengths would include this entry's bytes.
            stream.reset();
        }
    }

	/**
	 * Writes the content header for a part in a multi-part data MMS message.
	 * @param part MMS part
	 * @param encoder WspEncoder to write it.
	 */
	protected void multi_part_headers(EncapsulatedMmsPart<?> part, WspEncoder encoder) throws IOException {
	    MimeType mime = part.getMimeType();
	    // A part with no MIME type gets multipart-mixed if it is multipart, otherwise
	    // octet-stream.
	    if ( mime == null ) {
	        if ( part instanceof EncapsulatedMmsPart.MultipartMmsPart ) {
	            mime = WspConstants.APPLICATION_VND_WAP_MULTIPART_MIXED;
	        } else {
	            mime = WspConstants.APPLICATION_OCTET_STREAM;
	        }
	    }
	    encoder.write_content_type_value( mime,  WspConstants.MIME_TYPE_TO_WELL_KNOWN, EncapsulatedMmsConstants.PARAMETER_NAME_TO_TOKEN );
        for ( final String parameter : part.getParameterNames() ) {
            Integer code = WspConstants.NAMES_TO_WSP_HEADER_FIELDS.get(parameter);
            // Parameters whose names have no WSP header code are dropped silently.
            if ( code == null ) { 
                continue;
            } 
            final ArrayList<String> values = part.getParameterValues(parameter);
            if ((values == null) || values.isEmpty()) {
                continue;
            }
            for ( final String value : values ) {
                // Each value becomes its own header field with the code's high bit set, so a
                // parameter with three values writes the code three times.
                encoder.write_uint8(0x80 | code);
                encoder.write_text_string(value);
            }
        }
	}


	// the prototypes of constraints in the different message types
	
	private static final int m_send_req_tokens[][] = {
		{ EncapsulatedMmsConstants.HEADER_FIELD_MESSAGE_TYPE, MANDATORY },
		{ EncapsulatedMmsConstants.HEADER_FIELD_TRANSACTION_ID, MANDATORY },
		{ EncapsulatedMmsConstants.HEADER_FIELD_MMS_VERSION, MANDATORY },
		{ EncapsulatedMmsConstants.HEADER_FIELD_DATE, OPTIONAL },
		// from needs not to be specified, but should be a value may be null 
		{ EncapsulatedMmsConstants.HEADER_FIELD_FROM, NULLABLE },
		{ EncapsulatedMmsConstants.HEADER_FIELD_TO, OR_ONE_OF, EncapsulatedMmsConstants.HEADER_FIELD_CC, EncapsulatedMmsConstants.HEADER_FIELD_BCC },
		{ EncapsulatedMmsConstants.HEADER_FIELD_CC, OR_ONE_OF, EncapsulatedMmsConstants.HEADER_FIELD_TO, EncapsulatedMmsConstants.HEADER_FIELD_BCC },
		{ EncapsulatedMmsConstants.HEADER_FIELD_BCC, OR_ONE_OF, EncapsulatedMmsConstants.HEADER_FIELD_TO, EncapsulatedMmsConstants.HEADER_FIELD_CC },
		{ EncapsulatedMmsConstants.HEADER_FIELD_SUBJECT, OPTIONAL },
		{ EncapsulatedMmsConstants.HEADER_FIELD_MESSAGE_CLASS, OPTIONAL },
		{ EncapsulatedMmsConstants.HEADER_FIELD_EXPIRY, OPTIONAL },
		{ EncapsulatedMmsConstants.HEADER_FIELD_DELIVERY_TIME, OPTIONAL },
		{ EncapsulatedMmsConstants.HEADER_FIELD_PRIORITY, OPTIONAL },
		{ EncapsulatedMmsConstants.HEADER_FIELD_SENDER_VISIBILITY, OPTIONAL },
		{ EncapsulatedMmsConstants.HEADER_FIELD_DELIVERY_REPORT, OPTIONAL },
		{ EncapsulatedMmsConstants.HEADER_FIELD_READ_REPLY, OPTIONAL },
		{ EncapsulatedMmsConstants.HEADER_FIELD_CONTENT_TYPE, MANDATORY }
    };

	/**
	 * Send-conf and the rows below carry no part; headers() rejects a message of these types that
	 * has one.
	 */
	private static final int m_send_conf_tokens [][] = {
		{ EncapsulatedMmsConstants.HEADER_FIELD_MESSAGE_TYPE, MANDATORY },
		{ EncapsulatedMmsConstants.HEADER_FIELD_TRANSACTION_ID, MANDATORY },
		{ EncapsulatedMmsConstants.HEADER_FIELD_MMS_VERSION, MANDATORY },
		{ EncapsulatedMmsConstants.HEADER_FIELD_RESPONSE_STATUS, MANDATORY },
		{ EncapsulatedMmsConstants.HEADER_FIELD_RESPONSE_TEXT, OPTIONAL },
		{ EncapsulatedMmsConstants.HEADER_FIELD_MESSAGE_ID, OPTIONAL }
    };
	 
	private static final int m_notification_ind_tokens [][] = {
		{ EncapsulatedMmsConstants.HEADER_FIELD_MESSAGE_TYPE, MANDATORY },
		{ EncapsulatedMmsConstants.HEADER_FIELD_TRANSACTION_ID, MANDATORY },
		{ EncapsulatedMmsConstants.HEADER_FIELD_MMS_VERSION, MANDATORY },
		{ EncapsulatedMmsConstants.HEADER_FIELD_FROM, OPTIONAL },
		{ EncapsulatedMmsConstants.HEADER_FIELD_SUBJECT, OPTIONAL },
		{ EncapsulatedMmsConstants.HEADER_FIELD_MESSAGE_CLASS, MANDATORY },
		{ EncapsulatedMmsConstants.HEADER_FIELD_MESSAGE_SIZE, MANDATORY },
		{ EncapsulatedMmsConstants.HEADER_FIELD_EXPIRY, MANDATORY },
		{ EncapsulatedMmsConstants.HEADER_FIELD_CONTENT_LOCATION, MANDATORY }
    };
	 
	private static final int m_notifyresp_ind_tokens [][] = {
		{ EncapsulatedMmsConstants.HEADER_FIELD_MESSAGE_TYPE, MANDATORY },
		{ EncapsulatedMmsConstants.HEADER_FIELD_TRANSACTION_ID, MANDATORY },
		{ EncapsulatedMmsConstants.HEADER_FIELD_MMS_VERSION, MANDATORY },
		{ EncapsulatedMmsConstants.HEADER_FIELD_STATUS, MANDATORY },
		{ EncapsulatedMmsConstants.HEADER_FIELD_REPORT_ALLOWED, OPTIONAL }
    };
	 
	/**
	 * Transaction id is optional here, unlike in the request types.
	 */
	private static final int m_retrieve_conf_tokens [][] = {
		{ EncapsulatedMmsConstants.HEADER_FIELD_MESSAGE_TYPE, MANDATORY },
		{ EncapsulatedMmsConstants.HEADER_FIELD_TRANSACTION_ID, OPTIONAL },
		{ EncapsulatedMmsConstants.HEADER_FIELD_MMS_VERSION, MANDATORY },
		{ EncapsulatedMmsConstants.HEADER_FIELD_MESSAGE_ID, OPTIONAL },
		{ EncapsulatedMmsConstants.HEADER_FIELD_DATE, MANDATORY },
		{ EncapsulatedMmsConstants.HEADER_FIELD_FROM, OPTIONAL },
		{ EncapsulatedMmsConstants.HEADER_FIELD_TO, OPTIONAL },
		{ EncapsulatedMmsConstants.HEADER_FIELD_CC, OPTIONAL },
		{ EncapsulatedMmsConstants.HEADER_FIELD_SUBJECT, OPTIONAL },
		{ EncapsulatedMmsConstants.HEADER_FIELD_MESSAGE_CLASS, OPTIONAL },
		{ EncapsulatedMmsConstants.HEADER_FIELD_PRIORITY, OPTIONAL },
		{ EncapsulatedMmsConstants.HEADER_FIELD_DELIVERY_REPORT, OPTIONAL },
		{ EncapsulatedMmsConstants.HEADER_FIELD_READ_REPLY, OPTIONAL },
		{ EncapsulatedMmsConstants.HEADER_FIELD_CONTENT_TYPE, MANDATORY }
	// does require content
    };
	 
	private static final int m_acknowledge_ind_tokens [][] = {
		{ EncapsulatedMmsConstants.HEADER_FIELD_MESSAGE_TYPE, MANDATORY },
		{ EncapsulatedMmsConstants.HEADER_FIELD_TRANSACTION_ID, MANDATORY },
		{ EncapsulatedMmsConstants.HEADER_FIELD_MMS_VERSION, MANDATORY },
		{ EncapsulatedMmsConstants.HEADER_FIELD_REPORT_ALLOWED, OPTIONAL }
    };
	 
	/**
	 * This type has no transaction id row.
	 */
	private static final int m_delivery_ind_tokens [][] = {
		{ EncapsulatedMmsConstants.HEADER_FIELD_MESSAGE_TYPE, MANDATORY },
		{ EncapsulatedMmsConstants.HEADER_FIELD_MMS_VERSION, MANDATORY },
		{ EncapsulatedMmsConstants.HEADER_FIELD_MESSAGE_ID, MANDATORY },
		{ EncapsulatedMmsConstants.HEADER_FIELD_TO, MANDATORY },
		{ EncapsulatedMmsConstants.HEADER_FIELD_DATE, MANDATORY },
		{ EncapsulatedMmsConstants.HEADER_FIELD_STATUS, MANDATORY }
    };

	/**
	 * Exception used to report that the MMS encoding failed at some level.  
	 */
	public static final class EncodingMmsFailedException extends IOException {
		private static final long serialVersionUID = -7119142052499683492L;
		/**
		 * Extends IOException, so a catch of IOException also catches encoding failures.
		 */
		public EncodingMmsFailedException() {
            super();
        }
		public EncodingMmsFailedException(String msg) {
            super(msg);
        }
	}
}
