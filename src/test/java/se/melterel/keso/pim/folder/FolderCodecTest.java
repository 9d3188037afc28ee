/*
 * Encodes a Folder to XML and decodes it into a fresh Folder, which must equal the original. The
 * name has XML special characters, the attributes mix TRUE, FALSE and null, and one extension has
 * several values. The created time is checked in the XML as a UTC timestamp in basic format.
 */
package se.melterel.keso.pim.folder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class FolderCodecTest {

	@Test
	public void folderRoundTrip() throws Exception {
		Folder folder = new Folder();
		folder.setName("Friends & <family>");
		folder.setCreated(1700000000000L);
		folder.setModified(1700000060000L);
		folder.setAttributes(new Folder.Attributes(Boolean.TRUE, null, null, null, Boolean.FALSE, null, null));
		folder.setRole("contacts");
		folder.setExtensions(new Folder.Extension[] {
				new Folder.Extension("id", "42"), new Folder.Extension("X-TAGS", new String[] {"a", "b"})});

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new FolderEncoder().encode(folder, out);
		String xml = out.toString("UTF-8");
		assertTrue(xml, xml.contains("<created>20231114T221320Z</created>"));

		Folder decoded = new Folder();
		new FolderDecoder().decode(decoded, out.toByteArray());
		assertEquals(folder, decoded);
	}
}
