/*
 * Builds a contacts data source over the account of a given database URI and fills the data
 * information the sync framework reads for it. vCard 2.1 and 3.0 are both received and sent, and
 * both share one property list. The TYPE values for that list come from the encoder's type tables,
 * with PREF added.
 */
package zaldero.rpc.contacts;

import android.net.Uri;

import java.util.HashMap;
import java.util.TreeSet;

import sync.service.SyncConstants;
import sync.service.rpc.ICTType;
import sync.service.rpc.IContentInformation;
import sync.service.rpc.IDataInformation;
import sync.service.rpc.IDataSource;
import sync.service.rpc.IPropertyInformation;

import zaldero.rpc.VDataService;

/**
 * Declares vCard 2.1 and 3.0 contacts sync over the com.android.contacts provider and creates a
 * data source on the raw contacts of the app account.
 */
public class ContactsDataService extends VDataService {

	@Override
	protected IDataSource createDataSource(Uri dbUri, int alertCode, ICTType ctType) {
		// The data source gets the URI that getAccountUri returns for dbUri, not dbUri itself;
		// ctType is passed on unchanged.
		return new ContactsContractDataSource(this, getAccountUri(dbUri), ctType);
	}

	@Override
	protected void fillDataInformation(int itemSet, IDataInformation info) {
		info.minSdk = 5;
		info.authority = "com.android.contacts";
		info.uri = SyncConstants.URI_CONTACTS;
		info.alertTypes = null;
		info.name = 0;
		info.description = 0;

		// The same two ICTType objects fill receivable, transmittable and contentInformation, so
		// all three name the same pair.
		ICTType vcard21 = new ICTType("text/x-vcard", "2.1");
		ICTType vcard30 = new ICTType("text/vcard", "3.0");
		info.receivable = new ICTType[] { vcard21, vcard30 };
		info.transmittable = new ICTType[] { vcard21, vcard30 };

		// The change log is kept in the provider (DIRTY, DELETED, SYNC1 and SYNC2), and
		// known(String[]) is refused.
		info.repeatsModifications = false;
		info.requiresIdentifiers = false;
		info.supportsChangeLog = true;
		info.supportsHierarchicalSync = false;
		info.supportsLargeObjectTransfers = false;

		// What ContactsContractVCardEncoder writes and ContactsContractVCardDecoder reads
		IPropertyInformation[] properties = new IPropertyInformation[] {
				prop("BEGIN", "VCARD"),
				prop("END", "VCARD"),
				prop("VERSION", "2.1", "3.0"),
				prop("N"),
				prop("FN"),
				prop("TEL", -1, param("TYPE", types(ContactsContractVCardEncoder.VCARD21_PHONES))),
				prop("EMAIL", -1, param("TYPE", types(ContactsContractVCardEncoder.VCARD21_EMAILS))),
				prop("URL", -1, param("TYPE", types(ContactsContractVCardEncoder.VCARD21_URLS))),
				prop("ADR", -1, param("TYPE", types(ContactsContractVCardEncoder.VCARD21_ADRS))),
				prop("LABEL", -1, param("TYPE", types(ContactsContractVCardEncoder.VCARD21_ADRS))),
				prop("ORG"),
				prop("TITLE"),
				prop("ROLE"),
				prop("NOTE"),
				prop("NICKNAME"),
				prop("BDAY"),
				prop("PHOTO"),
				prop("IMPP", -1, param("TYPE", types(ContactsContractVCardEncoder.VCARD30_IMPP))),
				prop("CATEGORIES")
		};
		// Both content types share one properties array, so a change to it applies to 2.1 and 3.0
		// alike.
		info.contentInformation = new IContentInformation[] { content(vcard21, properties), content(vcard30, properties) };
	}

	/**
	 * Field-level modifications are declared unsupported for each content type built here.
	 */
	private static IContentInformation content(ICTType ctType, IPropertyInformation[] properties) {
		IContentInformation content = new IContentInformation();
		content.ctType = ctType;
		content.supportsFieldLevelModifications = false;
		content.properties = properties;
		return content;
	}

	/**
	 * The TYPE values of a type table, with PREF
	 */
	private static String[] types(HashMap<Integer, String[]> table) {
		// A TreeSet sorts the values and drops duplicates: tables holding HOME, WORK and WORK,
		// plus PREF, yield HOME, PREF, WORK.
		TreeSet<String> types = new TreeSet<String>();
		types.add("PREF");
		for (String[] values : table.values()) {
			// Null table entries are skipped, as the decoder's type matching also skips them.
			if (values != null) {
				for (String value : values) {
					types.add(value);
				}
			}
		}
		return types.toArray(new String[types.size()]);
	}
}
