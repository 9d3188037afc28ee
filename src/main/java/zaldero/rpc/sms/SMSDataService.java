/*
 * Describes the SMS store to the sync service. createDataSource gives each request an
 * SMSDataSource bound to this service as its Context and to the requested content type, and
 * fillDataInformation reports what the store can and cannot do.
 */
package zaldero.rpc.sms;

import android.net.Uri;

import sync.service.SyncConstants;
import sync.service.rpc.ICTType;
import sync.service.rpc.IContentInformation;
import sync.service.rpc.IDataInformation;
import sync.service.rpc.IDataSource;
import sync.service.rpc.IPropertyInformation;

import zaldero.rpc.VDataService;

public class SMSDataService extends VDataService {

	@Override
	protected IDataSource createDataSource(Uri uri, int type, ICTType ictType) {
		return new SMSDataSource(this, ictType);
	}

	@Override
	protected void fillDataInformation(int type, IDataInformation info) {
		info.uri = SyncConstants.URI_SMS;
		info.name = 0;
		info.description = 0;
		info.supportsChangeLog = false;
		info.supportsHierarchicalSync = false;
		info.supportsLargeObjectTransfers = false;
		info.requiresIdentifiers = false;
		ICTType ct = new ICTType();
		ct.ctType = "text/x-vMessage";
		ct.ctVersion = "1.1";
		// One vMessage 1.1 content type is advertised for both receiving and sending, and the same
		// array is stored in both fields.
		info.receivable = info.transmittable = new ICTType[]{ ct };
		IContentInformation contentInfo = new IContentInformation();
		contentInfo.ctType = ct;
		contentInfo.supportsFieldLevelModifications = false;
		// Each entry names a property and then lists values for it; entries with no values, such
		// as N and TEL, carry free text.
		contentInfo.properties = new IPropertyInformation[]{
				prop("BEGIN", "VMSG", "VCARD", "VENV", "VBODY"),
				prop("VERSION", "1.1", "2.1"),
				prop("END", "VMSG", "VCARD", "VENV", "VBODY"),
				prop("X-IRMC-BOX", "INBOX", "OUTBOX", "SENT", "DRAFT", "FAILED"),
				prop("X-IRMC-STATUS", "UNSENT", "SENT", "UNREAD", "READ"),
				prop("X-DELIVERY", "COMPLETE", "FAILED", "PENDING", "NONE"),
				prop("X-SERVICE-CENTER"),
				prop("N"),
				prop("TEL"),
		};
		info.contentInformation = new IContentInformation[]{ contentInfo };
	}
}
