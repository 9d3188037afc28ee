/*
 * Builds the vMessage node list for the current row of an SMS cursor. The list holds the headers,
 * the originator vCard, a VENV with the recipient vCard, and a VBODY whose value BodyEncoder
 * writes after the row's date. The type column decides the direction, and the local address fills
 * the other side. In single mode nodes moves the cursor to its first row and closes it before
 * returning; otherwise the cursor is left in place and open.
 */
package zaldero.rpc.sms;

import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import se.melterel.keso.pim.zaldero.V21Producer;
import se.melterel.keso.pim.zaldero.VNode;
import se.melterel.keso.pim.zaldero.VValue;

public class VMessageProducer extends V21Producer<Void> {
	private Cursor mCursor;
	private String mLocalAddress;
	private boolean mSingle;

	private final int mAddress_idx;
	private final int mBody_idx;
	private final int mDate_idx;
	private final int mRead_idx;
	private final int mType_idx;
	private final int mStatus_idx;
	private final int mServiceCenter_idx;

	public VMessageProducer(Cursor cursor, String localAddress, boolean single) {
		if (cursor == null) {
			throw new NullPointerException();
		}
		mCursor = cursor;
		mSingle = single;
		mLocalAddress = localAddress;
		// Column indexes are looked up once. The first five columns must exist or the constructor
		// throws; status and service_center may be missing (-1) and are then skipped.
		mAddress_idx = cursor.getColumnIndexOrThrow("address");
		mBody_idx = cursor.getColumnIndexOrThrow("body");
		mDate_idx = cursor.getColumnIndexOrThrow("date");
		mRead_idx = cursor.getColumnIndexOrThrow("read");
		mType_idx = cursor.getColumnIndexOrThrow("type");
		mStatus_idx = cursor.getColumnIndex("status");
		mServiceCenter_idx = cursor.getColumnIndex("service_center");
	}
	
	@Override
	protected Collection<VNode> marshall(Void source) {
		return null;
	}
	
	@Override
	public Iterator<VNode> nodes() {
		try {
			// A single producer is handed its one-row cursor unread (SMSDataSource.getProducer).
			if (mSingle) {
				mCursor.moveToFirst();
			}
			ArrayList<VNode> list = new ArrayList<VNode>(10);
            final String from, to;
            // A missing type counts as inbox
            int type = mCursor.isNull(mType_idx) ? 1 : mCursor.getInt(mType_idx);
            // Outgoing types (2, 4, 6) make the local address the sender and the row's address the
            // recipient; type 1, for example, makes the stored address the sender.
            if (isOutgoing(type)) {
                from = mLocalAddress;
                to = mCursor.getString(mAddress_idx);
            } else {
                from = mCursor.getString(mAddress_idx);
                to = mLocalAddress;
            }
			list.add(VMessage.BEGIN_VMSG);
			list.add(VMessage.VERSION_11);
			headers(list);
			vcard(list, from);
			list.add(VMessage.BEGIN_VENV);
			vcard(list, to);
			body(list);
			list.add(VMessage.END_VENV);
			list.add(VMessage.END_VMSG);
			return list.iterator();
		} finally {
			if (mSingle) {
				mCursor.close();
			}
		}
	}

	protected void body(ArrayList<VNode> list) {
		list.add(VMessage.BEGIN_VBODY);
		VValue body = new VValue();
		// The encoder writes the row's date ahead of the text, and VMessageConsumer later splits
		// that Date line back off the body.
		body.setEncoder(new BodyEncoder(mCursor.getLong(mDate_idx)));
		body.setValue(mCursor.getString(mBody_idx));
		list.add(new VNode(DATE_HEADER, body));
		list.add(VMessage.END_VBODY);
	}

	protected void headers(ArrayList<VNode> list) {
		int read = mCursor.getInt(mRead_idx);
		VNode xIRMCStatus = null;
		// Types 4 and 6 both export as outbox with UNSENT, a draft gets no status line, and any
		// type not listed writes neither a box nor a status.
		switch (mCursor.getInt(mType_idx)) {
		case 1:
			list.add(VMessage.X_IRMC_BOX_INBOX);
			xIRMCStatus = read == 0 ? VMessage.X_STATUS_UNREAD : VMessage.X_STATUS_READ;
			break;
		case 2:
			list.add(VMessage.X_IRMC_BOX_SENTBOX);
			xIRMCStatus = VMessage.X_STATUS_SENT;
			break;
		case 3:
			list.add(VMessage.X_IRMC_BOX_DRAFT);
			break;
		case 4:
		case 6:
			list.add(VMessage.X_IRMC_BOX_OUTBOX);
			xIRMCStatus = VMessage.X_STATUS_UNSENT;
			break;
		case 5:
			list.add(VMessage.X_IRMC_BOX_FAILED);
			xIRMCStatus = VMessage.X_STATUS_FAILED;
			break;
		}
		if (xIRMCStatus != null) {
			list.add(xIRMCStatus);
		}
		// Delivery codes 0, 32 and 64 map to COMPLETE, PENDING and FAILED; any other value, such
		// as -1, exports as NONE.
		if (mStatus_idx != -1 && !mCursor.isNull(mStatus_idx)) {
			int status = mCursor.getInt(mStatus_idx);
			switch (status) {
			case 0:
				list.add(VMessage.X_DELIVERY_COMPLETE);
				break;
			case 32:
				list.add(VMessage.X_DELIVERY_PENDING);
				break;
			case 64:
				list.add(VMessage.X_DELIVERY_FAILED);
				break;
			default:
				list.add(VMessage.X_DELIVERY_NONE);
				break;
			}
		}
		if (mServiceCenter_idx != -1 && !mCursor.isNull(mServiceCenter_idx)) {
			String smsc = mCursor.getString(mServiceCenter_idx);
	        if (!TextUtils.isEmpty(smsc)) {
	        	list.add(text(new VNode("X-SERVICE-CENTER"), smsc));
	        }
		}
	}

    protected void vcard(ArrayList<VNode> list, String address) {
    	// A null or empty address drops the whole vCard, so when no local address is set the
    	// message carries only one vCard.
    	if (!TextUtils.isEmpty(address)) {
	        list.add(VMessage.BEGIN_VCARD);
	        list.add(VMessage.VERSION_21);
	        list.add(VMessage.N_EMPTY);
	        list.add(text(new VNode("TEL"), address));
	        list.add(VMessage.END_VCARD);
    	}
    }

    private boolean isOutgoing(int type) {
        return type == 4
                || type == 2
                || type == 6;
    }

	private static final String DATE_HEADER = "Date";
}
