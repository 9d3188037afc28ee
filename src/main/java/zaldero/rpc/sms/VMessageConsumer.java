/*
 * Turns one parsed vMessage into an SMS row. encoding gives each BEGIN property a RawReader, which
 * captures the raw VBODY text and passes it to body. node maps the box, delivery, read status and
 * service center into ContentValues, and keeps a TEL or N value as the recipient inside VENV or as
 * the originator outside it. results fills in defaults and chooses the address by direction. It
 * then inserts a row when the URI has no numeric id, or updates that row otherwise, and returns
 * the row id or null.
 */
package zaldero.rpc.sms;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import se.melterel.keso.pim.zaldero.V21Consumer;
import se.melterel.keso.pim.zaldero.VException;
import se.melterel.keso.pim.zaldero.VNode;
import se.melterel.keso.pim.zaldero.VParser;
import se.melterel.keso.pim.zaldero.VParserBuffer;
import se.melterel.keso.pim.zaldero.VValue;

import zaldero.rpc.RowCreator;

public class VMessageConsumer extends V21Consumer<String> {
	/**
	 * RawReader matches these markers char by char: LEAD_IN1 or LEAD_IN2 ends a BEGIN:VBODY line
	 * with CRLF or LF endings, and LEAD_OUT ends the body.
	 */
	static final char[] LEAD_OUT = "\nEND:VBODY".toCharArray();
	static final char[] LEAD_IN1 = "VBODY\r\n".toCharArray();
	static final char[] LEAD_IN2 = "VBODY\n".toCharArray();

	static final int LEAD_OUT_LENGTH = LEAD_OUT.length;
	static final int LEAD_IN1_LENGTH = LEAD_IN1.length;
	static final int LEAD_IN2_LENGTH = LEAD_IN2.length;

	private final ContentResolver mContentResolver;
	private final RowCreator mCreator;

	protected final ContentValues mMessage;

	private String mOriginator;
	private String mRecipient;

	private final Uri mUri;
	private boolean mENVStarted;

	public VMessageConsumer(Uri uri, ContentResolver cr, RowCreator creator) {
		if (uri == null || cr == null || creator == null) {
			throw new NullPointerException();
		}
		mUri = uri;
		mContentResolver = cr;
		mCreator = creator;
		mMessage = new ContentValues();
	}

	@Override
	public VParser.VValueReader encoding(VNode node) throws VException {
		VParser.VValueReader reader = null;
		String name = node.getName();
		if ("BEGIN".equals(name)) {
			reader = new RawReader();
		} else {
			reader = super.encoding(node); 
		}
		return reader;
	}

	@Override
	public void open(VParser parser) throws VException {
		mENVStarted = false;
		mMessage.clear();
	}

	@Override
	public void node(VNode node) throws VException {
		try {
            final String name = node.getName();
            VValue value = node.getValue();

            if (equalsNameAndValue(node, "BEGIN", "VENV")) {
                mENVStarted = true;
            } else if (equalsNameAndValue(node, "END", "VENV")) {
                mENVStarted = false;
            } else if (("TEL".equals(name)) || ("N".equals(name))) {
                String s = asString(value);
                if (!TextUtils.isEmpty(s)) {
                    if (mENVStarted) {
                        mRecipient = s;
                    } else {
                        mOriginator = s;
                    }
                }
            }
            else if ("X-IRMC-BOX".equals(name)) {
                int v = asFolderType(asString(value));
                mMessage.put("type", v);
            }
            else if ("X-DELIVERY".equals(name)) {
                int v = asStatusType(asString(value));
                mMessage.put("status", v);
            }
            else if ("X-SERVICE-CENTER".equals(name)) {
                String v = asString(value);
                mMessage.put("service_center", v);
            }
            else if ("X-IRMC-STATUS".equals(name)) {
                // Only the word READ, in any case and with surrounding spaces allowed, stores 1;
                // UNREAD, SENT and all other values store 0.
                String v = asString(value);
                if (!TextUtils.isEmpty(v)) {
                    v = v.toLowerCase().trim();
                    mMessage.put("read", v.equals("read") ? 1 : 0);
                }
            }
        } catch (IOException e) {
			throw new VException(e);
		}
	}

	@Override
	public String results() {
		long id = -1L;
		try {
			// If the URI has no numeric last segment, id stays -1 and the message is inserted
			// below; for example, a non-numeric item id makes parseId throw and leads to an
			// insert.
			id = ContentUris.parseId(mUri);
		} catch (NumberFormatException ignore) {
		}

		// These defaults complete the row: the current time as date, an empty body, inbox type 1,
		// the address "Unknown" and status 0.
		if (!mMessage.containsKey("date")) {
			mMessage.put("date", System.currentTimeMillis());
		}

		if (!mMessage.containsKey("body")) {
			mMessage.put("body", "");
		}

		// Messages without a box are treated as inbox messages
		int type = 1;
		if (!mMessage.containsKey("type")) {
			mMessage.put("type", type);
		} else {
			type = mMessage.getAsInteger("type");
		}

		// Outgoing types (sent 2, outbox 4, and 6) store the recipient as the address, and all
		// others store the originator; for example, X-IRMC-BOX:SENT gives type 2, so the TEL from
		// inside VENV is used.
		if (isOutgoing(type)) {
			if (!TextUtils.isEmpty(mRecipient)) {
				mMessage.put("address", mRecipient);
			}
		} else {
			if (!TextUtils.isEmpty(mOriginator)) {
				mMessage.put("address", mOriginator);
			}
		}

		if (!mMessage.containsKey("address")) {
			mMessage.put("address", "Unknown");
		}

		if (!mMessage.containsKey("status")) {
			mMessage.put("status", 0);
		}

		// An update counts as success only when exactly one row changed; any other count returns
		// null.
		String result = null;
		if (id == -1L) {
			Uri uri = mCreator.insert(mContentResolver, mMessage);
			result = (uri == null) ? null : uri.getLastPathSegment();
		} else if (mCreator.update(mContentResolver, id, mMessage) == 1) {
			result = String.valueOf(id);
		}
		return result;
	}

	/**
	 * A body as BodyEncoder writes it, "Date:" line, empty line, text and line end, gives the
	 * message its date and the bare text; any other body is kept whole.
	 */
	private void body(String body) {
		Matcher m = DATED_BODY.matcher(body);
		if (m.matches()) {
			try {
				// If the date does not parse, the body is stored whole, Date line included, and
				// results later fills in the current time.
				mMessage.put("date", new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US).parse(m.group(1)).getTime());
				body = m.group(2);
			} catch (ParseException ignore) {
			}
		}
		mMessage.put("body", body);
	}

	/**
	 * Group 1 is the rest of the Date line and group 2 is the text. DOTALL lets the text span
	 * lines, and the reluctant group leaves one final line end outside the text.
	 */
	private static final Pattern DATED_BODY = Pattern.compile("Date:([^\r\n]*)\r?\n\r?\n(.*?)(?:\r?\n)?", Pattern.DOTALL);

	private final String asString(VValue value) throws IOException {
		return value == null ? null : value.decodeCharacters();
	}

	/**
	 * Reverses the delivery mapping in VMessageProducer.headers: COMPLETE gives 0, PENDING 32 and
	 * FAILED 64; any other value, NONE included, gives -1.
	 */
	private final int asStatusType(String type) {
		int ret = -1;
		if ("COMPLETE".equalsIgnoreCase(type)) {
			ret = 0;
		} else if ("FAILED".equalsIgnoreCase(type)) {
			ret = 64;
		} else if ("PENDING".equalsIgnoreCase(type)) {
			ret = 32;
		}
		return ret;
	}

	/**
	 * Substrings are tested in order and the first hit decides, so "OUTBOX" gives 4 through "out",
	 * "SENT" gives 2 and "FAILED" gives 5.
	 */
	private final int asFolderType(String type) {
		// Unknown boxes end up as drafts
		int ret = 3;
		if (!TextUtils.isEmpty(type)) {
			type = type.toLowerCase().trim();
			if (type.contains("inbox")) {
				ret = 1;
			} else if (type.contains("out")) {
				ret = 4;
			} else if (type.contains("sent")) {
				ret = 2;
			} else if (type.contains("draft") || type.contains("template")) {
				ret = 3;
			} else if (type.contains("fail") || type.contains("error")) {
				ret = 5;
			}
		}
		return ret;
	}

	private boolean isOutgoing(int type) {
		return type == 4
				|| type == 2
				|| type == 6;
	}

	/**
	 * Reads a BEGIN value directly: for VBODY it takes everything up to END:VBODY as the body, and
	 * for any other name it returns the rest of the line.
	 */
	class RawReader implements VParser.VValueReader {
		@Override
		public VValue read(VParserBuffer in, Charset charset) throws VException, IOException {
			String name = null;
			StringBuilder builder = new StringBuilder();
			boolean alive = true;
			boolean lineEnded = false;
			// Advance until a lead in is found or the value stops matching one
			for (int i = 0; alive; ) {
				int data = in.read();
				if (data == -1) {
					alive = false;
					continue;
				}
				// i counts the lead-in chars matched so far; both lead-ins agree on their first
				// five chars, so one index tracks both. A char that matches neither is kept and
				// ends the scan.
				if ((i < LEAD_IN1_LENGTH && data == LEAD_IN1[i])
						|| (i < LEAD_IN2_LENGTH && data == LEAD_IN2[i])) {
					i++;
					// Until a lead-in is complete, matched chars stay in the builder, so a partial
					// match such as the V of VCARD still becomes part of the name.
					if (!(i == LEAD_IN1_LENGTH && data == LEAD_IN1[i - 1])
							&& !(i == LEAD_IN2_LENGTH && data == LEAD_IN2[i - 1])) {
						if (data != '\n') {
							builder.append((char) data);
							continue;
						}
						// The line has already ended
						lineEnded = true;
					}
				} else {
					builder.append((char) data);
				}
				alive = false;
			}
			// For names that do not start with VBODY, the rest of the line is read and trimmed:
			// VMSG\r\n keeps V, stops at M, then appends SG\r and trims to VMSG.
			if (lineEnded || !builder.toString().startsWith("VBODY")) {
				// Consume anything until \n
				if (!lineEnded) {
					for (int data; (data = in.read()) != -1 && data != '\n'; builder.append((char) data));
				}
				name = builder.toString().trim();
			} else {
				builder.setLength(0);
				alive = true;
				// Advance until a lead out is found
				for (int i = 0; alive; ) {
					int data = in.read();
					if (data == -1) {
						alive = false;
					} else if (data == LEAD_OUT[i]) {
						if (++i == LEAD_OUT_LENGTH) {
							alive = false;
							// The final Y is never appended, so nine lead-out chars sit in the
							// builder; they go, and so does the \r of a CRLF ending.
							builder.setLength(builder.length() - LEAD_OUT_LENGTH + 1);
							if (builder.length() > 0 && builder.charAt(builder.length() - 1) == '\r') {
								builder.setLength(builder.length() - 1);
							}
						}
					} else {
						// A mismatching \n may itself start the lead out, as in "\n\nEND:VBODY".
						i = data == LEAD_OUT[0] ? 1 : 0;
					}
					if (alive) {
						builder.append((char) data);
					}
				}
				// The text goes to body for date splitting, and the node's own value is just the
				// name VBODY.
				body(builder.toString());
				name = "VBODY";
			}
			return new VValue(name);
		}
	
		@Override
		public boolean changeCharset() {
			return false;
		}
	
		@Override
		public boolean rfc822Folding() {
			return false;
		}
	}
}
