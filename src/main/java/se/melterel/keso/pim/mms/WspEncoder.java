/*
 * Encodes WSP-style binary values (short and long integers, uintvars, value lengths, text, quoted
 * and token strings, content types) onto an output stream. Every write goes through the
 * write_uint8 methods, which keep mOffset equal to the number of octets written. Length-prefixed
 * forms are written in two steps: the *_length methods work out the content size first, then
 * write_value_length emits the prefix and the content follows, so each *_length method must match
 * its write counterpart octet for octet. Parameter lists are measured by encoding them into a
 * nested encoder over a reusable buffer and reading back its length. Character checks run only
 * when mValidate is true.
 */
package se.melterel.keso.pim.mms;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Map;

import se.melterel.keso.mime.MimeType;
import se.melterel.keso.sync.util.Text;
import se.melterel.keso.sync.wbxml.IANAEnum;
import se.melterel.keso.util.DirectOutputStream;

public class WspEncoder {

    /**
     * Nested encoder that writes into mReusableOutputStream; it is built with no buffer or nested
     * encoder of its own, so only the outer instance can measure parameters.
     */
    private final WspEncoder mEncoder;
    private final String mCharset;
    private final OutputStream mOutputStream;
    private final DirectOutputStream mReusableOutputStream;
    private int mOffset;

    private boolean mValidate;

    public WspEncoder(OutputStream outputStream) {
        this(outputStream, WspDecoder.ISO_8859_1);
    }

    private WspEncoder(OutputStream outputStream, String charset) {
        mOutputStream = outputStream;
        mCharset = charset;
        mReusableOutputStream = new DirectOutputStream(100);
        // Builds the measuring encoder over the shared buffer so that parameters_length can encode
        // parameters without touching the real output.
        mEncoder = new WspEncoder(mReusableOutputStream, mCharset, null, null);
    }

    private WspEncoder(OutputStream outputStream, String charset, DirectOutputStream reusableOutputStream,
            WspEncoder encoder) {
        mOutputStream = outputStream;
        mCharset = charset;
        mReusableOutputStream = reusableOutputStream;
        mEncoder = encoder;
    }

    /**
     * True when every character is printable ASCII (33 to 126) and not a separator; an empty
     * string also gives true.
     */
    private boolean isTokenText(String string) {
        boolean result = true;
        final int length = string.length();
        for (int i = 0; result && i < length; ++i) {
            final char ch = string.charAt(i);
            if (ch > 127 || ch < 32 || ch == 127 || ch == ' ' || ch == 9 || ch == '(' || ch == ')' || ch == '<' || ch == '>'
                    || ch == '@' || ch == ',' || ch == ';' || ch == ':' || ch == '\\' || ch == '\"' || ch == '/' || ch == '[' || ch == ']'
                    || ch == '?' || ch == '=' || ch == '{' || ch == '}') {
                result = false;
            }
        }
        return result;
    }

    /**
     * Octets in the encoder charset plus one for the zero terminator; e.g. "abc" in ISO-8859-1
     * gives 4.
     */
    private int string_0_length(final String string) throws IOException {
        return string.getBytes(mCharset).length + 1;
    }

    private void validate_TEXT(String text) {
        final int length = text.length();
        for (int i = 0; i < length; ++i) {
            final char ch = text.charAt(i);
            // Rejects control characters, DEL and anything that does not fit in one ISO-8859-1
            // octet.
            if (ch < 32 || ch == 127 || ch > 255)
                throw new IllegalArgumentException("Invalid character in extension-media, 0x" + Integer.toHexString(ch) + " @ " + i + ", text="
                        + text);
        }
    }

    private void validate_token_text(String text) throws IllegalArgumentException {
        if (!isTokenText(text))
            throw new IllegalArgumentException("invalid character in token-text, text=" + text);
    }

    private void write_content_general_form(final int constrainedEncodingNumber, final MimeType type, final Map<String, Integer> parameterTypes)
            throws IOException {
        // The size is everything after the value-length prefix, encoding plus parameters; e.g.
        // encoding 3 (one octet) with 5 parameter octets writes 0x05+1 = 0x06, then 0x83, then the
        // parameters.
        final int size = int_length(constrainedEncodingNumber) + parameters_length(type, parameterTypes);
        write_value_length(size);
        write_int(constrainedEncodingNumber);
        write_parameters(type, parameterTypes);
    }

    private void write_content_general_form(final String constrainedEncodingString, final MimeType type, final Map<String, Integer> parameterTypes)
            throws IOException {
        final int size = extension_media_length(constrainedEncodingString) + parameters_length(type, parameterTypes);
        write_value_length(size);
        write_extension_media(constrainedEncodingString);
        write_parameters(type, parameterTypes);
    }

    private void write_string_0(final String string) throws IOException {
        write_uint8(string.getBytes(mCharset));
        write_uint8(WspDecoder.END_OF_STRING);
    }

    public int extension_media_length(String text) throws IOException {
        if (mValidate)
            validate_TEXT(text);
        return string_0_length(text);
    }

    public int int_length(final int number) {
        final int length;
        // Values 0 to 126 fit a single short-integer octet, the same range that write_int tests.
        if (0 <= number && number < 0x7f) {
            length = 1;
        } else {
            length = long_length(number);
        }
        return length;
    }

    public int long_length(final long number) {
        if (mValidate && number < 0)
            throw new IllegalArgumentException("must be an unsigned value");
        // One length octet plus the octets write_long emits; e.g. 300 has 9 significant bits, 9 /
        // 8 = 1, so 2 + 1 = 3. For 200, 8 bits also give 3, matching the leading zero octet
        // write_long writes.
        return 2 + (Long.SIZE - Long.numberOfLeadingZeros(number)) / 8;
    }

    public int offset() {
        return mOffset;
    }

    protected int parameters_length(final MimeType type, final Map<String, Integer> parameterTypes) throws IOException {
        // Encodes the parameters into the reset scratch buffer; the buffer length is then exactly
        // the parameter octets write_parameters will later produce.
        mReusableOutputStream.reset();
        mEncoder.write_parameters(type, parameterTypes);
        return mReusableOutputStream.getLength();
    }

    public int quoted_string_length(String text) throws IOException {
        if (mValidate)
            validate_TEXT(text);
        return 1 + string_0_length(text);
    }

    public int text_string_length(String text) throws IOException {
        int lengthIncludingStringTerminator = string_0_length(text);
        // Adds one octet for the QUOTE that write_text_string puts before text whose first
        // character is above 127.
        if (text.length() > 0)
            if (text.charAt(0) > 127)
                lengthIncludingStringTerminator += 1;
        return lengthIncludingStringTerminator;
    }

    public int text_value_length(String value) throws IOException {
        final int length;
        if (Text.isEmpty(value)) {
            // An empty or missing value is sent as the single NO_VALUE octet, mirroring
            // write_text_value.
            length = 1; // Write empty (we send no_value)
        } else if (isTokenText(value)) {
            length = token_text_length(value);
        } else {
            length = quoted_string_length(value);
        }
        return length;
    }

    public int token_text_length(String text) throws IOException {
        if (mValidate)
            validate_token_text(text);
        return string_0_length(text);
    }

    public int uintvar_length(final int integer) {
        if (mValidate && integer < 0)
            throw new IllegalArgumentException();
        // The first seven bits always take one octet and each further non-zero group of seven adds
        // one, up to five in all, matching write_uintvar's five-octet buffer; e.g. 300 gives 2.
        int remaining = integer >> 7;
        int length = 1;
        for (int i = 3; remaining > 0 && i >= 0; --i) {
            remaining >>= 7;
            ++length;
        }
        return length;
    }

    public int value_length_length(final int value) {
        if (mValidate && value < 0)
            throw new IllegalArgumentException("length must be an unsigned int");
        final int len;
        // Lengths below 31 are a single octet; longer ones need the 31 marker plus a uintvar, e.g.
        // 300 takes 1 + 2 = 3.
        if (0 <= value && value < 31) {
            len = 1;
        } else {
            len = 1 + uintvar_length(value);
        }
        return len;
    }

    public void write_content_type_value(final MimeType type, final Map<String, Integer> constrainedEncodings,
            final Map<String, Integer> parameterTypes) throws IOException {
        final boolean hasParameters = type.hasParameters();
        // The lookup key is the lowercased media type without parameters.
        final String mimeType = type.toString(false).toLowerCase();
        final Integer constrainedEncodingNumber = constrainedEncodings != null ? constrainedEncodings.get(mimeType) : null;
        if (constrainedEncodingNumber == null) {
            // Content-type-value = Constrained-media | Content-general-form
            if (hasParameters) {
                // Not-constrained-media with parameters: use Content-general-form.
                write_content_general_form(mimeType, type, parameterTypes);
            } else {
                // Not-constrained-media without parameters: use the text string form.
                write_extension_media(mimeType);
            }
        } else {
            if (hasParameters) {
                // Constrained media with parameters: use Content-general-form.
                write_content_general_form(constrainedEncodingNumber.intValue(), type, parameterTypes);
            } else {
                // Constrained-media encoded as an integer.
                write_int(constrainedEncodingNumber);
            }
        }
    }

    public void write_encoded_text_string(String string) throws IOException {
        final int length = string.length();
        if (length != 0) {
            boolean conformant = false;
            // The loop stops at the first character above 255, which alone selects the UTF-8 form.
            for (int i = 0; !conformant && i < length; ++i)
                if (string.charAt(i) > 255) {
                    conformant = true;
                }
            if (!conformant) {
                write_text_string(string);
                return;
            } else {
                final String encoding = "UTF-8"; // Characters above 0xff need a wider charset.
                final byte[] bytes = string.getBytes(encoding);
                final int encodingNumber = IANAEnum.getMIB(encoding);
                // The content length counts the encoded bytes, the charset integer and the
                // terminator written after this branch.
                final int contentLength = bytes.length + 1 + int_length(encodingNumber);
                write_value_length(contentLength);
                write_int(encodingNumber);
                write_uint8(bytes);
            }
        }
        // An empty string ends up as just this terminator octet.
        write_uint8(WspDecoder.END_OF_STRING); // Terminate the string.
    }

    public void write_extension_media(String text) throws IOException {
        if (mValidate)
            validate_TEXT(text);
        write_string_0(text);
    }

    public void write_int(int number) throws IOException {
        // 0 to 126 become one octet with the high bit set, e.g. 3 becomes 0x83; anything else,
        // negative values included, goes to the long form.
        if (0 <= number && number < 127) {
            write_uint8(0x80 | number);
        } else
            write_long(number);
    }

    public void write_long(final long value) throws IOException {
        if (mValidate && value < 0)
            throw new IllegalArgumentException("must be an unsigned value");
        // Counts octets past the first significant byte; the length octet is shift + 1 and that
        // many octets follow big-endian, e.g. 300 becomes 0x02 0x01 0x2C and 200 becomes 0x02 0x00
        // 0xC8.
        int shift = (Long.SIZE - Long.numberOfLeadingZeros(value)) / 8;
        write_uint8(shift + 1);
        for (; shift >= 0; --shift) {
            final int val = (int) ((value & ((long) 0xff << (8 * shift))) >> (8 * shift));
            write_uint8(val);
        }
    }

    protected void write_parameters(final MimeType type, final Map<String, Integer> parameterTypes) throws IOException {
        final Collection<String> names = type.getParameterNames();
        if (!names.isEmpty()) {
            // Parameters go out in the order getParameterNames returns them, each as a name (a
            // typed integer when parameterTypes maps it, otherwise token text) followed by its
            // text value.
            for (final String name : names) {
                final String value = type.getParameterValue(name);
                final Integer parameterNumber = parameterTypes != null ? parameterTypes.get(name) : null;
                if (parameterNumber == null) {
                    // Untyped parameter
                    write_token_text(name);
                } else {
                    // Typed parameter
                    write_int(parameterNumber);
                }
                write_text_value(value);
            }
        }
    }

    public void write_quoted_string(String string) throws IOException {
        if (mValidate)
            validate_TEXT(string);
        write_uint8(WspDecoder.QUOTED_STRING);
        write_string_0(string);
    }

    public void write_short(int number) throws IOException {
        if (mValidate)
            if (number < 0 || number > 127)
                throw new IllegalArgumentException("Invalid short-integer, 0x" + Integer.toHexString(number));
        // Only the low seven bits are kept, so without validation an out-of-range number is
        // silently truncated.
        write_uint8(0x80 | number & 0x7f);
    }

    public void write_text_string(String string) throws IOException {
        if (mValidate)
            validate_TEXT(string);

        if (string.length() > 0)
            if (string.charAt(0) > 127)
                write_uint8(WspDecoder.QUOTE);

        write_string_0(string);
    } // End of text_string definition

    public void write_text_value(String text) throws IOException {
        // Token text needs no quoting; text with separators, spaces or non-ASCII goes out as a
        // quoted string, and empty text as NO_VALUE.
        if (Text.isEmpty(text)) {
            write_uint8(WspDecoder.NO_VALUE);
        } else if (isTokenText(text)) {
            write_token_text(text);
        } else {
            write_quoted_string(text);
        }
    }

    public void write_token_text(String text) throws IOException {
        if (mValidate)
            validate_token_text(text);
        write_string_0(text);
    }

    /**
     * All output funnels through the write_uint8 methods so mOffset always equals the octets
     * written.
     */
    public void write_uint8(int value) throws IOException {
        mOutputStream.write(value);
        ++mOffset;
    }

    public void write_uint8(byte[] bytesToWrite) throws IOException {
        write_uint8(bytesToWrite, 0, bytesToWrite.length);
    }

    public void write_uint8(byte[] bytesToWrite, int offset, int length) throws IOException {
        mOutputStream.write(bytesToWrite, offset, length);
        mOffset += length;
    }

    public void write_uintvar(int number) throws IOException {
        if (mValidate && number < 0)
            throw new IllegalArgumentException();
        byte[] buf = new byte[5];
        int remaining = number >> 7;
        // Fills the buffer from the end: the last octet holds the low seven bits with the high bit
        // clear and earlier octets carry the continuation bit; e.g. 300 is written as 0x82 0x2C.
        buf[4] = (byte) (number & 0x7f);
        int start = 3;
        for (; remaining > 0 && start >= 0; --start) {
            buf[start] = (byte) ((remaining & 0x7f) | 0x80);
            remaining >>= 7;
        }
        write_uint8(buf, start + 1, buf.length - (start + 1));
    }

    public void write_value_length(final int intOrLength) throws IOException {
        if (mValidate && intOrLength < 0)
            throw new IllegalArgumentException("length must be an unsigned int");
        // Lengths 0 to 30 go out as one octet; larger ones get the 31 marker, the octet read back
        // by the decoder's value_length, and a uintvar.
        if (0 <= intOrLength && intOrLength < 31) {
            write_uint8(intOrLength);
        } else {
            write_uint8(31);
            write_uintvar(intOrLength);
        }
    }
}
