/*
 * Turns a folder row into a sync item of type "application/vnd.omads-folder+xml". encode() copies
 * the row's values into one reused Folder, writes it as XML into one reused stream, and reads the
 * parent and item ids from the values. A row marked deleted becomes a delete item instead. Because
 * the Folder and the stream are shared fields, an instance can encode only one entity at a time.
 */
package zaldero.rpc.contacts;

import android.content.ContentValues;
import android.os.RemoteException;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

import se.melterel.keso.pim.folder.Folder;
import se.melterel.keso.pim.folder.FolderEncoder;
import se.melterel.keso.util.DirectOutputStream;

import sync.service.rpc.IItem;

public class ContactsFolderEncoder extends ContactsContractDataSource.ContactsContractEncoder {

    private static final String TAG = ContactsFolderEncoder.class.getSimpleName();

    private final Folder mFolder;
    private final FolderEncoder mEncoder;
    private final DirectOutputStream mOutputStream;

    public ContactsFolderEncoder() throws XmlPullParserException {
        mFolder = new Folder();
        mEncoder = new FolderEncoder();
        // 512 bytes is only the starting capacity; serialize() resets the stream so each entity
        // reuses it.
        mOutputStream = new DirectOutputStream(512);
    }

    @Override
    public IItem encode(ContactsContractDataSource.REntity entity) throws RemoteException {
        if (entity == null) return null;
        IItem item = new IItem();

        // serialize() runs before the deleted check, so a deleted row is serialized too and its
        // data stays on the delete item.
        item.contentType = mimeType();
        item.first = true;
        item.data = serialize(entity);
        item.parentId = getParentId(entity);

        // A removed folder comes as the delete marker of HashedContactItemIterator, named by "_id".
        if (entity.getEntityValues() != null && Integer.valueOf(1).equals(entity.getEntityValues().getAsInteger("deleted"))) {
            item.delete = true;
            item.id = entity.getEntityValues().getAsString("_id");
            return item;
        }

        // An entity with no values gives null data, so it produces no item.
        if (item.data == null || item.data.length == 0)
            return null;

        item.size = item.data.length;
        // The item id comes from the "id" value, whereas a deleted row is named by "_id".
        item.id = getId(entity);

        return item;
    }

    /**
     * Reads the "parent_id" value; for a null or empty entity it logs and returns null.
     */
    private String getParentId(ContactsContractDataSource.REntity entity) {
        if (entity != null && entity.getEntityValues() != null && entity.getEntityValues().size() >= 1) {
            return entity.getEntityValues().getAsString("parent_id");
        }

        Log.d(TAG, "entity to get parent id from is null or empty");
        return null;

    }

    /**
     * Returns null for a null or empty entity. XML or stream errors become RemoteException.
     */
    public byte[] serialize(ContactsContractDataSource.REntity entity) throws RemoteException {
        if (entity == null || entity.getEntityValues() == null || entity.getEntityValues().size() < 1) {
            Log.d(TAG, "entity to serialize is null or empty");
            return null;
        }

        copyValues(mFolder, entity.getEntityValues());

        mOutputStream.reset();
        try {
            mEncoder.encode(mFolder, mOutputStream);
            return mOutputStream.toByteArray();
        } catch (XmlPullParserException e) {
            Log.w(TAG, "Error encoding entity", e);
            throw new RemoteException();
        } catch (IOException e) {
            Log.w(TAG, "Error encoding entity", e);
            throw new RemoteException();
        }
    }

    private String getId(ContactsContractDataSource.REntity entity) {
        return (entity != null && entity.getEntityValues() != null) ? entity.getEntityValues().getAsString("id")
                : null;
    }

    /**
     * Clears the folder so nothing from the previous entity remains. Both "name" and
     * "account_name" set the name, so if both are present the one iterated last wins. Every other
     * non-null value becomes an extension holding its string form, and null values are dropped.
     */
    protected void copyValues(Folder folder, ContentValues values) {

        folder.clear();
        List<Folder.Extension> extensions = new ArrayList<Folder.Extension>(8);

        for (Map.Entry<String, Object> entry : values.valueSet()) {

            Object any = entry.getValue();

            if (any == null)
                continue;

            String key = entry.getKey();

            if ("name".equals(key)) {
                folder.setName(String.valueOf(any));
            } else if ("account_name".equals(key)) {
                folder.setName(String.valueOf(any));
            } else {
                extensions.add(new Folder.Extension(key, String.valueOf(any)));
            }

        }

        if (!extensions.isEmpty()) {
            Folder.Extension[] array = new Folder.Extension[extensions.size()];
            folder.setExtensions(extensions.toArray(array));
        }

    }

    protected String mimeType() {
        return "application/vnd.omads-folder+xml";
    }

}
