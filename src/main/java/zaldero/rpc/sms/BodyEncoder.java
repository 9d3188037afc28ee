/*
 * Writes an SMS body value as the date formatted by mDateFormatter, two CRLFs, the text unchanged
 * and a final CRLF. startEncoding writes the date header, doEncoding copies the text and
 * endEncoding adds the line end. VMessageConsumer.body splits this same layout back into a date
 * and the bare text.
 */
package zaldero.rpc.sms;

import java.io.IOException;
import java.io.Writer;
import java.nio.CharBuffer;
import java.text.SimpleDateFormat;
import java.util.Locale;

import se.melterel.keso.codec2.CharacterToCharacterEncoder;

class BodyEncoder extends CharacterToCharacterEncoder {
	private final long mDate;
	private final SimpleDateFormat mDateFormatter;
	protected static final char[] CRLF = { '\r', '\n' };

	public BodyEncoder(long date) {
		mDate = date;
		mDateFormatter = new SimpleDateFormat(
				"EEE, d MMM yyyy HH:mm:ss Z",
				Locale.US);
	}

	@Override
	protected void doEncoding(CharBuffer in, CharBuffer buffer, Writer out) throws IOException {
		// Instead of copying data to the intermediate buffer, write straight to the output
		int length = in.remaining();
        char[] buff = new char[256];
		// Copies the text in chunks of at most 256 chars, so 600 remaining chars go out as 256,
		// 256 and then 88.
		while (length > 0) {
			int read = Math.min(buff.length, length);
			in.get(buff, 0, read);
			length -= read;
			out.write(buff, 0, read);
		}
	}

	@Override
	protected void endEncoding(CharBuffer buffer, Writer out) throws IOException {
		out.write(CRLF);
	}

	@Override
	protected void startEncoding(Writer out) throws IOException {
		out.write(mDateFormatter.format(mDate));
		out.write(CRLF);
		out.write(CRLF);
	}
}
