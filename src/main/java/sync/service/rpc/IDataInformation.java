package sync.service.rpc;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class IDataInformation implements Parcelable {
    /** String URI for the sync source. Must be unique for a sync source.
     *  This URI will also be used for content provider operations. */
    public String uri;
    /** The resource ID string of the name for the sync source */
    public int name;
    /** Specifies the authority, for use by android application developers */
    public String authority;
    /** Optional. The resource ID string of the description for the sync source */
    public int description;
    /**  List of data types that Sync Filter can  receive */
    public ICTType[] receivable;
    /**  List of data types that Sync Filter can  transmit */
    public ICTType[] transmittable;
    /** If true, the server can send large objects to Sync Filter */
    public boolean supportsLargeObjectTransfers;
    /** If true, the client can interpret data with hierarchical folder information */
    public boolean supportsHierarchicalSync;
    /** Changes to the data objects can be logged on this source. For use by Filter internal client data store implementations. */
    public boolean supportsChangeLog;
    /** If true, Sync Filter can accept only unique data identifiers */
    public boolean requiresIdentifiers;
    /** Indicates that the server sends only the last operation for each object */
    public boolean repeatsModifications;
    /** List of alert types associated with the sync source.
     * See SyncML Notation Information
     * Document, "Alert Codes" */
    public int[] alertTypes;
    /** Specifies the properties for the data object associated with the sync source */
    public IContentInformation[] contentInformation;
    /** Minimum Android SDK version required to support this datasource. */
    public int minSdk;
    /** Maximum Android SDK version supported by this datasource. */
    public int maxSdk;
    /** Additional extensions. */
    public IExtensionInformation extensionInformation[];
    /** If true, the client logs sent items so that a suspended synchronization can be resumed */
    public boolean requiresSuspendResume;

    public int describeContents() {
        return 0;
    }

    /**
     * Write order must match readFromParcel field by field. A new field has to go at the same
     * position in both methods, or every later field is read from the wrong place.
     */
    public void writeToParcel(Parcel out, int flags) {
        // A null uri or authority is written as "", so after a round trip these two fields are
        // never null. An unset value arrives as an empty string.
        out.writeString(TextUtils.isEmpty(uri) ? "" : uri);
        out.writeInt(name);
        out.writeString(TextUtils.isEmpty(authority) ? "" : authority);
        out.writeInt(description);
        out.writeTypedArray(receivable, flags);
        out.writeTypedArray(transmittable, flags);
        // Booleans travel as the ints 1 or 0, and the reader treats any non-zero int as true.
        out.writeInt(supportsLargeObjectTransfers ? 1 : 0);
        out.writeInt(supportsHierarchicalSync ? 1 : 0);
        out.writeInt(supportsChangeLog ? 1 : 0);
        out.writeInt(requiresIdentifiers ? 1 : 0);
        out.writeInt(repeatsModifications ? 1 : 0);
        // alertTypes, the typed arrays and extensionInformation may be null. They are read back as
        // null, not as empty arrays.
        out.writeIntArray(alertTypes);
        out.writeTypedArray(contentInformation, flags);
        out.writeInt(minSdk);
        out.writeInt(maxSdk);
        out.writeTypedArray(extensionInformation, flags);
        out.writeInt(requiresSuspendResume ? 1 : 0);
    }
    
    public void readFromParcel(Parcel in) {
        uri = in.readString();
        name = in.readInt();
        authority = in.readString();
        description = in.readInt();
        receivable = in.createTypedArray(ICTType.CREATOR);
        transmittable = in.createTypedArray(ICTType.CREATOR);
        supportsLargeObjectTransfers = in.readInt() != 0;
        supportsHierarchicalSync = in.readInt() != 0;
        supportsChangeLog = in.readInt() != 0;
        requiresIdentifiers = in.readInt() != 0;
        repeatsModifications = in.readInt() != 0;
        alertTypes = in.createIntArray();
        contentInformation = in.createTypedArray(IContentInformation.CREATOR);
        minSdk = in.readInt();
        maxSdk = in.readInt();
        extensionInformation = in.createTypedArray(IExtensionInformation.CREATOR);
        requiresSuspendResume = in.readInt() != 0;
    }
    
    public static final Parcelable.Creator<IDataInformation> CREATOR = new Parcelable.Creator<IDataInformation>() {
        public IDataInformation createFromParcel(Parcel in) {
            IDataInformation obj = new IDataInformation();
            obj.readFromParcel(in);
            return obj;
        }
        
        public IDataInformation[] newArray(int size) {
            return new IDataInformation[size];
        }
    };
}
