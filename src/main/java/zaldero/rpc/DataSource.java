/*
 * Base class for the remote data sources that a sync service calls through IDataSource. Each
 * remote call logs and then delegates to an abstract hook. clear and delete go straight to the
 * subclass, while first and next page through items. get, insert and update convert between IItem
 * bytes and records, pairing a VEncoder with the subclass producer or a VParser with its consumer.
 * Both directions take the character set from the item's MIME type and default to UTF-8. Anchors
 * are plain counters that are incremented on each call.
 */
package zaldero.rpc;

import android.content.ContentResolver;
import android.content.Context;
import android.os.RemoteException;
import android.provider.BaseColumns;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;

import se.melterel.keso.mime.MimeType;
import se.melterel.keso.pim.zaldero.VConsumer;
import se.melterel.keso.pim.zaldero.VEncoder;
import se.melterel.keso.pim.zaldero.VException;
import se.melterel.keso.pim.zaldero.VParser;
import se.melterel.keso.pim.zaldero.VProducer;
import se.melterel.keso.util.DirectInputStream;

import sync.service.log.Log;
import sync.service.rpc.ICTType;
import sync.service.rpc.IDataSource;
import sync.service.rpc.IItem;

public abstract class DataSource extends IDataSource.Stub {
	
	protected static final String[] ID_PROJECTION = new String[] { BaseColumns._ID };

    protected Context mContext;
    protected ICTType mCTType;
    /**
     * Anonymous subclasses have an empty simple name, so the full class name is used as the log
     * tag instead.
     */
    protected final String TAG = this.getClass().getSimpleName().equals("") ? this.getClass().getName() : this.getClass().getSimpleName();

    abstract protected boolean clearItems();
    abstract protected boolean deleteItem(String anchor);
    abstract protected IItem firstItem(ICTType ctType, int available, boolean delta);
    abstract protected IItem nextItem(ICTType ctType, int available);
    abstract protected VConsumer<String> getConsumer(IItem item);
    abstract protected VProducer getProducer(IItem item);
    
    @Override
    public boolean clear() throws RemoteException {
    	Log.debug(TAG, DbgTool.D("Attempting to remove all items"));
    	return clearItems();
    }
    
    public DataSource(Context context, ICTType ctType) {
    	// Both are required: getContentResolver reads the context, and get reads the content type
    	// from ctType.
    	if(context == null || ctType == null)
    		throw new NullPointerException();
    	mContext = context;
    	mCTType = ctType;
    }
    
    @Override
    public boolean delete(String id) throws RemoteException {
    	Log.debug(TAG, DbgTool.D("Attempting to delete item, id="+id));
    	return deleteItem(id);
    }

    @Override
    public void known(String[] items) throws RemoteException { }

    @Override
    public IItem get(String id) throws RemoteException {
    	Log.debug(TAG, DbgTool.D("Attempting to fetch item, id="+id));

    	IItem item = new IItem();
    	item.id = id;
    	// The content type comes from the type this source was built with, so its charset
    	// parameter controls the encoding below.
    	item.contentType = mCTType.ctType;
    	
    	VProducer producer = getProducer(item);
		if(producer != null) {
	    	VEncoder encoder = new VEncoder();
	    	encoder.setProducer(producer);

			String charset = null;
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {
				charset = getCharacterSet(item);
				encoder.encode(baos, charset);
				item.data = baos.toByteArray();
				item.size = baos.size();
				item.first = true;
				item.moreData = false;
			} catch(IOException e) {
				Log.warn(TAG, "Error encoding IItem, " + item, e);
				// The cause is only logged; the RemoteException passed back carries no message.
				throw new RemoteException();
			}
		} else {
			// A null producer means the subclass has no record for this id, so null is returned
			// instead of an error.
			item = null;
		}
    	
        return item;
    }

	@Override
	public String insert(IItem item) throws RemoteException {
		Log.debug(TAG, DbgTool.D("Insert item, item="+toString(item)));
        // The consumer's result is the id of the stored record, and it is returned to the caller
        // as the new item id.
        String ret = consume(item);
        Log.debug(TAG, DbgTool.D("New item id="+ret));
        return ret;
	}

	@Override
	public IItem first(ICTType ctType, int available, boolean delta) throws RemoteException {
		Log.debug(TAG, DbgTool.D("Fetching first item; available="+available+"; delta="+delta));
		IItem item = firstItem(ctType, available, delta);
		if(item != null)
			Log.debug(TAG, DbgTool.D("Retrieved first item from data source, item="+toString(item)+"; available="+available));
		else
			Log.debug(TAG, DbgTool.D("No items available"));
		return item;
	}

	@Override
	public IItem next(ICTType ctType, int available) throws RemoteException {
		Log.debug(TAG, DbgTool.D("Fetching next item; available="+available));
		IItem item = nextItem(ctType, available);
		if(item != null)
			Log.debug(TAG, DbgTool.D("Retrieved item from data source, item="+toString(item)+"; available="+available));
		else
			Log.debug(TAG, DbgTool.D("No items available"));
		return item;
	}
	
	@Override
	public boolean update(IItem item) throws RemoteException {
		Log.debug(TAG, DbgTool.D("Updating item, item="+toString(item)));
        // Succeeds only when the consumer reports the same id as the item. A null id
        // short-circuits to false without parsing anything.
        boolean ret = item.id != null && item.id.equals(consume(item));
        Log.debug(TAG, DbgTool.D("Update result, updated="+ret));
        return ret;
	}
	
	@Override
	public String anchor(String anchor) throws RemoteException {
		// Anchors are decimal counters: "41" becomes "42", while null or non-numeric text leaves
		// the base of 1, so the next anchor is "1". "2147483647" wraps to -2147483648.
		int i = 1;
		try {
			i += Integer.parseInt(anchor);
		} catch(NumberFormatException e) { }
		Log.info(TAG, DbgTool.D("Previous anchor: " + anchor + ", next anchor: " + i));
		return String.valueOf(i);
	}
	
	protected String toString(IItem item) {
		StringBuilder sb = new StringBuilder();
		sb.append("{IItem: id=");
		sb.append(item.id);
		sb.append(", ctType=");
		sb.append(item.contentType);
		sb.append(", delete=");
		sb.append(item.delete);
		sb.append(", first=");
		sb.append(item.first);
		sb.append(", moreData=");
		sb.append(item.moreData);
		sb.append(", size=");
		sb.append(item.size);
		sb.append(", item.data=");
		String charset = null;
		if(item.data != null && item.data.length != 0) {
			String s;
			try {
				charset = getCharacterSet(item);
				s = new String(item.data, charset);
				// Data is cut to its first 200 characters and marked with "...." to keep log lines
				// short.
				if(s.length() < 200)
					sb.append(s);
				else {
					sb.append(s.substring(0, 200));
					sb.append("....");
				}
			} catch(UnsupportedEncodingException e) {
				// If the named charset is unknown, the bytes are decoded with the platform default
				// and the bad name is appended.
				sb.append(new String(item.data));
				sb.append(" (bad charset = ");
				sb.append(charset);
				sb.append(')');
			}
		} else {
			sb.append("null");
		}
		return sb.toString();
	}

	/**
	 * Parses the item's bytes with a VParser that feeds the subclass consumer, and returns
	 * whatever id the consumer reports. Parse and I/O failures are logged and turned into a
	 * RemoteException without a message.
	 */
	protected String consume(IItem item) throws RemoteException {
		VConsumer<String> consumer;
		VParser parser = new VParser();
		String id;
		try {
			consumer = getConsumer(item);
			parser.setConsumer(consumer);
			parser.parse(new DirectInputStream(item.data), getCharacterSet(item));
			id = consumer.results();
        } catch(VException e) {
        	Log.warn(TAG, "Error parsing IItem, " + toString(item), e);
        	throw new RemoteException();
        } catch(IOException e) {
        	Log.warn(TAG, "Error parsing IItem, " + toString(item), e);
        	throw new RemoteException();
        }
		return id;
	}
	
	/**
	 * Reads the charset parameter of the item's MIME type, so "text/x-vcard; charset=ISO-8859-1"
	 * yields ISO-8859-1. A missing parameter, a null type or an unparsable type all give UTF-8.
	 */
	protected String getCharacterSet(IItem item) {
		String charset = "UTF-8";
		if(item.contentType != null) {
			try {
				MimeType mimeType = new MimeType(item.contentType);
				String s = mimeType.getParameterValue("charset");
				if(s != null)
					charset = s;
			} catch(ParseException e) {
				Log.warn(TAG, DbgTool.D("Invalid MIME-type received, "+item.contentType), e);
			}
		}
		Log.debug(TAG, DbgTool.D("DataSourceImpl#getCharacterSet(...): Retrieving character set from IItem, charset="+charset));
		return charset;
	}
	
	protected ContentResolver getContentResolver() {
		return getContext().getContentResolver();
	}
	
	protected Context getContext() {
		return mContext;
	}

}
