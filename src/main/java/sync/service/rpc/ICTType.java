package sync.service.rpc;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Specifies a supported data object type, such as vCard or vCalendar.
 */
public class ICTType implements Parcelable {
    /** Content Type. For portable data objects, typically  of the form "text/x-vCard" or "text/x-vCalendar" */
    public String ctType;
    /** Optional. The version of the data object type specified in {@link ICTType#ctType} */
    public String ctVersion;

    /**
     * CREATOR needs this constructor; it fills the fields afterwards through readFromParcel.
     */
    public ICTType() {}
    
    public ICTType(String ctType, String ctVersion) {
        this.ctType = ctType;
        this.ctVersion = ctVersion;
    }
    public int describeContents() {
        return 0;
    }

    /**
     * Field order must match readFromParcel. Either string may be null and comes back as null.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(ctType);
        out.writeString(ctVersion);
    }
    
    public void readFromParcel(Parcel in) {
        ctType = in.readString();
        ctVersion = in.readString();
    }
    
    public static final Parcelable.Creator<ICTType> CREATOR = new Parcelable.Creator<ICTType>() {
        public ICTType createFromParcel(Parcel in) {
            ICTType obj = new ICTType();
            obj.readFromParcel(in);
            return obj;
        }
        
        public ICTType[] newArray(int size) {
            return new ICTType[size];
        }
    };
}
