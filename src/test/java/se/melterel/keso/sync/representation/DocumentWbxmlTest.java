/*
 * Writes SyncML and DevInf documents as WBXML and checks them three ways: with kxml2's separate
 * SyncML tag tables, by reading them back through DocumentReader, and by comparing DevInf bytes
 * with libwbxml output kept as hex. syncMLWriter returns a DocumentWriter with the SyncML 1.2 code
 * space and the document already started. Bytes are committed to the stream with commit, and
 * writeAfterUncommittedWriteDropsIt checks what a later write does to an uncommitted one. The last
 * test feeds indented XML through the same read helper.
 */
package se.melterel.keso.sync.representation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.kxml2.wap.WbxmlParser;
import org.kxml2.wap.syncml.SyncML;
import org.xmlpull.v1.XmlPullParser;

import se.melterel.keso.sync.devinf.ContentCapabilities;
import se.melterel.keso.sync.devinf.ContentType;
import se.melterel.keso.sync.devinf.DataStore;
import se.melterel.keso.sync.devinf.DevInf;
import se.melterel.keso.sync.devinf.DevInfAttributes;
import se.melterel.keso.sync.devinf.PropertyParameter;
import se.melterel.keso.sync.protocol.Status;
import se.melterel.keso.sync.protocol.SyncMLAttributes;
import se.melterel.keso.sync.protocol.SyncMLCommands;
import se.melterel.keso.sync.protocol.SyncMLUtil;
import se.melterel.keso.sync.wbxml.WBXMLOutputFormat;
import se.melterel.keso.sync.wbxml.WBXMLWriter;
import se.melterel.keso.sync.wbxml.cp.SyncML12Codespace;

public class DocumentWbxmlTest {

    /**
     * Starts the document before returning, so callers begin directly with their first element.
     */
    private static DocumentWriter syncMLWriter(ByteArrayOutputStream out) throws Exception {
        WBXMLOutputFormat format = new WBXMLOutputFormat();
        format.setCodeSpace(new SyncML12Codespace());
        WBXMLWriter writer = new WBXMLWriter();
        writer.setOutputFormat(format);
        DocumentWriter documentWriter = new DocumentWriter(writer, out);
        documentWriter.startDocument();
        return documentWriter;
    }

    /** Decodes with kxml2 and its own SyncML tag tables; OPAQUE content shows as [text]. */
    private static String kxml(byte[] wbxml) throws Exception {
        WbxmlParser parser = SyncML.createParser();
        parser.setInput(new ByteArrayInputStream(wbxml), null);
        StringBuilder sb = new StringBuilder();
        for (int t = parser.nextToken(); t != XmlPullParser.END_DOCUMENT; t = parser.nextToken()) {
            if (t == XmlPullParser.START_TAG) {
                sb.append('<').append(parser.getName()).append('>');
            } else if (t == XmlPullParser.END_TAG) {
                sb.append("</").append(parser.getName()).append('>');
            } else if (t == XmlPullParser.TEXT) {
                sb.append(parser.getText());
            } else if (t == WbxmlParser.WAP_EXTENSION) {
                sb.append('[').append(new String((byte[]) parser.getWapExtensionData(), "UTF-8")).append(']');
            }
        }
        return sb.toString();
    }

    /** Reads with DocumentReader; returns the nodes ended under each registered name. */
    private static Map<String, ParentNode> read(InputStream in, String mimeType, Enum<?>... names) throws Exception {
        final Map<String, ParentNode> nodes = new HashMap<String, ParentNode>();
        DocumentReader reader = new DocumentReader();
        reader.addDocumentListener(Arrays.asList(names), new DocumentListener() {
            @Override
            public void start(ParentNode node) {
            }

            @Override
            public void end(ParentNode node) {
                nodes.put(node.getName(), node);
            }
        });
        reader.readDocument(in, mimeType);
        return nodes;
    }

    @Test
    public void syncMLMessageWrittenAsWbxmlReadsBackAndDecodesWithKxml2() throws Exception {
        // Data is built as binary, so it is written as opaque content and kxml shows it as [dTpw].
        ParentNode cred = SyncMLUtil.newParent(SyncMLAttributes.Cred,
                SyncMLUtil.newParent(SyncMLAttributes.Meta, SyncMLAttributes.Type, "syncml:auth-basic", SyncMLAttributes.Format, "b64"),
                SyncMLUtil.newBinary(SyncMLAttributes.Data, "dTpw".getBytes("UTF-8")));
        ParentNode alert = SyncMLUtil.newAlert(200, "1", "./card", "./contacts", "1", "2", 0);
        Status status = new Status(200, "1", alert, null);
        // Adds the Next anchor that appears inside the Status item in the expected output.
        status.setNext("2");
        ParentNode body = SyncMLUtil.newParent(SyncMLAttributes.SyncBody, alert,
                SyncMLUtil.newStatus("2", status), new ParentNode(SyncMLAttributes.Final));
        ParentNode message = SyncMLUtil.newParent(SyncMLAttributes.SyncML,
                SyncMLUtil.newSyncHdr("1.2", "SyncML/1.2", "7", "1", "http://127.0.0.1/sync", null, "IMEI:1", null, cred, 10000), body);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DocumentWriter writer = syncMLWriter(out);
        writer.writeElement(message);
        // Each write is followed by commit so its bytes reach out; endDocument's closing output
        // needs a commit of its own.
        writer.commit();
        writer.endDocument();
        writer.commit();

        // The expected tags come from kxml2's own tables, so tag names and code-page switches in
        // our encoding must agree with an independent decoder.
        assertEquals("<SyncML><SyncHdr><VerDTD>1.2</VerDTD><VerProto>SyncML/1.2</VerProto><SessionID>7</SessionID><MsgID>1</MsgID>"
                + "<Target><LocURI>http://127.0.0.1/sync</LocURI></Target><Source><LocURI>IMEI:1</LocURI></Source>"
                + "<Cred><Meta><Type>syncml:auth-basic</Type><Format>b64</Format></Meta><Data>[dTpw]</Data></Cred>"
                + "<Meta><MaxMsgSize>10000</MaxMsgSize></Meta></SyncHdr><SyncBody>"
                + "<Alert><CmdID>1</CmdID><Data>200</Data><Item><Target><LocURI>./card</LocURI></Target>"
                + "<Source><LocURI>./contacts</LocURI></Source><Meta><Anchor><Last>1</Last><Next>2</Next></Anchor><MaxObjSize>102400</MaxObjSize></Meta></Item></Alert>"
                + "<Status><CmdID>2</CmdID><MsgRef>1</MsgRef><CmdRef>1</CmdRef><Cmd>Alert</Cmd><TargetRef>./card</TargetRef>"
                + "<SourceRef>./contacts</SourceRef><Data>200</Data><Item><Data><Anchor><Next>2</Next></Anchor></Data></Item></Status>"
                + "<Final></Final></SyncBody></SyncML>", kxml(out.toByteArray()));

        Map<String, ParentNode> nodes = read(new ByteArrayInputStream(out.toByteArray()), "application/vnd.syncml+wbxml",
                SyncMLCommands.SyncHdr, SyncMLCommands.Alert, SyncMLCommands.Status, SyncMLAttributes.Final);
        ParentNode header = nodes.get("SyncHdr");
        // findText searches below the header, reaching MaxMsgSize inside Meta.
        assertEquals("10000", DocumentUtil.findText(header, SyncMLAttributes.MaxMsgSize));
        assertArrayEquals("dTpw".getBytes("UTF-8"), DocumentUtil.asBytes(DocumentUtil.getDirectChild(
                DocumentUtil.getDirectChild(header, SyncMLAttributes.Cred), SyncMLAttributes.Data)));
        assertEquals("2", DocumentUtil.findText(nodes.get("Alert"), SyncMLAttributes.Next));
        // getText reads a direct child of the Status.
        assertEquals("Alert", DocumentUtil.getText(nodes.get("Status"), SyncMLAttributes.Cmd));
        assertTrue(nodes.containsKey("Final"));
    }

    /** A write after an uncommitted one drops it, with the code page and the held-back start tag. */
    @Test
    public void writeAfterUncommittedWriteDropsIt() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DocumentWriter writer = syncMLWriter(out);
        writer.startElement(new ParentNode(SyncMLAttributes.SyncML));
        // committed is the running size once the SyncML start is committed; the later return
        // values are compared with it.
        int committed = writer.commit();
        // switches to the MetInf page, and writes SyncML's start tag; not committed
        int tried = writer.writeElement(SyncMLUtil.newParent(SyncMLAttributes.Meta, SyncMLAttributes.Type, "text/plain"));
        // size and tried are running totals; size counts the committed bytes plus this write only,
        // so tried being larger shows the Meta bytes were dropped.
        int size = writer.writeElement(SyncMLUtil.newText(SyncMLAttributes.Next, "7"));
        writer.commit();
        writer.endElement(new ParentNode(SyncMLAttributes.SyncML));
        writer.commit();

        // No Meta appears, so the dropped write left nothing in the stream.
        assertEquals("<SyncML><Next>7</Next></SyncML>", kxml(out.toByteArray()));
        // SyncML's start tag, SWITCH_PAGE 1, Next, STR_I "7", END
        assertEquals(committed + 1 + 2 + 1 + 3 + 1, size);
        assertTrue(tried > size);
    }

    @Test
    public void devInfMatchesLibwbxmlAndReadsBack() throws Exception {
        // xml2wbxml -n -v 1.2 (libwbxml 0.11.8) of <DevInf xmlns="syncml:devinf"><VerDTD>1.2</VerDTD><DevID>1</DevID>
        // <DevTyp>phone</DevTyp><SupportLargeObjs/><DataStore><SourceRef>./c</SourceRef><Rx-Pref><CTType>text/x-vcard</CTType>
        // <VerCT>2.1</VerCT></Rx-Pref><Tx-Pref>(the same)</Tx-Pref><CTCap><CTType>text/x-vcard</CTType><VerCT>2.1</VerCT>
        // <Property><PropName>TEL</PropName><PropParam><ParamName>TYPE</ParamName><ValEnum>HOME</ValEnum></PropParam>
        // </Property></CTCap><SupportHierarchicalSync/><SyncCap><SyncType>1</SyncType></SyncCap></DataStore></DevInf>
        String libwbxml = "02a4036a00"
                + "4a6503312e32000149033100014b0370686f6e6500012a475d032e2f6300015a4603746578742f782d766361726400016403322e31"
                + "000101624603746578742f782d766361726400016403322e31000101454603746578742f782d766361726400016403322e3100016b"
                + "580354454c00016c57035459504500016303484f4d450001010101345f6003310001010101";
        DevInf devInf = new DevInf("1.2", null, null, null, null, null, null, "1", "phone", false, true, false);
        DataStore store = new DataStore("./c");
        ContentType vcard = new ContentType("text/x-vcard", "2.1");
        store.setRxPref(vcard);
        store.setTxPref(vcard);
        ContentCapabilities capabilities = new ContentCapabilities(vcard, false);
        // A single property, TEL, with one parameter, TYPE, whose only value is HOME.
        capabilities.addSupportedProperty("TEL", null, -1, -1, false, (String[]) null, null,
                new PropertyParameter[] {new PropertyParameter("TYPE", null, new String[] {"HOME"}, null)});
        store.addContentCapabilities(capabilities);
        store.setSupportHierarchicalSync(true);
        store.addSyncType(1);
        devInf.addDataStore(store);
        byte[] ours = devInf.toByteArray();
        // our header names the public id as a literal: 0, index 0, UTF-8, string table with the FPI
        int header = 5 + "-//SYNCML//DTD DevInf 1.2//EN".length() + 1;
        // Each byte is two hex characters, so substring(10) skips the first five bytes of the
        // reference. The public id has 29 characters, making our header 35 bytes, and everything
        // after both headers must match byte for byte.
        assertEquals(libwbxml.substring(10), hex(Arrays.copyOfRange(ours, header, ours.length)));

        // libwbxml's numeric public id (0x1203) is read too
        byte[] theirs = new byte[libwbxml.length() / 2];
        for (int i = 0; i < theirs.length; i++) {
            // Two hex characters per byte, parsed in base 16.
            theirs[i] = (byte) Integer.parseInt(libwbxml.substring(2 * i, 2 * i + 2), 16);
        }
        DevInf.DevInfListener listener = new DevInf.DevInfListener();
        DocumentReader reader = new DocumentReader();
        reader.addDocumentListener(DevInfAttributes.DevInf, listener);
        reader.readDocument(new ByteArrayInputStream(theirs), DevInf.MIME_TYPE_WBXML);
        // Exactly one data store must come back, with its Rx-Pref content type intact.
        ParentNode[] stores = listener.getDevInf().getDataStores();
        assertEquals(1, stores.length);
        assertEquals("text/x-vcard", DocumentUtil.findText(
                DocumentUtil.getDirectChild(stores[0], DevInfAttributes.Rx_Pref), DevInfAttributes.CTType));
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // The & 0xff turns a negative byte such as (byte) 0xfe, which is -2, into 254, so it
            // prints as fe without sign extension.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    @Test
    public void indentedXmlKeepsLeafTextAndStreamIsClosed() throws Exception {
        // Indentation surrounds every element; the checks below expect exact leaf text such as 1.2
        // and 8000.
        String xml = "<?xml version=\"1.0\"?>\n"
                + "<!DOCTYPE SyncML PUBLIC \"-//SYNCML//DTD SyncML 1.2//EN\" \"http://www.openmobilealliance.org/tech/DTD/OMA-TS-SyncML_RepPro_DTD-V1_2.dtd\">\n"
                + "<SyncML xmlns=\"SYNCML:SYNCML1.2\">\n"
                + "  <SyncHdr>\n    <VerDTD>1.2</VerDTD>\n"
                + "    <Meta>\n      <mi:MaxMsgSize xmlns:mi=\"syncml:metinf\">8000</mi:MaxMsgSize>\n    </Meta>\n  </SyncHdr>\n"
                + "  <SyncBody>\n    <Alert>\n      <CmdID>3</CmdID>\n      <Data>201</Data>\n    </Alert>\n    <Final/>\n  </SyncBody>\n"
                + "</SyncML>\n";
        // A one-element array, so the anonymous subclass can set the flag.
        final boolean[] closed = {false};
        // close only records the call, so the last assertion shows readDocument closed the stream
        // itself.
        InputStream in = new ByteArrayInputStream(xml.getBytes("UTF-8")) {
            @Override
            public void close() throws IOException {
                closed[0] = true;
            }
        };
        // The MIME type carries a charset parameter after the semicolon, which the reader must
        // accept.
        Map<String, ParentNode> nodes = read(in, "application/vnd.syncml+xml; charset=UTF-8",
                SyncMLCommands.SyncHdr, SyncMLCommands.Alert, SyncMLAttributes.Final);

        assertEquals("1.2", DocumentUtil.getText(nodes.get("SyncHdr"), SyncMLAttributes.VerDTD));
        assertEquals("8000", DocumentUtil.findText(nodes.get("SyncHdr"), SyncMLAttributes.MaxMsgSize));
        assertEquals("201", DocumentUtil.getText(nodes.get("Alert"), SyncMLAttributes.Data));
        assertTrue(nodes.containsKey("Final"));
        assertTrue(closed[0]);
    }
}
