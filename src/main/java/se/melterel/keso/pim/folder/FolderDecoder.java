/*
 * Reads a folder XML document from a stream or byte array with an XmlPullParser and fills the
 * fields of a caller-supplied Folder. decode walks every parser event, looks each start tag up in
 * FolderConstants.ELEMENTS and hands known elements to text, datetime, attributes or extension,
 * each of which consumes the element through its matching end tag before control returns to the
 * loop. Timestamps without a trailing Z are read in the time zone set through setTimeZone, which
 * starts as the system default. Fields whose elements are absent keep what the Folder already
 * held, so a fresh result needs a new or cleared Folder.
 */
package se.melterel.keso.pim.folder;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import se.melterel.keso.sync.util.Text;
import se.melterel.keso.util.DirectInputStream;

public class FolderDecoder {

    private TimeZone mTimeZone;

    private final XmlPullParserFactory mFactory;

    /**
     * XmlPullParserFactory.newInstance throws XmlPullParserException when no factory can be
     * created.
     */
    public FolderDecoder() throws XmlPullParserException {
        this(XmlPullParserFactory.newInstance());
    }

    public FolderDecoder(final XmlPullParserFactory factory) {
        if (factory == null) {
            throw new NullPointerException();
        }
        mFactory = factory;
        setTimeZone(TimeZone.getDefault());
    }

    /**
     * Only the exact, case-sensitive text true gives TRUE; any other non-empty text gives FALSE,
     * and empty or missing text gives null.
     */
    private Boolean bool(final XmlPullParser parser, final String tag)
        throws XmlPullParserException, IOException {

        final String txt = text(parser, tag);
        if (Text.isEmpty(txt)) {
            return null;
        }
        return "true".equals(txt) ? Boolean.TRUE : Boolean.FALSE;
    }

    /**
     * Loops until the end tag named tag; codes 9 to 15 set the matching flag, and unknown children
     * are passed over because only start tags are acted on. Each bool call consumes its child
     * through the child's own end tag, so the loop resumes after it.
     */
    protected Folder.Attributes attributes(final XmlPullParser parser, final String tag)
        throws XmlPullParserException, IOException {

        int type;
        Integer i;
        final Folder.Attributes attr = new Folder.Attributes();

        while (true) {
            type = parser.next();
            if ((type == XmlPullParser.END_TAG) && tag.equals(parser.getName())) {
                break;
            }
            if (type != XmlPullParser.START_TAG) {
                continue;
            }

            final String name = parser.getName();
            i = FolderConstants.ELEMENTS.get(name);

            if (i == null) {
                continue;
            }

            switch (i.intValue()) {
            case 9:
                attr.hidden = bool(parser, name);
                break;
            case 10:
                attr.system = bool(parser, name);
                break;
            case 11:
                attr.archived = bool(parser, name);
                break;
            case 12:
                attr.delete = bool(parser, name);
                break;
            case 13:
                attr.writable = bool(parser, name);
                break;
            case 14:
                attr.readable = bool(parser, name);
                break;
            case 15:
                attr.executable = bool(parser, name);
                break;
            }
        }
        return attr;
    }

    /**
     * Invoked when a dateTime-modifiable element is encountered (created, accessed,
     * modified). Values ending in "Z" are read as UTC, all others as local time in
     * the configured time zone.
     *
     * @param parser at a START_TAG
     * @param tag that originated the call
     * @return {@link Long} representing a dateTime value from the timeline, or <i>null</i> if
     *         content was empty ("") for the current {@code parser}-position
     * @throws XmlPullParserException on parse-errors
     * @throws IOException on I/O-errors
     */
    protected Long datetime(final XmlPullParser parser, final String tag)
        throws XmlPullParserException, IOException {

        final String txt = text(parser, tag);
        if (Text.isEmpty(txt)) {
            return null;
        }

        try {

            /*
             *  The calendar is a "leaf-node" in this OutIO, it is not shared with any other tread
             *  or instance (format-instances are).
             */

            final SimpleDateFormat sdf;

            // The local format is cloned because setTimeZone would otherwise change the shared
            // instance. The UTC format is cloned too, as parsing changes the format's state.
            if (txt.endsWith("Z")) {
                sdf = (SimpleDateFormat) FolderConstants.UTC_FORMAT.clone();
            }
            else { // assume localtime in mTimeZone
                sdf = (SimpleDateFormat) FolderConstants.LOCAL_FORMAT.clone();
                sdf.setTimeZone(mTimeZone);
            }

            // The calendar only carries the parsed instant, so the returned milliseconds equal the
            // parsed Date's time whatever mTimeZone is.
            final GregorianCalendar calendar = new GregorianCalendar(mTimeZone);
            calendar.setTime(sdf.parse(txt));
            return Long.valueOf(calendar.getTimeInMillis());

        } catch (final ParseException e) {
            // A malformed date surfaces as XmlPullParserException with the raw text as its
            // message, so callers handle it like any other parse error.
            throw new XmlPullParserException(txt, parser, e);
        }
    }

    /**
     * Known elements are recognised at any depth, because unknown elements such as a wrapper are
     * not skipped and the loop walks into their children; codes outside 2 to 8 are ignored here,
     * so flag elements count only inside the attributes element.
     */
    public void decode(final Folder folder, final InputStream in)
        throws IOException, XmlPullParserException {

        if (in == null) {
            throw new IOException();
        }

        final XmlPullParser parser = mFactory.newPullParser();
        // UTF-8 is passed to the parser as the input encoding.
        parser.setInput(in, "UTF-8");

        int token = parser.getEventType();
        String name;
        Integer i;
        final ArrayList<Folder.Extension> extensions = new ArrayList<Folder.Extension>(1);

        while (token != XmlPullParser.END_DOCUMENT) {
            if (token == XmlPullParser.START_TAG) {
                name = parser.getName();
                i = FolderConstants.ELEMENTS.get(name);
                if (i != null) {
                    switch (i.intValue()) {
                    case 2:
                        folder.setName(text(parser, name));
                        break;
                    case 3:
                        folder.setCreated(datetime(parser, name));
                        break;
                    case 4:
                        folder.setModified(datetime(parser, name));
                        break;
                    case 5:
                        folder.setAccessed(datetime(parser, name));
                        break;
                    case 6:
                        folder.setAttributes(attributes(parser, name));
                        break;
                    case 7:
                        folder.setRole(text(parser, name));
                        break;
                    case 8:
                        // extension returns null for an extension without a name, and that null is
                        // still added, so the resulting array can hold null entries.
                        extensions.add(extension(parser, name));
                        break;
                    }
                }
            }
            token = parser.next();
        }

        // With no extension elements the folder's existing extensions are left as they were, not
        // cleared.
        if (!extensions.isEmpty()) {
            folder.setExtensions(extensions.toArray(new Folder.Extension[extensions.size()]));
        }
    }

    /**
     * A null array raises IOException, as a null stream does in the other decode.
     */
    public void decode(final Folder folder, final byte[] bytes)
        throws IOException, XmlPullParserException {

        if (bytes == null) {
            throw new IOException();
        }

        decode(folder, new DirectInputStream(bytes));
    }

    /**
     * Reads until the end tag named tag: a code-16 child sets the name, a later one replacing an
     * earlier, and each code-17 child adds one value in document order. No values gives a null
     * array, and a name that Text.isEmpty reports empty makes the whole result null.
     */
    protected Folder.Extension extension(final XmlPullParser parser, final String tag)
        throws XmlPullParserException, IOException {

        int type;
        String name;
        Integer i;
        final Folder.Extension ext = new Folder.Extension();
        ArrayList<String> values;

        type = parser.next();
        values = new ArrayList<String>(1);

        while ((type != XmlPullParser.END_TAG) || !tag.equals(parser.getName())) {
            if (type == XmlPullParser.START_TAG) {
                name = parser.getName();
                i = FolderConstants.ELEMENTS.get(name);
                if (i != null) {
                    if (i.intValue() == 16) {
                        ext.name = text(parser, name);
                    }
                    else if (i.intValue() == 17) {
                        values.add(text(parser, name));
                    }
                }
            }
            type = parser.next();
        }

        ext.values = values.isEmpty() ? null : values.toArray(new String[values.size()]);
        return Text.isEmpty(ext.name) ? null : ext;
    }

    /**
     * Affects only later datetime calls on timestamps without a trailing Z; values already decoded
     * are unchanged.
     */
    public void setTimeZone(final TimeZone timeZone) {
        if (timeZone == null) {
            throw new NullPointerException();
        }
        mTimeZone = timeZone;
    }

    /**
     * Expects the parser at the start tag of tag and leaves it at the matching end tag. Text and
     * CDATA are collected only at that start tag's depth, so text in nested children is dropped: a
     * name element holding a, then a child element holding x, then c, yields ac. Returns null when
     * nothing was collected.
     */
    protected String text(final XmlPullParser parser, final String tag)
        throws XmlPullParserException, IOException {

        int token;
        final StringBuilder sb = new StringBuilder();
        final int depth = parser.getDepth();

        while (true) {
            token = parser.next();
            if ((token == XmlPullParser.END_TAG) && tag.equals(parser.getName())) {
                return (sb.length() == 0) ? null : sb.toString();
            }
            if ((depth != parser.getDepth()) ||
                ((token != XmlPullParser.CDSECT) && (token != XmlPullParser.TEXT))) {
                continue;
            }
            sb.append(parser.getText());
        }
    }
}
