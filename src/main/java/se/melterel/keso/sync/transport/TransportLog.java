package se.melterel.keso.sync.transport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

import se.melterel.keso.sync.wbxml.WBXMLReader;
import se.melterel.keso.sync.wbxml.cp.SyncML12Codespace;
import se.melterel.keso.sync.wbxml.cp.SyncMLDevInf12Codespace;
import se.melterel.keso.util.DirectInputStream;

public class TransportLog {
	
	/**
	 * Logs bytes 32 per record. Identifier characters are shown padded with spaces and other bytes
	 * as 0xNN, so byte 10 becomes 0x0a.
	 */
	static void byteLog(Logger logger, Level level, byte[] buffer) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < buffer.length; i++) {
			if (i > 0) {
				if (i % 32 == 0) {
					logger.log(level, sb.toString());
					sb = new StringBuilder();
				} else {
					sb.append(' ');
				}
			}
			int b = (0xff & buffer[i]);
			if (Character.isJavaIdentifierPart(b) && !Character.isIdentifierIgnorable(b)) {
				sb.append(' ');
				sb.append((char) b);
				sb.append(' ');
			} else {
				sb.append("0x");
				if (b < 0x10) {
					sb.append('0');
				}
				sb.append(Integer.toHexString(b));
			}
		}
		if (sb.length() > 0) {
			logger.log(level, sb.toString());
		}
	}
	
	static String bytesToXml(byte[] buffer, int offset, int length) throws IOException, SAXException, XmlPullParserException {
		DirectInputStream in = new DirectInputStream(buffer, offset, length);
		WBXMLReader reader = new WBXMLReader();
		// Code spaces are registered through the static method on every call.
		WBXMLReader.registerCodeSpace(new SyncML12Codespace());
		WBXMLReader.registerCodeSpace(new SyncMLDevInf12Codespace());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		XmlSerializer serializer = XmlPullParserFactory.newInstance().newSerializer();
		serializer.setOutput(out, "UTF-8");
		serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
		serializer.startDocument("utf-8", true);
		SerializerHandler handler = new SerializerHandler(serializer);
		reader.setContentHandler(handler);
		reader.setFeature("http://www.melterel.se/wbxml/ignore-invalid-str_t", true);
		reader.setOpaqueHandler(handler);
		reader.parse(new InputSource(in));
		serializer.endDocument();
		out.close();
		return out.toString("UTF-8");
	}

	/**
	 * Logs to stream and returns an InputStream where reading from the returned
	 * InputStream is equivalent to reading the InputStream passed as argument.
	 * 
	 * This method logs either XML, if possible to parse as such, or as raw text.
	 * 
	 * @param in
	 *            The InputStream to read.
	 * 
	 * @return An InputStream that can be used to read the same data.
	 * 
	 * @throws IOException If an I/O error occurs.
	 */
	public static InputStream log(Logger logger, Level level, InputStream in) throws IOException {
		// Reads the whole stream into memory and closes the original. The caller gets a copy to
		// read again. If reading fails, the input is still closed and the error is thrown.
		if (logger.isLoggable(level)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[512];
			try {
				for (int read; (read = in.read(buffer)) != -1;) {
					out.write(buffer, 0, read);
				}
			} finally {
				in.close();
			}
			buffer = out.toByteArray();
			log(logger, level, buffer, 0, buffer.length);
			return new ByteArrayInputStream(buffer);
		} else {
			return in;
		}
	}
	
	public static void log(Logger logger, java.util.logging.Level level, byte[] buffer, int offset, int length) {
		if (logger.isLoggable(level)) {
			try {
			    // Each line of the converted XML becomes its own log record.
			    StringReader reader = new StringReader(bytesToXml(buffer, offset, length));
			    LineNumberReader lnr = new LineNumberReader(reader);
			    for (String line; (line = lnr.readLine()) != null;) {
			    	logger.log(level, line);
			    }
			} catch (Exception e) {
				// Something went wrong...log a warning followed by the raw data
				logger.log(java.util.logging.Level.WARNING, "Error converting document.", e);
				try {
					logger.log(level, new String(buffer, "UTF-8"));
				} catch (UnsupportedEncodingException e2) {
					// Nothing to do
				}
			}
		}
	}

}
