package sync.service.rpc;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Describes a property of a data object the data source supports.
 */
public class IPropertyInformation implements Parcelable {
    /** The property name, such as "TEL". */
    public String name;
    /** Optional. The values the property may take. */
    public String[] valueEnumeration;
    /** Optional. How often the property may occur in one object; 0 or less if not limited. */
    public int maxOccurrences;
    /** Optional. The largest size of a value; 0 or less if not limited. */
    public int maxSize;
    /** Optional. The parameters the property supports. */
    public IParameterInformation[] propertyParameters;

    public int describeContents() {
        return 0;
    }

    /**
     * Field order must match readFromParcel. Null fields come back as null.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(name);
        out.writeStringArray(valueEnumeration);
        out.writeInt(maxOccurrences);
        out.writeInt(maxSize);
        out.writeTypedArray(propertyParameters, flags);
    }

    public void readFromParcel(Parcel in) {
        name = in.readString();
        valueEnumeration = in.createStringArray();
        maxOccurrences = in.readInt();
        maxSize = in.readInt();
        propertyParameters = in.createTypedArray(IParameterInformation.CREATOR);
    }

    public static final Parcelable.Creator<IPropertyInformation> CREATOR = new Parcelable.Creator<IPropertyInformation>() {
        public IPropertyInformation createFromParcel(Parcel in) {
            IPropertyInformation obj = new IPropertyInformation();
            obj.readFromParcel(in);
            return obj;
        }

        public IPropertyInformation[] newArray(int size) {
            return new IPropertyInformation[size];
        }
    };
}
