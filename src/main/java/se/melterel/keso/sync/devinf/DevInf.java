/*
 * Wraps a DevInf element tree. It is either built from field values through SyncMLUtil.newParent
 * or adopted from a parsed node via DevInfListener, and both paths go through the protected
 * constructor, which installs DEVINF_ORDER. Data stores are appended, and later read back, as
 * direct DataStore children of that root. writeTo encodes the tree as WBXML with the DevInf 1.2
 * code space, driving a DocumentWriter through lock, start, write, end, commit and unlock.
 */
package se.melterel.keso.sync.devinf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

import org.xml.sax.SAXException;

import se.melterel.keso.sync.protocol.SyncMLUtil;
import se.melterel.keso.sync.representation.DocumentListener;
import se.melterel.keso.sync.representation.DocumentUtil;
import se.melterel.keso.sync.representation.DocumentWriter;
import se.melterel.keso.sync.representation.ParentNode;
import se.melterel.keso.sync.wbxml.WBXMLOutputFormat;
import se.melterel.keso.sync.wbxml.WBXMLWriter;
import se.melterel.keso.sync.wbxml.cp.SyncMLDevInf12Codespace;

public class DevInf {

    /**
     * Document listener that turns an ended element into a DevInf. Each end call replaces the held
     * instance, so getDevInf returns the wrapper of the most recently ended node, or null before
     * any has ended.
     */
    public static class DevInfListener implements DocumentListener {

        protected DevInf devInf;

        @Override
        public void end(ParentNode node) {
            devInf = new DevInf(node);
        }

        public DevInf getDevInf() {
            return devInf;
        }

        @Override
        public void start(ParentNode node) {
        }

    }

    /**
     * getMimeType returns only the WBXML type; the XML constant is not used by this class.
     */
    public static final String MIME_TYPE_WBXML = "application/vnd.syncml-devinf+wbxml";

    public static final String MIME_TYPE_XML = "application/vnd.syncml-devinf+xml";

    /**
     * Child element names passed to setOrder on every wrapped root. DataStore is listed after the
     * capability flags and before Ext.
     */
    private static final String[] DEVINF_ORDER = {
        "VerDTD",
        "Man",
        "Mod",
        "OEM",
        "FwV",
        "SwV",
        "HwV",
        "DevID",
        "DevTyp",
        "UTC",
        "SupportLargeObjs",
        "SupportNumberOfChanges",
        "DataStore",
        "Ext"
    };

    private final ParentNode devInf;

    /**
     * Defaults: DTD version 1.2, OEM null, firmware, software and hardware versions 1.0, device
     * type phone, UTC and large-object support on, and number-of-changes support off.
     */
    public DevInf(String devId) {
        this("1.2", "Melterel", "Unknown", null, "1.0", "1.0", "1.0",
                devId, "phone", true, true, false);
    }

    public DevInf(String verDTD, String man, String mod, String oEM, String fwV, String swV, String hwV,
            String devID, String devTyp, boolean uTC, boolean supportLargeObjs, boolean supportNumberOfChanges) {
        // Text elements are given as name/value pairs, followed by the three flag nodes built
        // separately.
        this(SyncMLUtil.newParent(DevInfAttributes.DevInf,
                DevInfAttributes.VerDTD, verDTD,
                DevInfAttributes.Man, man,
                DevInfAttributes.Mod, mod,
                DevInfAttributes.OEM, oEM,
                DevInfAttributes.FwV, fwV,
                DevInfAttributes.SwV, swV,
                DevInfAttributes.HwV, hwV,
                DevInfAttributes.DevID, devID,
                DevInfAttributes.DevTyp, devTyp,
                SyncMLUtil.newFlag(DevInfAttributes.UTC, uTC),
                SyncMLUtil.newFlag(DevInfAttributes.SupportLargeObjs, supportLargeObjs),
                SyncMLUtil.newFlag(DevInfAttributes.SupportNumberOfChanges, supportNumberOfChanges)));
    }

    /**
     * Used by the public constructors and by DevInfListener, so the child order is applied however
     * the tree was obtained.
     */
    protected DevInf(ParentNode devInf) {
        this.devInf = devInf;
        this.devInf.setOrder(DEVINF_ORDER);
    }

    public void addDataStore(DataStore dataStore) {
        // A null store is silently ignored.
        if (dataStore != null) {
            getDevInf().append(dataStore);
        }
    }

    /**
     * Collects direct DataStore children only, in iteration order. The result is an empty array
     * when there are none.
     */
    public ParentNode[] getDataStores() {
        ArrayList<ParentNode> dataStores = new ArrayList<ParentNode>();
        Iterator<?> dataStoreElements = DocumentUtil.getDirectChildren(getDevInf(), DevInfAttributes.DataStore);
        while (dataStoreElements.hasNext()) {
            dataStores.add((ParentNode)dataStoreElements.next());
        }
        return dataStores.toArray(new ParentNode[dataStores.size()]);
    }

    public ParentNode getDevInf() {
        return devInf;
    }

    public String getMimeType() {
        return MIME_TYPE_WBXML;
    }

    /**
     * Fixed path, independent of the verDTD value given at construction.
     */
    public String getURI() {
        return "./devinf12";
    }

    /**
     * Encodes into memory through writeTo(OutputStream) and throws the same exceptions.
     */
    public byte[] toByteArray() throws IOException, SAXException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        writeTo(baos);
        return baos.toByteArray();
    }

    public void writeTo(OutputStream stream) throws IOException, SAXException {
        WBXMLOutputFormat format = new WBXMLOutputFormat();
        format.setCodeSpace(new SyncMLDevInf12Codespace());
        WBXMLWriter writer = new WBXMLWriter();
        writer.setOutputFormat(format);
        writeTo(new DocumentWriter(writer, stream));
    }

    /**
     * The writer is locked for the whole document, and commit runs before unlock.
     */
    public void writeTo(DocumentWriter writer) throws IOException, SAXException {
        writer.lock();
        writer.startDocument();
        writer.writeElement(getDevInf());
        writer.endDocument();
        writer.commit();
        writer.unlock();
    }

}
