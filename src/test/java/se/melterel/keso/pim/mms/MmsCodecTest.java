/*
 * Round-trips encapsulated MMS messages through EncapsulatedMmsEncoder and EncapsulatedMmsDecoder
 * and checks the decoded header fields and parts. encode and decode wrap the codec with in-memory
 * streams. sendReq supplies a fixed send request shared by two tests, one of which patches its
 * bytes to check that the decoder skips headers it cannot use. The last two tests feed hand-built
 * byte arrays to the decoder alone.
 */
package se.melterel.keso.pim.mms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.junit.Test;

import se.melterel.keso.mime.MimeType;

public class MmsCodecTest {

	/**
	 * Returns the whole PDU as one byte array, so tests can decode it or patch it byte by byte.
	 */
	private static byte[] encode(EncapsulatedMms mms) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new EncapsulatedMmsEncoder().encode(mms, out);
		return out.toByteArray();
	}

	/**
	 * Decodes into a fresh message, so any field absent from the PDU stays null.
	 */
	private static EncapsulatedMms decode(byte[] pdu) throws Exception {
		EncapsulatedMms mms = new EncapsulatedMms();
		new EncapsulatedMmsDecoder().decode(mms, new ByteArrayInputStream(pdu));
		return mms;
	}

	private static EncapsulatedMms sendReq() {
		EncapsulatedMms mms = new EncapsulatedMms();
		mms.setMessageType(EncapsulatedMmsConstants.MESSAGE_TYPE_M_SEND_REQ);
		mms.setTransactionId("T1");
		mms.setMMSVersion(0x12);
		mms.setDate(1700000000L);
		mms.setFrom("+46701234567/TYPE=PLMN");
		mms.setTo("+46709999999/TYPE=PLMN");
		// An empty subject; the round trip returns null for it, not "".
		mms.setSubject("");
		mms.setDeliveryReport(Boolean.TRUE);
		mms.setContentType(WspConstants.APPLICATION_OCTET_STREAM);
		mms.setPart(new EncapsulatedMmsPart.BinaryMmsPart(new byte[] {0, 1, 2, (byte) 0xff}));
		return mms;
	}

	@Test
	public void sendReqWithBinaryPart() throws Exception {
		// Every field set in sendReq is checked after a single encode and decode.
		EncapsulatedMms mms = decode(encode(sendReq()));
		assertEquals(Integer.valueOf(0x80), mms.getMessageType());
		assertEquals("T1", mms.getTransactionId());
		assertEquals(Integer.valueOf(0x12), mms.getMMSVersion());
		assertEquals(Long.valueOf(1700000000L), mms.getDate());
		assertEquals("+46701234567/TYPE=PLMN", mms.getFrom());
		assertEquals("+46709999999/TYPE=PLMN", mms.getTo());
		assertNull(mms.getSubject());
		assertEquals(Boolean.TRUE, mms.getDeliveryReport());
		assertEquals(WspConstants.APPLICATION_OCTET_STREAM, mms.getContentType());
		// The binary part's bytes, 0xff included, come back unchanged.
		assertArrayEquals(new byte[] {0, 1, 2, (byte) 0xff}, ((EncapsulatedMmsPart.BinaryMmsPart) mms.getPart()).getData());
	}

	@Test
	public void invalidAndUnknownHeadersAreSkipped() throws Exception {
		byte[] pdu = encode(sendReq());
		ByteArrayOutputStream patched = new ByteArrayOutputStream();
		// Copies the PDU byte by byte, inserting an unknown header byte before each content-type
		// header byte and replacing the value after each delivery-report header byte with one
		// outside the allowed pair.
		for (int i = 0; i < pdu.length; i++) {
			int b = pdu[i] & 0xff;
			if (b == EncapsulatedMmsConstants.HEADER_FIELD_CONTENT_TYPE) patched.write(0xbf); // unknown header
			patched.write(b);
			if (b == EncapsulatedMmsConstants.HEADER_FIELD_DELIVERY_REPORT) {
				patched.write(0x85); // neither yes nor no
				// Skips the original delivery-report value, which the written byte replaces.
				i++;
			}
		}
		// The invalid delivery report decodes as null, and the decoder passes over the unknown
		// header, so the content type after it is still read.
		EncapsulatedMms mms = decode(patched.toByteArray());
		assertNull(mms.getDeliveryReport());
		assertEquals(WspConstants.APPLICATION_OCTET_STREAM, mms.getContentType());
	}

	@Test
	public void retrieveConfMultipartRelated() throws Exception {
		EncapsulatedMmsPart.BinaryMmsPart text = new EncapsulatedMmsPart.BinaryMmsPart("Hej då".getBytes("UTF-8"));
		text.setMimeType(new MimeType("text/plain").addParameter("charset", "utf-8"));
		text.setParameterValue("Content-Location", "text.txt");
		EncapsulatedMmsPart.BinaryMmsPart image = new EncapsulatedMmsPart.BinaryMmsPart(new byte[] {(byte) 0xff, (byte) 0xd8, 0});
		image.setMimeType(new MimeType("image/jpeg"));
		image.setParameterValue("Content-ID", "<img>");
		ArrayList<EncapsulatedMmsPart<?>> parts = new ArrayList<EncapsulatedMmsPart<?>>();
		parts.add(text);
		parts.add(image);
		EncapsulatedMmsPart.MultipartMmsPart multipart = new EncapsulatedMmsPart.MultipartMmsPart(parts);

		EncapsulatedMms mms = new EncapsulatedMms();
		mms.setMessageType(EncapsulatedMmsConstants.MESSAGE_TYPE_M_RETRIEVE_CONF);
		mms.setMMSVersion(0x12);
		mms.setDate(1700000000L);
		mms.setFrom("+46701234567/TYPE=PLMN");
		mms.setSubject("Hej");
		mms.setContentType(new MimeType("application/vnd.wap.multipart.related")
				.addParameter("type", "text/plain").addParameter("start", "<text>"));
		mms.setPart(multipart);

		EncapsulatedMms decoded = decode(encode(mms));
		assertEquals("+46701234567/TYPE=PLMN", decoded.getFrom());
		assertEquals("Hej", decoded.getSubject());
		// The content type comes back as the multipart/related constant, and its type and start
		// parameters are checked separately.
		assertEquals(WspConstants.APPLICATION_VND_WAP_MULTIPART_RELATED, decoded.getContentType());
		assertEquals("text/plain", decoded.getContentType().getParameterValue("type"));
		assertEquals("<text>", decoded.getContentType().getParameterValue("start"));
		ArrayList<EncapsulatedMmsPart<?>> decodedParts = ((EncapsulatedMmsPart.MultipartMmsPart) decoded.getPart()).getData();
		// The decoded parts must equal the built ones in order; the text part's charset parameter
		// is also checked on its own.
		assertEquals(parts, decodedParts);
		assertEquals("utf-8", decodedParts.get(0).getMimeType().getParameterValue("charset"));
	}

	@Test
	public void sendConf() throws Exception {
		EncapsulatedMms mms = new EncapsulatedMms();
		mms.setMessageType(EncapsulatedMmsConstants.MESSAGE_TYPE_M_SEND_CONF);
		mms.setTransactionId("T1");
		mms.setMMSVersion(0x12);
		mms.setResponseStatus(0x80);
		mms.setMessageId("m-1");
		EncapsulatedMms decoded = decode(encode(mms));
		// The SEND_CONF message type is expected back as 0x81, and the response status as set.
		assertEquals(Integer.valueOf(0x81), decoded.getMessageType());
		assertEquals(Integer.valueOf(0x80), decoded.getResponseStatus());
		assertEquals("m-1", decoded.getMessageId());
	}

	@Test
	public void encodedStringWithLongIntegerCharset() throws Exception {
		// Response-Text: Value-length 10, charset UTF-16 (1015) as a Long-integer, "Hej", end of string.
		byte[] pdu = {(byte) 0x8c, (byte) 0x81, (byte) 0x8d, (byte) 0x92, (byte) 0x92, (byte) 0x80,
				(byte) 0x93, 10, 2, 0x03, (byte) 0xf7, 0, 'H', 0, 'e', 0, 'j', 0,
				(byte) 0x8b, 'm', '-', '1', 0};
		// "Hej" shows the UTF-16 bytes were read with the charset given in the header, and the
		// Message-ID after it still decoding shows the decoder used exactly the declared
		// Value-length.
		EncapsulatedMms mms = decode(pdu);
		assertEquals("Hej", mms.getResponseText());
		assertEquals("m-1", mms.getMessageId());
	}

	@Test
	public void unknownHeaderWithTextValueIsSkipped() throws Exception {
		// 0xb7 (Applic-ID, MMS 1.3) is not in the table; its text value is skipped with it.
		byte[] pdu = {(byte) 0x8c, (byte) 0x81, (byte) 0x8d, (byte) 0x92, (byte) 0x92, (byte) 0x80,
				(byte) 0xb7, 'a', 'p', 'p', 0, (byte) 0x8b, 'm', '-', '1', 0};
		// Decoding continues past the skipped header: the fields before and after it both come
		// back.
		EncapsulatedMms mms = decode(pdu);
		assertEquals(Integer.valueOf(0x80), mms.getResponseStatus());
		assertEquals("m-1", mms.getMessageId());
	}
}
