/*
 * Writes a Folder to an output stream as a UTF-8 XML folder object. encode opens the Folder
 * element and then emits, in order, the name, the three dates, an attributes block, the role and
 * one Ext block per extension, before closing and flushing. The helpers date, flag and element
 * each write one child element. date and flag write nothing at all for a null value, while element
 * writes an empty element. Each encoder formats dates with its own copy of the shared UTC format,
 * but one encoder uses that one copy for all of its calls.
 */
package se.melterel.keso.pim.folder;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Encodes a Folder as a folder object in UTF-8, the form {@link FolderDecoder} reads: name, the
 * dates in UTC, attributes, role and extensions; what is null is left out.
 */
public class FolderEncoder {

    /**
     * Created once by the constructor; encode asks it for a fresh serializer on every call, so no
     * serializer state carries over between calls.
     */
    private final XmlPullParserFactory mFactory;

    /**
     * A clone keeps the UTC time zone set on the shared format, while formatting here leaves the
     * shared instance's internal calendar untouched.
     */
    private final SimpleDateFormat mUtc = (SimpleDateFormat) FolderConstants.UTC_FORMAT.clone();

    public FolderEncoder() throws XmlPullParserException {
        // newInstance throws XmlPullParserException when no XmlPull implementation can be found,
        // so construction fails rather than encode.
        mFactory = XmlPullParserFactory.newInstance();
    }

    public void encode(final Folder folder, final OutputStream out) throws IOException, XmlPullParserException {
        final XmlSerializer xml = mFactory.newSerializer();
        xml.setOutput(out, "UTF-8");
        xml.startTag(null, "Folder");
        // The name goes out even when it is null, as an element with no text, unlike role and the
        // dates.
        element(xml, "name", folder.getName());
        date(xml, "created", folder.getCreated());
        date(xml, "modified", folder.getModified());
        date(xml, "accessed", folder.getAccessed());
        final Folder.Attributes attr = folder.getAttributes();
        // A present Attributes with every flag null still gives an empty attributes element.
        if (attr != null) {
            xml.startTag(null, "attributes");
            flag(xml, "h", attr.hidden);
            flag(xml, "s", attr.system);
            flag(xml, "a", attr.archived);
            flag(xml, "d", attr.delete);
            flag(xml, "w", attr.writable);
            flag(xml, "r", attr.readable);
            flag(xml, "x", attr.executable);
            xml.endTag(null, "attributes");
        }
        if (folder.getRole() != null) {
            element(xml, "role", folder.getRole());
        }
        final Folder.Extension[] extensions = folder.getExtensions();
        if (extensions != null) {
            for (final Folder.Extension ext : extensions) {
                // Null entries in the array are skipped, so they leave no empty Ext element
                // behind.
                if (ext == null) {
                    continue;
                }
                xml.startTag(null, "Ext");
                // XNam is written even for a null name, and a null entry in values gives an XVal
                // with no text.
                element(xml, "XNam", ext.name);
                if (ext.values != null) {
                    for (final String value : ext.values) {
                        element(xml, "XVal", value);
                    }
                }
                xml.endTag(null, "Ext");
            }
        }
        xml.endTag(null, "Folder");
        // Flushing pushes the serializer's buffered output into the stream, which stays open for
        // the caller.
        xml.flush();
    }

    /**
     * The time is taken as milliseconds since the epoch; 0 is written as 19700101T000000Z.
     */
    private void date(final XmlSerializer xml, final String tag, final Long time) throws IOException {
        if (time != null) {
            element(xml, tag, mUtc.format(new Date(time.longValue())));
        }
    }

    /**
     * Boolean.TRUE becomes the text "true" and Boolean.FALSE becomes "false".
     */
    private void flag(final XmlSerializer xml, final String tag, final Boolean flag) throws IOException {
        if (flag != null) {
            element(xml, tag, flag.booleanValue() ? "true" : "false");
        }
    }

    /**
     * With null text only the start and end tags are written, giving an element with no content.
     */
    private void element(final XmlSerializer xml, final String tag, final String text) throws IOException {
        xml.startTag(null, tag);
        if (text != null) {
            xml.text(text);
        }
        xml.endTag(null, tag);
    }
}
