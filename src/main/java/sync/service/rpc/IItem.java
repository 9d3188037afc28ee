package sync.service.rpc;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One data object, or one chunk of it, exchanged with an {@link IDataSource}.
 */
public class IItem implements Parcelable {
    /** The item's id in the data source. */
    public String id;
    /** Optional. The id of the folder that holds the item. */
    public String parentId;
    /** The MIME type of data. */
    public String contentType;
    /** The encoded object, or this chunk of it. */
    public byte[] data;
    /** The size of the whole object in bytes. */
    public int size;
    /** Whether data is the first chunk of the object. */
    public boolean first;
    /** Whether more chunks of the object follow. */
    public boolean moreData;
    /** Whether the item stands for a deletion; it then carries only its id. */
    public boolean delete;

    public int describeContents() {
        return 0;
    }

    /**
     * Field order must match readFromParcel. The strings and data may be null and come back as
     * null.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(parentId);
        out.writeString(contentType);
        out.writeByteArray(data);
        out.writeInt(size);
        out.writeInt(first ? 1 : 0);
        out.writeInt(moreData ? 1 : 0);
        out.writeInt(delete ? 1 : 0);
    }

    public void readFromParcel(Parcel in) {
        id = in.readString();
        parentId = in.readString();
        contentType = in.readString();
        data = in.createByteArray();
        size = in.readInt();
        first = in.readInt() != 0;
        moreData = in.readInt() != 0;
        delete = in.readInt() != 0;
    }

    public static final Parcelable.Creator<IItem> CREATOR = new Parcelable.Creator<IItem>() {
        public IItem createFromParcel(Parcel in) {
            IItem obj = new IItem();
            obj.readFromParcel(in);
            return obj;
        }

        public IItem[] newArray(int size) {
            return new IItem[size];
        }
    };
}
