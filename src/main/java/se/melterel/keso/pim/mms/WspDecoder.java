/*
 * Decodes WSP-style binary values (integers, uintvars, value lengths, text, quoted and token
 * strings) from a mark-capable input stream, pulling octets one at a time. A single octet of
 * look-ahead is held in mPeek: peek_uint8 fills it, and every read or skip method empties it
 * before touching the stream again. mOffset counts octets taken from the stream, a peeked octet
 * included, so decode errors report it as their position. Text methods share mByteBuffer and build
 * each string from it before returning, so its contents only last for one call.
 */
package se.melterel.keso.pim.mms;

import java.io.IOException;
import java.io.InputStream;

import se.melterel.keso.util.DirectInputStream;
import se.melterel.keso.util.DirectOutputStream;

public class WspDecoder {

    public static final int END_OF_STRING = 0;
    public static final String ISO_8859_1 = "ISO-8859-1";
    public static final int NO_VALUE = 0;
    public static final int QUOTE = 127;
    public static final int QUOTED_STRING = 34;
    public static final int SHIFT_DELIMITER = 127;

    /**
     * Scratch buffer reset and refilled by text and encoded_text on every call.
     */
    private final DirectOutputStream mByteBuffer;
    private final String mDefaultCharset;
    private final InputStream mInputStream;
    private int mOffset;
    /*
     * Undefined: Integer.MIN_VALUE since read() returns an unsigned byte or -1 (EOF)
     */
    private int mPeek;

    public WspDecoder(final byte[] bytes) throws NullPointerException, IOException {
        this(new DirectInputStream(bytes), ISO_8859_1);
    }

    public WspDecoder(final byte[] bytes, final int offset, final int length) throws NullPointerException, IOException {
        this(new DirectInputStream(bytes, offset, length), ISO_8859_1);
    }

    public WspDecoder(final InputStream inputStream) throws NullPointerException, IOException {
        this(inputStream, ISO_8859_1);
    }

    public WspDecoder(final InputStream inputStream, final String defaultEncoding) throws NullPointerException, IOException {
        if (inputStream == null || defaultEncoding == null)
            throw new NullPointerException();
        // Streams without mark support are rejected with an IOException.
        if (!inputStream.markSupported())
            throw new IOException();
        mInputStream = inputStream;
        mDefaultCharset = defaultEncoding;
        mByteBuffer = new DirectOutputStream(100);
        mPeek = Integer.MIN_VALUE;
        mOffset = 0;
    }

    /**
     * True only for octets 0x21 to 0x7E that are not one of the listed separators; space, tab,
     * QUOTE (127), the double quote and anything outside 0x20 to 0x7F give false.
     */
    private boolean isToken(int octet) {
        boolean token = false;
        if (0x20 <= octet && octet <= 0x7f)
            switch (octet) {
                case '(':
                case ')':
                case ',':
                case '/':
                case ':':
                case ';':
                case '<':
                case '=':
                case '>':
                case '?':
                case '@':
                case '[':
                case '\\':
                case ']':
                case '{':
                case '}':
                case ' ':
                case '\t':
                case QUOTE:
                case QUOTED_STRING:
                    break;
                default:
                    token = true;
            }
        return token;
    }

    public String constrained_encoding() throws IOException {
        final String str;
        // A clear high bit means a text form, read as an extension-media string; a set high bit
        // means a short integer, which is consumed and dropped, so the method returns null.
        if ((peek_uint8() & 0x80) == 0) {
            str = extension_media();
        } else {
            short_integer();
            str = null;
        }
        return str;
    }

    /**
     * Reads exactly length octets, then builds the string from the first length - 1 of them,
     * leaving the last octet out; e.g. length 6 over "hello" plus a zero octet yields "hello".
     * Zero length gives null, and a negative length or null charset throws.
     */
    public String encoded_text(final int length, final String charSet) throws IOException {
        if (charSet == null || length < 0)
            throw new WspDecoderException(offset());
        final String str;
        if (length == 0) {
            str = null;
        } else {
            final byte[] chunk = new byte[Math.min(length, 4096)];
            int n;
            int len = length;
            mByteBuffer.reset();
            // Reads straight from the stream in chunks of at most 4096, so an octet held by
            // peek_uint8 is not counted among the length octets.
            while (len > 0 && (n = mInputStream.read(chunk, 0, Math.min(len, chunk.length))) != -1) {
                mOffset += n;
                mByteBuffer.write(chunk, 0, n);
                len -= n;
            }
            // Input that ends before all length octets arrive throws.
            if (len != 0)
                throw new WspDecoderException(offset());
            str = new String(mByteBuffer.getByteArray(), mByteBuffer.getOffset(), length - 1, charSet);
        }
        return str;
    }

    public String extension_media() throws IOException {
        return text(read_uint8(), mDefaultCharset);
    }

    public long integer_value() throws IOException {
        final long val;
        // High bit clear: a Short-length prefix followed by that many big-endian octets; high bit
        // set: a one-octet short integer.
        if ((peek_uint8() & 0x80) == 0) {
            val = long_integer();
        } else {
            val = short_integer();
        }
        return val;
    }

    public boolean is_length() throws IOException {
        boolean is_length;
        final int peek = peek_uint8();
        // Octets 0 to 31 start a value length: 0 to 30 are a Short-length, 31 marks a uintvar
        // length to follow.
        if (peek == 31 || (0 <= peek && peek <= 30)) {
            is_length = true;
        } else {
            is_length = false;
        }
        return is_length;
    }

    public boolean is_text_value() throws IOException {
        boolean is_text_value;
        final int peek = peek_uint8();
        // True for a no-value octet (0), the quoted-string marker (34) or a printable octet 32 to
        // 126.
        if (peek == 0 || peek == 34 || (31 < peek && peek < 127)) {
            is_text_value = true;
        } else {
            is_text_value = false;
        }
        return is_text_value;
    }

    public long long_integer() throws IOException {
        return multi_octet_integer(short_length());
    }

    /**
     * Folds length octets big-endian into a long; e.g. 0x01 0x2C gives 300. Lengths outside 1 to
     * 30 throw, and with more than eight octets only the last eight remain in the long.
     */
    public long multi_octet_integer(final int length) throws IOException {
        if (length < 1 || 30 < length)
            throw new WspDecoderException(offset());
        long val = 0;
        for (int i = 0; i < length; ++i) {
            val <<= 8;
            val |= read_uint8();
        }
        return val;
    }

    public int offset() {
        return mOffset;
    }

    /**
     * Reads ahead at most one octet; repeated calls return the same value, and end of input comes
     * back as -1 while still advancing the offset.
     */
    public int peek_uint8() throws IOException {
        if (mPeek == Integer.MIN_VALUE) { // Nothing buffered from the last peek()
            mPeek = mInputStream.read();
            ++mOffset;
        }
        // Else return the octet buffered by the last peek().
        return mPeek;
    }

    public String quoted_string() throws IOException {
        final int quote = read_uint8();
        if (quote != QUOTED_STRING)
            throw new WspDecoderException("Invalid quoted-string, expected " + QUOTED_STRING + ", got " + quote, offset());
        return text(read_uint8(), mDefaultCharset);
    }

    /**
     * Unlike read_uint8, end of input returns -1 instead of throwing and leaves the offset
     * unchanged.
     */
    public int read() throws IOException {
        final int ret;
        if (mPeek != Integer.MIN_VALUE) {
            ret = mPeek;
            mPeek = Integer.MIN_VALUE;
        } else {
            ret = mInputStream.read();
            if (ret != -1)
                ++mOffset;
        }
        return ret;
    }

    public int read_uint8() throws IOException {
        final int uint8;
        // The peeked octet was counted when it was peeked, so only fresh stream reads advance the
        // offset here.
        if (mPeek != Integer.MIN_VALUE) { // Was something buffered by a prior peek()?
            uint8 = mPeek;
            mPeek = Integer.MIN_VALUE;
        } else {
            uint8 = mInputStream.read();
            ++mOffset;
        }
        if (uint8 == -1)
            throw new WspDecoderException(offset());
        return uint8;
    }

    public int read_uint8(final byte[] buffer) throws IOException {
        return read_uint8(buffer, 0, buffer.length);
    }

    /**
     * A pending peeked octet is stored first at buffer[offset] and the stream fills the rest; the
     * result is the count of octets stored, or -1 when nothing was available.
     */
    public int read_uint8(final byte[] buffer, final int offset, int length) throws IOException {
        int pos = 0;
        if (mPeek != Integer.MIN_VALUE) { // Was something buffered by a prior peek()?
            buffer[offset] = (byte) (mPeek & 0xff);
            pos += 1;
            length -= 1;
            mPeek = Integer.MIN_VALUE;
        }
        final int read = mInputStream.read(buffer, offset + pos, length);
        if (read != -1 || pos > 0) {
            if (read != -1) {
                mOffset += read;
                pos += read;
            }
        } else {
            pos -= 1;
        }
        return pos;
    }

    /**
     * Requires the high bit and returns the low seven bits; e.g. 0x83 gives 3, while 0x03 throws.
     */
    public int short_integer() throws IOException {
        final int value = read_uint8();
        if ((value & 0x80) == 0)
            throw new WspDecoderException(offset());
        return value & 0x7f;
    }

    /**
     * Reads a Short-length octet; values above 30 are rejected.
     */
    public int short_length() throws IOException {
        final int length = read_uint8();
        if (length < 0 || 30 < length)
            throw new WspDecoderException("invalid Short-length, " + length, offset());
        return length;
    }

    /**
     * Skips a field value, either a text value or an integer value.
     */
    public void skip_field_value() throws IOException {
        // At end of input peek gives -1, which is not a text value, so integer_value runs and its
        // read throws.
        if (is_text_value()) {
            text_value();
        } else {
            integer_value();
        }
    }

    /**
     * A pending peeked octet counts as the first skipped one; the stream must then skip exactly
     * the remaining count or a WspDecoderException is thrown.
     */
    public void skip_uint8(int num) throws IOException {
        if (num > 0) {
            if (mPeek != Integer.MIN_VALUE) { // Was something buffered by a prior peek()?
                num -= 1;
                mPeek = Integer.MIN_VALUE;
            }
            if (num > 0) {
                if (mInputStream.skip(num) != num)
                    throw new WspDecoderException(offset());
                mOffset += num;
            }
        }
    }

    /**
     * The given octet is the first of the string; octets are collected up to, not including, the
     * zero terminator, so a first octet of 0 yields an empty string.
     */
    public String text(int octet, final String charSet) throws IOException {
        if (charSet == null)
            throw new WspDecoderException(offset());
        mByteBuffer.reset();
        while (octet != END_OF_STRING) {
            mByteBuffer.write(octet);
            octet = read_uint8();
        }
        return new String(mByteBuffer.getByteArray(), mByteBuffer.getOffset(), mByteBuffer.getLength(), charSet);
    }

    public String text_string() throws IOException {
        int firstOctet = read_uint8();
        // ASSERT: firstOctet is either <=127 or QUOTE.
        if (firstOctet > 127)
            throw new WspDecoderException("Invalid text-string, expected < 127 or QUOTE (" + QUOTE + "), got " + firstOctet, offset());
        // A leading QUOTE is only an escape for text whose first octet is above 127, so it is
        // dropped and the next octet starts the text.
        if (firstOctet == QUOTE)
            firstOctet = read_uint8();
        return text(firstOctet, mDefaultCharset);
    }

    public String text_value() throws IOException {
        final String text;
        final int ch = peek_uint8();
        // Dispatch on the peeked octet: 0 is consumed and gives null, 34 starts a quoted string,
        // other octets below 128 a text string and the rest a token text. End of input peeks as -1
        // and goes to text_string, whose read then throws.
        if (ch == NO_VALUE) {
            read_uint8();
            text = null;
        } else if (ch == QUOTED_STRING) {
            text = quoted_string();
        } else if (ch < 128) {
            text = text_string();
        } else {
            text = token_text();
        }
        return text;
    }

    public String token_text() throws IOException {
        int ch = read_uint8();
        // Every octet before the terminator must be a token character; on a bad one the text
        // collected so far goes into the exception message.
        if (!isToken(ch))
            throw new WspDecoderException(offset());
        StringBuilder str = new StringBuilder();
        while (ch != END_OF_STRING) {
            str = str.append((char) ch);
            ch = read_uint8();
            if (!(isToken(ch) || ch == END_OF_STRING))
                throw new WspDecoderException(str.toString(), offset());
        }
        return str.toString();
    }

    /**
     * Each octet adds seven bits, and a set high bit means another octet follows; e.g. 0x82 0x2C
     * gives (2 << 7) | 44 = 300.
     */
    public int uintvar_integer() throws IOException {
        int result = 0;
        int b;
        do {
            b = read_uint8();
            result <<= 7;
            result |= b & 0x07f;
        } while ((b & 0x80) != 0);
        return result;
    } // End of uintvar_integer definition

    public int value_length() throws IOException {
        int len = 0;
        final int first = peek_uint8();
        // Octet 31 is consumed as a marker and the length comes from the uintvar after it; any
        // other octet must be a Short-length of 0 to 30.
        if (first == 31) {
            len = read_uint8(); // consume
            len = uintvar_integer();
        } else {
            len = short_length();
        }
        return len;
    }

    /**
     * Both constructors append the decoder offset to the message so a failure can be traced to its
     * position in the input.
     */
    public final static class WspDecoderException extends IOException {
        private static final long serialVersionUID = 8055576697833235589L;

        public WspDecoderException(int offset) {
            super("(offset=" + offset + ")");
        }

        public WspDecoderException(String string, int offset) {
            super(string + " (offset=" + offset + ")");
        }
    }
}
