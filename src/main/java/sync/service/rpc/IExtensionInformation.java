package sync.service.rpc;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An extension of the data information. No data source fills one yet, so it carries no fields:
 * it travels as an element of {@link IDataInformation#extensionInformation}.
 */
public class IExtensionInformation implements Parcelable {

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
    }

    public static final Parcelable.Creator<IExtensionInformation> CREATOR = new Parcelable.Creator<IExtensionInformation>() {
        public IExtensionInformation createFromParcel(Parcel in) {
            return new IExtensionInformation();
        }

        public IExtensionInformation[] newArray(int size) {
            return new IExtensionInformation[size];
        }
    };
}
