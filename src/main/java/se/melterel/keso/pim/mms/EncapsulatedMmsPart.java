package se.melterel.keso.pim.mms;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

import se.melterel.keso.mime.MimeType;
import se.melterel.keso.util.DirectInputStream;

/**
 * Simple data-container for the parts in a MMS Message.
 */
public abstract class EncapsulatedMmsPart<DataType> {
	/** The contents MIME type. */
	private MimeType mMimeType = null;
	/** The MMS part data. */
	private DataType mData = null;

    /** MMS part Content Header Fields:s parameters. */
    private final TreeMap<String,ArrayList<String>> mParameters = new TreeMap<String,ArrayList<String>>( String.CASE_INSENSITIVE_ORDER );

    /**
	 * Constructor.
	 */
    public EncapsulatedMmsPart() {
        super();
    }

    /**
	 * Constructor.
	 */
	public EncapsulatedMmsPart( MimeType mime, DataType data ) {
	    this();
	    setMimeType( mime );
	    setData( data );
	}

    @Override
    public boolean equals(Object other) {
        // The subclass is not compared; the result rests on MIME type, parameters and equalsData.
        boolean is = other == this;
        if ( !is && (other instanceof EncapsulatedMmsPart) ) {
            final EncapsulatedMmsPart<?> e = (EncapsulatedMmsPart<?>) other;
            is = ((mMimeType == e.mMimeType) || ((mMimeType != null) && mMimeType.equals(e.mMimeType)));
            if ( is ) {
                is = mParameters.equals(e.mParameters);
                if ( is ) {
                    is = equalsData( e.mData );
                }
            }
        }
        return is;
    }

    /**
     * Compares DataType data with other data. This is needed since not all objects
     * implements {@link java.util.Comparable}.
     * @param other The other data (same type?)
     * @return true if it and the part contents is equal, else false.
     */
    protected abstract boolean equalsData( Object other );

    public DataType getData() {
        return mData;
    }

    public MimeType getMimeType() {
        return mMimeType;
    }

    /**
	 * Returns the names of the parameters.
	 */     
    public Collection<String> getParameterNames() {
        // This is the map's live key view, in case-insensitive sorted order, so later parameter
        // changes show through it.
        return mParameters.keySet();
    }

    /**
     * Returns the first value of a parameter collection.
     */
    public String getParameterValue( String name ) {
        if ( name != null ) {
            // Lookup ignores case, so "Content-ID" and "content-id" reach the same entry.
            final ArrayList<String> values = mParameters.get( name );
            if ( (values != null) && !values.isEmpty() ) {
                return values.get( 0 );
            }
        }
        return null;
    }

    /**
     * Returns all values of a parameter.
     */
    public ArrayList<String> getParameterValues( String name ) {
        // Returns the stored list itself, so edits by the caller change this part. Returns null
        // when the name is absent.
        return mParameters.get( name );
    }

    @Override
    public int hashCode() {
        // A part with no MIME type, no parameters and null data hashes to 0.
        int hp = 0;
        for ( Map.Entry<String,ArrayList<String>> field : mParameters.entrySet() ) {
            hp += field.getKey().length() ^ field.getValue().hashCode();
        }
        final int h1 = (((getMimeType() == null) ? 0 : getMimeType().hashCode()) * 13) + hp;
        return (h1 * 17) + hashData();
    }

    /**
     * Implements hashCode skipping some of the non-implemented stuff in the superclass.
     * @return calculated hash
     */
    protected abstract int hashData();

    /**
	 * Removes a given header fields parameter leaving it free from parameters.
	 */
    public void removeParameter( String name ) {
        // A null list removes the entry.
        setParameterValues( name, null );
    }
    
    public void setData( DataType data ) {
        mData = data;
    }

    public void setMimeType( MimeType mime ) {
        mMimeType = mime;
    }

    /**
     * Adds a value to a given parameter, creating the parameter if it is not set.
	 */
    public void setParameterValue( String name, String value ) {
        // A null name or value is ignored. Values are appended, so duplicates are kept.
        if ( (name != null) && (value != null) ) { 
            ArrayList<String> values = mParameters.get( name );
            if ( values == null ) {
                values = new ArrayList<String>( 1 );
                mParameters.put( name, values );
            }
            values.add( value );
        }
    }
    
    /**
     * Sets a paramter. Without value same as remove. Warning: UNSAFE (may create slack)
     * @param name entry
     * @param values set as paramter values
     */
    public void setParameterValues( String name, ArrayList<String> values) {
        if ( name != null ) {
            if ( values == null ) {
                mParameters.remove( name );
            } else {
                // The list is stored as given, not copied. An empty list stays as an entry with no
                // values, and the encoder skips it.
                mParameters.put( name, values );
            }
        }
    }

    /**
     * Formats the part into a string for producing representations of the MMS part.
     * @return Formatted text with part contents.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder( "{" );
        sb.append( "Content-Type: " );
        sb.append( getMimeType() );
        for ( Map.Entry<String,ArrayList<String>> field : mParameters.entrySet() ) {
            final ArrayList<String> values = field.getValue();
            final String key = field.getKey();
            for ( String value : values ) {
                sb.append( "\n " );
                sb.append( key );
                sb.append( ": " );
                // setParameterValue never stores null, but a list passed to setParameterValues may
                // contain it.
                if ( value == null ) {
                    value = "";
                }
                sb.append( value );
            }
        }
        sb.append( '\n' );
        toString( sb );
        sb.append( "}\n" );
        return sb.toString();
    }

    /**
     * String-builder for some of the not implemented stuff in the superclass.
     * @param sb StringBuilder to stringify to.
     */
    protected abstract void toString( StringBuilder sb );
    
    /**
	 * Special MMS part that is binary encoded data.
	 */
	public static class BinaryMmsPart extends EncapsulatedMmsPart<byte[]> {
        /**
	     * Constructor.
	     */
        public BinaryMmsPart() {
            super();
        }

        /**
	     * Constructor.
	     */
        public BinaryMmsPart( byte[] value ) {
            super();
            setData( value );
        }

        @Override
        protected boolean equalsData(Object other) {
            final byte[] data = getData();
            // The same reference, including both null, counts as equal.
            boolean is = other == data;
            if ( !is && (other instanceof byte[]) ) {
                is = Arrays.equals( data, (byte[]) other );
            }
            return is;
        }

        /**
	     * Returns an input stream to the contained data in MMS part.
	     *
	     * @return input stream to the data
	     * @throws IOException if the contained data is not set or on other IO problems.
	     */
	    public InputStream getAsStream() throws IOException {
	        final byte[] data = getData();
	        if ( data == null ) {
	            // Null data gives an IOException, never a stream over nothing.
	            throw new IOException();
	        }
	        return new DirectInputStream( data );
	    }

	    @Override
	    protected int hashData() {
	        return Arrays.hashCode( getData() );
	    }

        /**
         * Appends the size of the binary data.
         * @param sb StringBuilder to stringify to.
         */
        @Override
        public void toString( StringBuilder sb ) {
            final byte[] data = getData();
            // Null data is reported as size 0, the same as an empty array.
            final int b = (data == null) ? 0 : data.length;
            sb.append( " binary size=\'" );
            sb.append( b );
            sb.append( '\'' );
        }
    }

    /**
     * MMS part that consists of embedded multipart data.
     */
    public static class MultipartMmsPart extends EncapsulatedMmsPart<ArrayList<EncapsulatedMmsPart<?>>> {
        /**
         * Constructor.
         */
        public MultipartMmsPart() {
            super();
        }

        /**
         * Constructor.
         */
        public MultipartMmsPart( ArrayList<EncapsulatedMmsPart<?>> parts ) {
            super();
            setData( parts );
        }

        @Override
        protected boolean equalsData(Object other) {
            final ArrayList<?> data = getData();
            boolean is = other == data;
            // With null data, the part is equal only when the other data is also null, which the
            // check above covers.
            if ( !is && (data != null) ) {
                is = data.equals( other );
            }
            return is;
        }

        @Override
        protected int hashData() {
            final ArrayList<?> data = getData();
            return (data == null) ? 0 : data.hashCode();
        }        

        @Override
        @SuppressWarnings("unchecked")
        public void toString(StringBuilder sb) {
            final ArrayList<EncapsulatedMmsPart<?>> data = getData();
            sb.append( " multipart parts=" );
            // A null list and an empty list print the same, as 0.
            if ( (data == null) || data.isEmpty() ) {
                sb.append( 0 );
            } else {
                sb.append( data.size() );
                sb.append( '\n' );
                for ( EncapsulatedMmsPart<?> part : data ) {
                    // Nested parts print recursively through their own toString.
                    sb.append( part.toString() );
                }
            }
        }
    }
}
