package sync.service.rpc;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Describes a parameter of a property the data source supports.
 */
public class IParameterInformation implements Parcelable {
    /** The parameter name, such as "TYPE". */
    public String name;
    /** Optional. The values the parameter may take. */
    public String[] valueEnumeration;

    public int describeContents() {
        return 0;
    }

    /**
     * Field order must match readFromParcel. Null fields come back as null.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(name);
        out.writeStringArray(valueEnumeration);
    }

    public void readFromParcel(Parcel in) {
        name = in.readString();
        valueEnumeration = in.createStringArray();
    }

    public static final Parcelable.Creator<IParameterInformation> CREATOR = new Parcelable.Creator<IParameterInformation>() {
        public IParameterInformation createFromParcel(Parcel in) {
            IParameterInformation obj = new IParameterInformation();
            obj.readFromParcel(in);
            return obj;
        }

        public IParameterInformation[] newArray(int size) {
            return new IParameterInformation[size];
        }
    };
}
