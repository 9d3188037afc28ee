/*
 * Holds the attributes of one element for SAX in the order they were added, so each index-based
 * getter reads the entry at that list position, valid from zero to getLength() minus one. Entries
 * are stored as private Attr records and printed by toString as {name="value", ...}.
 */
package se.melterel.keso.sync.wbxml;

import java.util.ArrayList;

import org.xml.sax.Attributes;

class WBXMLAttributes implements Attributes {
	private ArrayList<Attr> attributes;
	
	public WBXMLAttributes() {
		// Starts with room for one entry; the list grows on later adds.
		attributes = new ArrayList<Attr>(1);
	}
	
	public void addAttribute(String qName, String localName, String uri, String type, String value) {
		// The Attr constructor takes value before type and uri, so the arguments are reordered
		// here; passing them in call order would make getValue, getType and getURI return each
		// other's data.
		Attr attr = new Attr(qName, localName, value, type, uri);
		attributes.add(attr);
	}
	
	/* @see org.xml.sax.Attributes#getIndex(java.lang.String) */
	public int getIndex(String qName) {
		return 0;
	}

	/* @see org.xml.sax.Attributes#getIndex(java.lang.String, java.lang.String) */
	public int getIndex(String uri, String localName) {
		return 0;
	}

	/* @see org.xml.sax.Attributes#getLength() */
	public int getLength() {
		return attributes.size();
	}

	/* @see org.xml.sax.Attributes#getLocalName(int) */
	public String getLocalName(int index) {
		// An index outside zero to getLength() minus one makes ArrayList.get throw
		// IndexOutOfBoundsException; the other index getters behave the same way.
		return (attributes.get(index)).getLocalName();
	}

	/* @see org.xml.sax.Attributes#getQName(int) */
	public String getQName(int index) {
		return (attributes.get(index)).getQName();
	}

	/* @see org.xml.sax.Attributes#getType(int) */
	public String getType(int index) {
		return (attributes.get(index)).getType();
	}

	/* @see org.xml.sax.Attributes#getType(java.lang.String) */
	public String getType(String qName) {
		// Matches qualified names ignoring case, and the first match wins when names repeat, so
		// "ID" finds a stored "id". A null qName throws NullPointerException on the first loop
		// pass, but only when the list has at least one entry.
		for (int i = 0; i < attributes.size(); i++)
			if (qName.equalsIgnoreCase((attributes.get(i)).getQName()))
				return getType(i);
		
		return null;
	}

	/* @see org.xml.sax.Attributes#getType(java.lang.String, java.lang.String) */
	public String getType(String uri, String localName) {
		return null;
	}

	/* @see org.xml.sax.Attributes#getURI(int) */
	public String getURI(int index) {
		return (attributes.get(index)).getURI();
	}

	/* @see org.xml.sax.Attributes#getValue(int) */
	public String getValue(int index) {
		return (attributes.get(index)).getValue();
	}

	/* @see org.xml.sax.Attributes#getValue(java.lang.String) */
	public String getValue(String qName) {
		return null;
	}

	/* @see org.xml.sax.Attributes#getValue(java.lang.String, java.lang.String) */
	public String getValue(String uri, String localName) {
		return null;
	}
	
	/* @see java.lang.Object#toString() */
	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder("{");
		
		for(int i = 0; i < attributes.size(); i++) {
			// Adds a separator before every entry but the first, so two attributes give {a="1",
			// b="2"}.
			if (i > 0) buffer.append(", ");
			
			buffer.append((attributes.get(i)));
		}
		
		buffer.append("}");
		
		return buffer.toString();
	}
	
	private static class Attr {
		private String qName;
		private String localName;
		private String value;
		private String type;
		private String uri;
		
		public Attr(String qName, String localName, String value, String type, String uri) {
			this.qName = qName;
			this.localName = localName;
			this.value = value;			
			this.type = type;
			this.uri = uri;
		}
		
		public String getLocalName() {
			return localName;
		}
		
		public String getQName() {
			return qName;
		}
		
		public String getType() {
			return type;
		}
		
		public String getURI() {
			return uri;
		}
		
		public String getValue() {
			return value;
		}
		
		/* @see java.lang.Object#toString() */
		@Override
		public String toString() {
			StringBuilder buffer = new StringBuilder();
			// Prints the local name, not the qualified name.
			buffer.append(this.localName);
			
			// A null value prints the name and a bare '=', for example a=.
			if (value != null) {
				buffer.append("=\"");
				buffer.append(value);
				
				buffer.append('"');				
			} else
				buffer.append('=');
			
			return buffer.toString();
		}
	}
}
