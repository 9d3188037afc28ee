/*
 * Parses WBXML byte streams and reports them as SAX events, so WBXML can be read through the
 * standard XMLReader interface. parse reads the header (version, public id, charset, string
 * table), picks a CodeSpace registered under the document's public id, and then walks the body
 * recursively: parseElement, parseContent, parseAttribute and their helpers pull bytes from a
 * WBXMLDocument and turn tokens into names through the current codespace. The string table bytes,
 * charset, version and active codespace are per-parse state shared by all parse helpers. The
 * registry of codespace classes is static and shared by every reader instance.
 */
package se.melterel.keso.sync.wbxml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.Hashtable;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * WBXMLReader provides a SAX compliant reader suitable for parsing
 * WBXML encoded documents.
 */
public class WBXMLReader implements XMLReader
{
	/**
	 * Feature URI accepted by getFeature and setFeature; when true, string table references that
	 * fail the bounds check resolve to an empty string instead of raising a parse error.
	 */
	public static final String FEATURE_IGNORE_STR_T = "http://www.melterel.se/wbxml/ignore-invalid-str_t";

	private static final int UNKNOWN_PUBLICID = 1;

	/**
	 * Maps both the numeric public id and the lower-cased public id string to a codespace class,
	 * so one registration answers lookups of either kind.
	 */
	static private Hashtable<Serializable, Class<? extends CodeSpace>> codeSpaces = new Hashtable<Serializable, Class<? extends CodeSpace>>();

	private boolean mIgnoreInvalidStrTRef;
	private int wbxmlVersion;
	private int wbxmlPublicId;
	/**
	 * String table offset of the public id text; only read by checkPublicId when the header public
	 * id is 0.
	 */
	private int wbxmlPublicIdIndex;
	private String wbxmlCharset;
	/**
	 * Terminator used when scanning inline strings and string table entries; parseWBXMLCharsetNULL
	 * compares bytes against it one by one.
	 */
	private byte[] wbxmlCharsetNULL = new byte[] { (byte) 0x00 };
	private CodeSpace codeSpace;
	/**
	 * Raw string table bytes from the header; stays null when the table length is 0, so any
	 * reference then fails the bounds check.
	 */
	private byte[] stringBuffer;
	private ContentHandler contentHandler;
	private EntityResolver entityResolver;
	private ErrorHandler errorHandler;
	private DTDHandler dtdHandler;
	private OpaqueHandler opaqueHandler;
	private DefaultHandler defaultHandler;

	private static final int SUPPORTED_VERSION = 3;

	public WBXMLReader()
	{
		// Every handler starts as one DefaultHandler, so events can be sent before any setter is
		// called; opaque data is dropped until a handler is set.
		defaultHandler = new DefaultHandler();
		contentHandler = defaultHandler;
		dtdHandler = defaultHandler;
		entityResolver = defaultHandler;
		errorHandler = defaultHandler;
		opaqueHandler = null;
	}

	/**
	 * Consumes a code page switch (token 0 followed by a one-byte page number) if one is next, and
	 * returns true so content loops can look for END again; returns false without reading anything
	 * otherwise. Switching is rejected for versions below 2, and an unknown page becomes a
	 * SAXParseException.
	 */
	private boolean checkSwitchPage(WBXMLDocument doc) throws IOException, SAXException
	{
		if (doc.isToken(0))
		{
			if (wbxmlVersion < 2)
			{
				throw new SAXParseException("Invalid codepage switch, version insufficient", null);
			}

			doc.getToken(0);
			int newPage = doc.getUINT8();

			try
			{
				codeSpace.switchCodePage(newPage);
			}
			catch (CodespaceException e)
			{
				throw new SAXParseException("Invalid codepage switch, no such page in codespace", null);
			}

			return true;
		}
		else
		{
			return false;
		}
	}

	public static CodeSpace getCodeSpace(int publicId) throws CodespaceException
	{
		// Each call makes a fresh instance through the registry; an unregistered id yields null
		// rather than an exception.
		return getCodeSpace(codeSpaces.get(publicId));
	}

	private static CodeSpace getCodeSpace(Class<? extends CodeSpace> codeSpaceClazz) throws CodespaceException
	{
		if (codeSpaceClazz != null)
		{
			try
			{
				// Needs an accessible no-argument constructor; reflection failures are wrapped in
				// CodespaceException.
				return codeSpaceClazz.newInstance();
			}
			catch (InstantiationException e)
			{
				throw new CodespaceException(e);
			}
			catch (IllegalAccessException e)
			{
				throw new CodespaceException(e);
			}
			catch (ClassCastException e)
			{
				throw new CodespaceException(e);
			}
		}
		// no codespace found for that identifier
		return null;
	}

	public static CodeSpace getCodeSpace(String publicId) throws CodespaceException
	{
		// Registration stores string ids lower-cased, so lowering here makes the lookup
		// case-insensitive.
		return getCodeSpace(codeSpaces.get(publicId.toLowerCase()));
	}

	/**
	 * Resolves a byte offset into the string table by scanning forward from it until the
	 * terminator, then decoding that span in the document charset. For example, with table bytes
	 * 'a','b',0,'c','d',0 and index 3, the scan counts 'c' and 'd', stops at offset 5 and returns
	 * "cd".
	 */
	private String getStringTableReference(int index) throws SAXException, UnsupportedEncodingException
	{
		if (stringBuffer == null || index > stringBuffer.length)
		{
			if (!mIgnoreInvalidStrTRef)
				throw new SAXParseException("Illegal index into stringtable, " + index, null);
			return "";
		}
		else
		{
			int length = 0;

			for (int i = index; i < stringBuffer.length; i++)
			{
				// Peek towards string end
				int j;
				for (j = 0; j < wbxmlCharsetNULL.length; j++)
				{
					if (i + j < stringBuffer.length && stringBuffer[i + j] != wbxmlCharsetNULL[j])
					{
						break;
					}
				}

				// The inner loop only reaches the full terminator length when every terminator
				// byte matched.
				if (j == wbxmlCharsetNULL.length)
				{
					// We hit the end of the string
					break;
				}

				// We didnt hit the end, keep iterating
				length++;
			}

			return new String(stringBuffer, index, length, this.wbxmlCharset);
		}
	}

	private boolean hasAttributes(int element)
	{
		return (element & 0x80) != 0;
	}

	private boolean hasContent(int element)
	{
		return (element & 0x40) != 0;
	}

	/**
	 * Returns the attribute name: a LITERAL pulls it from the string table, while any other byte
	 * is a token that the codespace translates; textVal is passed along with the token.
	 */
	private String parseAttrStart(WBXMLDocument doc, StringBuffer textVal) throws SAXException, IOException
	{
		if (doc.isToken(WBXML.LITERAL))
		{
			doc.getUINT8();
			int index = doc.getMBUINT32();
			return getStringTableReference(index);
		}

		checkSwitchPage(doc);

		int b = doc.getUINT8();
		String attrName;
		try
		{
			attrName = codeSpace.byteToQualifiedAttrName(b, textVal);
		}
		catch (CodespaceException e)
		{
			throw new SAXParseException("Unknown attribute " + b + " / 0x" + Integer.toHexString(b), null, e);
		}

		return attrName;
	}

	/**
	 * Handles one piece of an attribute value and appends its text to textVal, checking in order:
	 * opaque data, inline or table strings, value tokens above 0x80, extensions, entities, and
	 * finally a token handed to byteToQualifiedAttrName. For example, byte 0x85 that is not an
	 * extension goes to byteToAttrValue(0x85).
	 */
	private void parseAttrValue(WBXMLDocument doc, StringBuffer textVal) throws SAXException, IOException
	{
		checkSwitchPage(doc);

		if (doc.isToken(WBXML.OPAQUE))
		{
			// Opaque bytes are turned into text with the platform default charset here, not the
			// document charset.
			textVal.append(new String(parseOpaque(doc)));
			return;
		}

		if (doc.isString())
		{
			textVal.append(parseString(doc));
			return;
		}

		if (!doc.isExtension() && doc.peek(0) > 0x80)
		{
			try
			{
				String tmp = codeSpace.byteToAttrValue(doc.getUINT8());
				textVal.append(tmp);
			}
			catch (CodespaceException e)
			{
				throw new SAXException(e);
			}
		}
		else if (doc.isExtension())
		{
			textVal.append(parseExtension(doc));
		}
		else if (doc.isToken(WBXML.ENTITY))
		{
			textVal.append(parseEntity(doc));
		}
		else
		{
			checkSwitchPage(doc);

			int b = doc.getUINT8();

			try
			{
				codeSpace.byteToQualifiedAttrName(b, textVal);
			}
			catch (CodespaceException e)
			{
				throw new SAXParseException("Unknown attribute value", null);
			}
		}
	}

	/**
	 * Builds one attribute by reading its start, then appending value pieces until isAttrValue
	 * reports that no more follow.
	 */
	private void parseAttribute(WBXMLDocument doc, WBXMLAttributes attributes) throws IOException, SAXException
	{
		StringBuffer textVal = new StringBuffer();
		checkSwitchPage(doc);
		String name = parseAttrStart(doc, textVal);
		checkSwitchPage(doc);

		while (doc.isAttrValue())
		{
			parseAttrValue(doc, textVal);
		}

		// The same name string is passed for both name arguments
		attributes.addAttribute(name, name, null, null, textVal.toString());
	}

	private int parseCharset(WBXMLDocument doc) throws SAXException, IOException
	{
		int charset = doc.getMBUINT32();
		return charset;
	}

	/**
	 * Dispatches one content item: extensions and strings go to characters, entities are read and
	 * discarded, opaque data goes to the opaque handler with the document charset, processing
	 * instructions are consumed without an event, and any other byte starts a nested element
	 * through recursion.
	 */
	private void parseContent(WBXMLDocument doc) throws IOException, SAXException
	{
		byte[] opaque;
		String foo;

		if (doc.isExtension())
		{
			foo = parseExtension(doc);
			// parseExtension returns null for a byte that is not an extension token, and that is
			// treated as a fatal error.
			if (foo == null)
			{
				throw new SAXException();
			}
		}
		else if (doc.isToken(WBXML.ENTITY))
		{
			// Entities are consumed but not reported
			parseEntity(doc);
			return;
		}
		else if (doc.isString())
		{
			foo = parseString(doc);
		}
		else if (doc.isToken(WBXML.OPAQUE))
		{
			opaque = parseOpaque(doc);

			if (opaqueHandler != null)
			{
				opaqueHandler.bytes(opaque, 0, opaque.length, wbxmlCharset);
			}
			return;
		}
		else if (doc.isToken(WBXML.PI))
		{
			parsePI(doc);
			return;
		}
		else
		{
			parseElement(doc);
			return;
		}

		contentHandler.characters(foo.toCharArray(), 0, foo.length());
	}

	/**
	 * Reads one element with its attributes and content, calling startElement only after the
	 * attribute list is complete and endElement only after its END token has been read.
	 */
	private void parseElement(WBXMLDocument doc) throws IOException, SAXException
	{
		int element;
		String tag = null;
		checkSwitchPage(doc);

		StringBuffer tagBuf = new StringBuffer();
		element = parseSTag(doc, tagBuf);

		int byteVal = element;
		WBXMLAttributes attributes = new WBXMLAttributes();

		try
		{
			try
			{
				if (tagBuf.length() == 0)
				{
					// A single byte token, translate it to qualified name utilizing the codespace
					tag = codeSpace.byteToQualifiedName(byteVal & 0x3f);
				}
				else
				{
					// We have a LITERAL[x], set tag to the buffer
					tag = tagBuf.toString();
				}
			}
			catch (CodespaceException e)
			{
				throw new SAXParseException("Unknown tag, 0x" + Integer.toHexString(byteVal & 0x3f)
						+ ", no translation in codespace", null);
			}

			if (hasAttributes(element))
			{
				// Attributes are read until END, so an element flagged with attributes is expected
				// to carry at least one.
				do
				{
					parseAttribute(doc, attributes);
				}
				while (!doc.isToken(WBXML.END));

				doc.getToken(WBXML.END);
			}

			contentHandler.startElement("", tag, tag, attributes);

			if (hasContent(element))
			{
				while (!doc.isToken(WBXML.END))
				{
					// A page switch may come between content items and changes how the next tokens
					// are decoded; looping back lets END be checked again after it.
					if (checkSwitchPage(doc))
					{
						continue;
					}
					parseContent(doc);
				}
				doc.getToken(WBXML.END);
			}
		}
		catch (SAXException ex)
		{
			// Prints the element name and attributes reached so far to stderr before rethrowing,
			// to point to where in the tree parsing stopped.
			System.err.println("qName=" + tag +
					", attributes=" + attributes);
			throw ex;
		}

		contentHandler.endElement("", tag, tag);
	}

	/**
	 * Reads an entity token and returns its number as decimal text, for example entity 65 becomes
	 * "65".
	 */
	private String parseEntity(WBXMLDocument doc) throws IOException, SAXException
	{
		doc.getToken(WBXML.ENTITY);
		int entity = doc.getMBUINT32();

		// TODO resolve the entity

		return Integer.toString(entity);
	}

	/**
	 * Reads one extension token and returns its text: EXT_I_* carry an inline terminated string,
	 * EXT_T_* a multibyte index and EXT_* one byte, the latter two resolved through the codespace.
	 * Any other byte has already been consumed when null is returned.
	 */
	private String parseExtension(WBXMLDocument doc) throws IOException, SAXException
	{
		int b;
		int ext;

		checkSwitchPage(doc);

		b = doc.getUINT8();

		try
		{
			switch (b)
			{
				case WBXML.EXT_I_0:
				case WBXML.EXT_I_1:
				case WBXML.EXT_I_2:
					String instring = parseWBXMLCharsetNULL(doc);
					return instring;

				case WBXML.EXT_T_0:
				case WBXML.EXT_T_1:
				case WBXML.EXT_T_2:
					int tableIndex = doc.getMBUINT32();
					return codeSpace.extensionTokenToName(b, tableIndex);

				case WBXML.EXT_0:
				case WBXML.EXT_1:
				case WBXML.EXT_2:
					ext = doc.getUINT8();
					return codeSpace.extensionTokenToName(b, ext);
			}
		}
		catch (CodespaceException e)
		{
			throw new SAXException(e);
		}

		return null;
	}

	private String parseInlineString(WBXMLDocument doc) throws IOException, SAXException
	{
		doc.getToken(WBXML.STR_I);
		return parseWBXMLCharsetNULL(doc);
	}

	/**
	 * Parses a reference to the stringtable, e.g. a LITERAL[123] reference
	 */
	private int parseLiteralTag(WBXMLDocument doc, StringBuffer tag)
			throws IOException, SAXException
	{
		int b = doc.getUINT8();
		int index = doc.getMBUINT32();

		String text = getStringTableReference(index);
		tag.append(text);

		// Return a tag byte carrying the attribute (0x80) and content (0x40) flags
		switch (b)
		{
			case WBXML.LITERAL:
				return 0x3f;

			case WBXML.LITERAL_C:
				return 0x40;

			case WBXML.LITERAL_A:
				return 0x80;

			case WBXML.LITERAL_AC:
				return 0xc0;
		}

		throw new SAXParseException("Invalid LITERAL type, " + b, null);
	}

	private byte[] parseOpaque(WBXMLDocument doc) throws IOException, SAXException
	{
		doc.getToken(WBXML.OPAQUE);

		int length = doc.getMBUINT32();
		// Caps only the starting capacity at 255 bytes; the stream grows to hold the full length.
		int bufSize = length > 0xff ? 0xff : length;
		ByteArrayOutputStream buf = new ByteArrayOutputStream(bufSize);

		for (int i = 0; i < length; i++)
		{
			buf.write(doc.getUINT8());
		}

		return buf.toByteArray();
	}

	/**
	 * Reads a processing instruction's target and value pieces up to END; no handler event is sent
	 * for it.
	 */
	private void parsePI(WBXMLDocument doc) throws IOException, SAXException
	{
		StringBuffer textValue = new StringBuffer();

		doc.getToken(WBXML.PI);
		parseAttrStart(doc, textValue);

		while (!doc.isToken(WBXML.END))
		{
			parseAttrValue(doc, textValue);
		}

		doc.getToken(WBXML.END);
	}

	/**
	 * A public id of 0 means the id is given as text in the string table; the offset is kept
	 * because the table is read only later in the header.
	 */
	private int parsePublicId(WBXMLDocument doc) throws SAXException, IOException
	{
		int publicId = doc.getMBUINT32();

		if (publicId == 0)
		{
			int index = doc.getMBUINT32();
			wbxmlPublicIdIndex = index;
		}

		return publicId;
	}

	private int parseSTag(WBXMLDocument doc, StringBuffer tag) throws IOException, SAXException
	{
		if (doc.isLiteral())
		{
			return parseLiteralTag(doc, tag);
		}

		return parseTag(doc);
	}

	private String parseString(WBXMLDocument doc) throws IOException, SAXException
	{
		if (doc.isToken(WBXML.STR_I))
		{
			return parseInlineString(doc);
		}

		if (doc.isToken(WBXML.STR_T))
		{
			return parseStringTableRef(doc);
		}

		throw new SAXParseException("STR_I or STR_T expected, string starts badly", null);
	}

	/**
	 * Copies the header's string table into stringBuffer; a length of 0 leaves the field
	 * untouched.
	 */
	private void parseStringTable(WBXMLDocument doc) throws SAXException, IOException
	{
		int length = doc.getMBUINT32();

		if (length > 0)
		{
			int bufSize = length > 0xff ? 0xff : length;
			ByteArrayOutputStream buffer = new ByteArrayOutputStream(bufSize);

			for (int i = 0; i < length; i++)
			{
				int c = doc.getUINT8();
				// A negative value from getUINT8 is taken as the end of the stream.
				if (c < 0)
				{
					throw new IOException("End of stream reached when parsing stringtable");
				}
				buffer.write(c);
			}

			this.stringBuffer = buffer.toByteArray();
		}
	}

	private String parseStringTableRef(WBXMLDocument doc) throws IOException, SAXException
	{
		doc.getToken(WBXML.STR_T);
		int index = doc.getMBUINT32();

		return getStringTableReference(index);
	}

	private int parseTag(WBXMLDocument doc) throws IOException, SAXException
	{
		int tag = doc.getUINT8();
		return tag;
	}

	private int parseVersion(WBXMLDocument doc) throws SAXException, IOException
	{
		return doc.getUINT8();
	}

	/**
	 * Collects bytes until the whole terminator has been seen and decodes them in the document
	 * charset, leaving the terminator out. With the one-byte terminator, bytes 'h','i',0 give
	 * "hi".
	 */
	private String parseWBXMLCharsetNULL(WBXMLDocument doc) throws IOException
	{
		int i = 0;
		ByteArrayOutputStream sb = new ByteArrayOutputStream(0xff);
		byte[] terminator = wbxmlCharsetNULL;
		byte[] buf = new byte[terminator.length];

		do
		{
			int c = doc.getUINT8();

			if (c == terminator[i])
			{
				buf[i++] = (byte) c;
			}
			else if (c == terminator[0])
			{
				i = 0;
				buf[i++] = (byte) c;
			}
			else
			{
				i = 0;
				sb.write(c);
			}

		}
		while (i != terminator.length);

		return sb.toString(wbxmlCharset);
	}

	/**
	 * Each reader created later can pick this codespace by numeric id or, case-insensitively, by
	 * its id string; only the class is kept, and a new instance is made for each document.
	 */
	public static void registerCodeSpace(CodeSpace cs)
	{
		codeSpaces.put(cs.getPublicId(), cs.getClass());
		codeSpaces.put(cs.getPublicIdString().toLowerCase(), cs.getClass());
	}

	/**
	 * Chooses the codespace after the string table has been read, because a public id of 0 is
	 * resolved through that table. Id 0 looks up the table text lower-cased; ids above 1 look up
	 * the numeric registry. Id 1 or a missing registration raises a parse error.
	 */
	protected void checkPublicId() throws UnsupportedEncodingException, SAXException
	{
		Class<? extends CodeSpace> codeClass = null;
		if (wbxmlPublicId == 0)
		{
			String index2string = getStringTableReference(wbxmlPublicIdIndex);
			codeClass = codeSpaces.get(index2string.toLowerCase());
		}
		else if (wbxmlPublicId > UNKNOWN_PUBLICID)
		{
			codeClass = codeSpaces.get(wbxmlPublicId);
		}

		if (codeClass != null)
		{
			try
			{
				setCodeSpace(codeClass.newInstance());
			}
			catch (InstantiationException e)
			{
				throw new SAXParseException("Unable to create code space instance", null, e);
			}
			catch (IllegalAccessException e)
			{
				throw new SAXParseException("Unable to create code space instance", null, e);
			}
		}
		else
		{
			throw new SAXParseException("Unknown WBXML Codespace (0x" + Integer.toHexString(wbxmlPublicId) + ")", null);
		}
	}

	public String getCharset()
	{
		// Null before the first parse; afterwards the charset name of the last parsed document.
		return wbxmlCharset;
	}

	public ContentHandler getContentHandler()
	{
		return contentHandler;
	}

	public DTDHandler getDTDHandler()
	{
		return dtdHandler;
	}

	public EntityResolver getEntityResolver()
	{
		return entityResolver;
	}

	public ErrorHandler getErrorHandler()
	{
		return errorHandler;
	}

	/**
	 * Only the ignore-invalid-string-reference feature is known; any other URI is rejected.
	 */
	public boolean getFeature(String uri) throws SAXNotRecognizedException, SAXNotSupportedException
	{
		if (FEATURE_IGNORE_STR_T.equals(uri))
		{
			return mIgnoreInvalidStrTRef;
		}

		throw new SAXNotRecognizedException("Feature not recognized");
	}

	public Object getProperty(String name) throws SAXNotRecognizedException, SAXNotSupportedException
	{
		throw new SAXNotRecognizedException("Property not recognized");
	}

	public void parse(String uri) throws IOException, SAXException
	{
		// The stream is closed in finally whether or not parsing succeeds.
		InputStream in = new URL(uri).openStream();
		try
		{
			InputSource source = new InputSource(in);
			source.setSystemId(uri);
			parse(source);
		}
		finally
		{
			in.close();
		}
	}

	public void parse(InputSource input) throws IOException, SAXException
	{
		InputStream stream = input.getByteStream();
		if (stream == null)
		{
			// WBXML is binary, so an InputSource with only a character stream is refused.
			throw new IOException("Cannot read WBXML from a character source");
		}
		WBXMLDocument doc = new WBXMLDocument(stream);
		parse(doc);
	}

	/**
	 * Reads the header in its fixed order: version, public id, charset, string table; then selects
	 * the codespace and parses the body. A SAXParseException goes to the error handler's
	 * fatalError; with the default handler that rethrows, so endDocument is then not called.
	 */
	protected void parse(WBXMLDocument doc) throws IOException, SAXException
	{
		contentHandler.startDocument();

		try
		{
			this.wbxmlVersion = parseVersion(doc);
			if (this.wbxmlVersion > SUPPORTED_VERSION)
			{
				throw new SAXParseException("Unsupported WBXML version, 0x" + Integer.toHexString(wbxmlVersion), null);
			}

			this.wbxmlPublicId = parsePublicId(doc);

			// Version 0 headers have no charset field, so utf-8 is used without reading one.
			if (this.wbxmlVersion != 0)
			{
				int charsetId = parseCharset(doc);
				this.wbxmlCharset = IANAEnum.getCharset(charsetId);
				if (wbxmlCharset == null)
				{
					errorHandler.warning(new SAXParseException("Unknown IANA MIB enumeration, 0x"
							+ Integer.toHexString(charsetId) + ", defaulting charset to utf-8", null));
					wbxmlCharset = "utf-8";
				}
			}
			else
			{
				wbxmlCharset = "utf-8";
			}

			parseStringTable(doc);

			checkPublicId();
			parseBody(doc);
		}
		catch (SAXParseException ex)
		{
			errorHandler.fatalError(ex);
		}

		contentHandler.endDocument();
	}

	/**
	 * Reads any leading processing instructions, exactly one root element, then any trailing
	 * processing instructions.
	 */
	public void parseBody(WBXMLDocument doc) throws IOException, SAXException
	{
		while (doc.isToken(WBXML.PI))
		{
			parsePI(doc);
		}

		parseElement(doc);

		while (doc.isToken(WBXML.PI))
		{
			parsePI(doc);
		}
	}

	protected void setCodeSpace(CodeSpace newCodeSpace)
	{
		this.codeSpace = newCodeSpace;
	}

	/**
	 * A content handler that also implements OpaqueHandler receives opaque data too; otherwise the
	 * opaque handler set earlier is kept. A later setOpaqueHandler call replaces it.
	 */
	public void setContentHandler(ContentHandler handler)
	{
		contentHandler = handler;
		if (contentHandler instanceof OpaqueHandler)
		{
			opaqueHandler = (OpaqueHandler) handler;
		}
	}

	public void setDTDHandler(DTDHandler handler)
	{
		dtdHandler = handler;
	}

	public void setEntityResolver(EntityResolver resolver)
	{
		entityResolver = resolver;
	}

	public void setErrorHandler(ErrorHandler handler)
	{
		errorHandler = handler;
	}

	public void setFeature(String uri, boolean value) throws SAXNotRecognizedException, SAXNotSupportedException
	{
		if (FEATURE_IGNORE_STR_T.equals(uri))
		{
			mIgnoreInvalidStrTRef = value;
			return;
		}

		throw new SAXNotRecognizedException("Feature not recognized");
	}

	/**
	 * Since WBXMLReader is not a full wbxml reader but a SAX reader with
	 * WBXML extensions the OpaqueHandler may be null.
	 * 
	 * The OpaqueHandler can also be added by set it as content handler
	 * since a SAX implementation implementing the OpaqueHandler interface
	 * is allowed to add additional functionality.
	 *
	 * @param handler opaque handler, may be null
	 */
	public void setOpaqueHandler(OpaqueHandler handler)
	{
		opaqueHandler = handler;
	}

	public void setProperty(String uri, Object value)
			throws SAXNotRecognizedException, SAXNotSupportedException
	{
		// No properties are supported, so every value is refused.
		throw new SAXNotSupportedException("Property not supported");
	}

}
