/*
 * Connects SMSDataSource to the vMessage classes: marshall wraps a cursor in a VMessageProducer
 * that uses the stored local address, and unmarshall builds a VMessageConsumer whose URI decides
 * between insert and update.
 */
package zaldero.rpc.sms;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;

import se.melterel.keso.pim.zaldero.VConsumer;
import se.melterel.keso.pim.zaldero.VProducer;

import sync.service.rpc.IItem;

import zaldero.rpc.RowCreator;

class XVMessageFormatter implements SMSDataSource.Format {
	private final ContentResolver mContentResolver;
	private final String mLocalAddress;

	public XVMessageFormatter(ContentResolver contentResolver, String localAddress) {
		mContentResolver = contentResolver;
		mLocalAddress = localAddress;
	}

	@Override
	public VProducer marshall(Cursor cursor, boolean single) {
		return new VMessageProducer(cursor, mLocalAddress, single);
	}

	@Override
	public VConsumer<String> unmarshall(RowCreator creator, IItem item) {
		Uri uri = Telephony.Sms.CONTENT_URI;
		// When the item has an id, the consumer targets that row and updates it; without an id it
		// inserts a new message.
		if (item.id != null) {
			uri = uri.buildUpon().appendPath(item.id).build();
		}
		return new VMessageConsumer(uri, mContentResolver, creator);
	}
}
