/*
 * Contacts data service that creates SemcContactsDataSource instances and reports extra
 * capabilities on top of the superclass data information.
 */
package zaldero.rpc.contacts;

import android.net.Uri;

import sync.service.rpc.ICTType;
import sync.service.rpc.IDataInformation;
import sync.service.rpc.IDataSource;

public class SemcContactsDataService extends ContactsDataService {

    /**
     * The manager URI and data store id are ignored. This service is passed as the Context, along
     * with the type.
     */
    @Override
    protected IDataSource createDataSource(Uri mgrUri, int dssId, ICTType type) {
        return new SemcContactsDataSource(this, type);
    }

    @Override
    protected void fillDataInformation(int dssId, IDataInformation dsInfo) {
        // The superclass fills its values first, so the three flags below override whatever it
        // set.
        super.fillDataInformation(dssId, dsInfo);
        dsInfo.repeatsModifications = true;
        dsInfo.requiresIdentifiers = true;
        dsInfo.supportsChangeLog = true;
    }

}
