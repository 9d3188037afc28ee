/*
 * Folder decoder that only builds its parser base; decode() always throws
 * UnsupportedOperationException, so folder items are never turned into provider operations.
 */
package zaldero.rpc.contacts;

import android.content.ContentProviderOperation;
import android.os.RemoteException;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

import sync.service.rpc.IItem;

public class ContactsFolderDecoder extends ContactsContractDataSource.ContactsContractDecoder {

    public ContactsFolderDecoder() throws XmlPullParserException {
        super();
    }

    @Override
    public ArrayList<ContentProviderOperation> decode(IItem item, boolean recursive)
            throws RemoteException {
        throw new UnsupportedOperationException();
    }

}
