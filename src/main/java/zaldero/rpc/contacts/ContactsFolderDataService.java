/*
 * When the config_syncAllAccounts resource flag is true, builds a folder-aware contacts source and
 * advertises hierarchical sync with vCard 2.1 and folder content types; otherwise it behaves as
 * its parent.
 */
package zaldero.rpc.contacts;

import android.net.Uri;
import android.util.Log;

import java.security.NoSuchAlgorithmException;

import si.meldalio.rokovnik.R;

import sync.service.rpc.ICTType;
import sync.service.rpc.IContentInformation;
import sync.service.rpc.IDataInformation;
import sync.service.rpc.IDataSource;
import sync.service.rpc.IParameterInformation;
import sync.service.rpc.IPropertyInformation;

public class ContactsFolderDataService extends ContactsDataService {
	/**
	 * If the folder source fails because MD5 is unavailable, the error is logged and the parent's
	 * data source is used.
	 */
	protected IDataSource createDataSource(Uri repository, int size, ICTType ctType) {
		if (getResources().getBoolean(R.bool.config_syncAllAccounts)) {
			try {
				return new ContactsFolderDataSource(this, getAccountUri(repository), ctType);
			} catch (NoSuchAlgorithmException e) {
				Log.e(TAG, "System does not support MD5 hashes.");
			}
		}

		return super.createDataSource(repository, size, ctType);
	}
	
	@Override
	protected void fillDataInformation (
			final int dataStoreId,
			final IDataInformation dataInformation) {
		super.fillDataInformation(dataStoreId, dataInformation);
		
		if (getResources().getBoolean(R.bool.config_syncAllAccounts)) {
			dataInformation.supportsHierarchicalSync = true;
			
			final ICTType[] tocts = new ICTType[] { new ICTType("text/x-vcard", "2.1"), new ICTType("application/vnd.omads-folder+xml", "1.0") };
			dataInformation.receivable = dataInformation.transmittable = tocts;
		
			// The parent's first content entry is kept ahead of the new folder entry.
			IContentInformation vcard = dataInformation.contentInformation[0]; 
			
			IContentInformation folder = new IContentInformation();
			folder.ctType = tocts[1];
			folder.supportsFieldLevelModifications = false;
			
			// Parameters of the "Ext" folder property.
			IParameterInformation[] exParams = new IParameterInformation[] { 
					param("XNam"),
					param("XVal")
			};
			
			folder.properties = new IPropertyInformation[] {
					prop("name"),
					prop("created"),
					prop("modified"),
					prop("Ext", -1, exParams)
			};
			
			dataInformation.contentInformation = new IContentInformation[] { vcard, folder };
		}
	}
}
