package sync.service.rpc;

import android.os.Parcel;
import android.os.Parcelable;

public class IContentInformation implements Parcelable {
    /** {@link ICTType} object representing the content type of the data object described */
    public ICTType ctType;
    /** Identifies whether the client supports field-level operations on the data object */
    public boolean supportsFieldLevelModifications;
    /** Identifies a data field of the object */
    public IPropertyInformation[] properties;
    public int describeContents() {
        return 0;
    }

    /**
     * ctType is written with no null marker, so it must be set before parcelling, and
     * readFromParcel always creates a new ICTType. Field order must match readFromParcel. A null
     * properties array comes back as null.
     */
    public void writeToParcel(Parcel out, int flags) {
        ctType.writeToParcel(out, flags);
        out.writeInt(supportsFieldLevelModifications ? 1 : 0);
        out.writeTypedArray(properties, flags);
    }
    
    public void readFromParcel(Parcel in) {
        ctType = ICTType.CREATOR.createFromParcel(in);
        supportsFieldLevelModifications = in.readInt() != 0;
        properties = in.createTypedArray(IPropertyInformation.CREATOR);
    }
    
    public static final Parcelable.Creator<IContentInformation> CREATOR = new Parcelable.Creator<IContentInformation>() {
        public IContentInformation createFromParcel(Parcel in) {
            IContentInformation obj = new IContentInformation();
            obj.readFromParcel(in);
            return obj;
        }
        
        public IContentInformation[] newArray(int size) {
            return new IContentInformation[size];
        }
    };
}
