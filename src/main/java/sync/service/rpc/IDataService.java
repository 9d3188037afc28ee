/*
 * Defines a Binder IPC contract through which a caller asks a filter component for metadata about
 * its data sources, for a settings intent, for a data source object matching a content type, and
 * hands it account information. The Stub runs on the serving side: onTransact decodes each
 * incoming parcel by transaction code, calls the matching abstract method and writes the result
 * into the reply. The Proxy runs on the calling side: each method writes its arguments, transacts,
 * and then reads the exception header and the result. asInterface picks between the local object
 * and a Proxy. For every transaction, the Proxy's write order and the Stub's read order must match
 * field for field.
 */
package sync.service.rpc;

import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * An interface for filter components that contribute data sources.
 */
public interface IDataService extends android.os.IInterface
{
    /** Local implementation stub class. */
    public abstract static class Stub extends android.os.Binder
            implements IDataService
    {
        /**
         * Interface token that the Proxy writes and the Stub checks, and the key under which the
         * local object is registered and later looked up.
         */
        private static final String DESCRIPTOR =
                "sync.service.rpc.IDataService";

        /** Construct the stub at attach it to the interface. */
        public Stub()
        {
            // Registering this object under DESCRIPTOR lets queryLocalInterface find it when the
            // binder lives in the same process, so asInterface can return it directly instead of a
            // Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an
         *   IDataService interface.
         */
        public static IDataService asInterface(
                android.os.IBinder obj)
        {
            // A null binder yields a null interface rather than a Proxy around nothing.
            if (obj == null) {
                return null;
            }
            android.os.IInterface iin =
                    obj.queryLocalInterface(DESCRIPTOR);
            // A same-process binder returns the real object, so calls run directly without
            // parcelling; any other binder is wrapped in a Proxy that marshals each call.
            if (iin != null && iin instanceof IDataService) {
                return (IDataService) iin;
            }
            return new Proxy(obj);
        }

        public android.os.IBinder asBinder()
        {
            return this;
        }

        /**
         * Transaction codes shared by Stub and Proxy; a call is dispatched purely by this number,
         * so renumbering one entry routes calls to a different method.
         */
        static final int TRANSACTION_getDataInformation       = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getSettingsIntent        = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getDataSourceForCTType   = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_setDataInformation       = IBinder.FIRST_CALL_TRANSACTION + 3;

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply,
                int flags)
            throws android.os.RemoteException
        {
            switch (code) {
            // Answers the standard descriptor query so a caller can ask which interface this
            // binder implements.
            case INTERFACE_TRANSACTION: {
                reply.writeString(DESCRIPTOR);
                return true;
            }

            case TRANSACTION_getDataInformation: {
                // Checks the interface token the Proxy wrote first; a binder call written for
                // another interface is rejected here before any argument is read.
                data.enforceInterface(DESCRIPTOR);
                int modeFlags = data.readInt();
                IDataInformation[] infos = this
                        .getDataInformation(modeFlags);
                reply.writeNoException();
                // The typed array is written with a length prefix, and a null array is encoded so
                // that createTypedArray on the Proxy side yields null again.
                reply.writeTypedArray(infos, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                return true;
            }

            case TRANSACTION_getSettingsIntent: {
                data.enforceInterface(DESCRIPTOR);
                String uri = data.readString();
                Intent intent = this.getSettingsIntent(uri);
                reply.writeNoException();
                // A presence flag precedes the optional Intent: 1 followed by the Intent, or 0
                // alone for null, which the Proxy's getSettingsIntent reads back the same way.
                if (intent != null) {
                    reply.writeInt(1);
                    intent.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                } else {
                    reply.writeInt(0);
                }
                return true;
            }

            case TRANSACTION_getDataSourceForCTType: {
                data.enforceInterface(DESCRIPTOR);
                String uri = data.readString();
                int mode = data.readInt();

                ICTType type;
                // Mirrors the Proxy, which writes 1 plus the ICTType fields, or 0 when no type is
                // given, so a null type reaches the implementation as null.
                if (data.readInt() != 0) {
                    type = ICTType.CREATOR.createFromParcel(data);
                } else {
                    type = null;
                }
                
                IDataSource source =
                    this.getDataSourceForCTType(uri, mode, type);
                reply.writeNoException();
                // The data source is returned as a live binder rather than a copied object, so the
                // caller's later calls reach this process; a null source is sent as a null binder.
                reply.writeStrongBinder(source != null ? source.asBinder() : null);
                return true;
            }

            case TRANSACTION_setDataInformation: {
                data.enforceInterface(DESCRIPTOR);
                
                // Reads in the Proxy's write order: the account id, then a presence flag and
                // optional Uri, then the typed array of IDataInformation.
                int i = data.readInt();
                Uri contentUri;
                if (data.readInt() != 0) {
                    contentUri = Uri.CREATOR.createFromParcel(data);
                } else {
                    contentUri = null;
                }
                
                IDataInformation[] dataInfo = data.createTypedArray(IDataInformation.CREATOR);
                setDataInformation(i, contentUri, dataInfo);
                // This call has no return value, so the reply carries only the exception header
                // that the Proxy's readException consumes.
                reply.writeNoException();
                return true;
            }
            }
            // Codes outside this switch fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client-side implementation that turns every interface call into a transaction on
         * mRemote; it holds no other state.
         */
        private static class Proxy
                implements IDataService
        {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote)
            {
                mRemote = remote;
            }

            public android.os.IBinder asBinder()
            {
                return mRemote;
            }

            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            // Implementation of IDataService methods.

            public IDataInformation[] getDataInformation(
                    int modeFlags)
                throws android.os.RemoteException
            {
                // Parcels come from a shared pool and are recycled in the finally block, so they
                // are returned even when transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                IDataInformation[] _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(modeFlags);
                    mRemote.transact(
                            TRANSACTION_getDataInformation, data, reply, 0);
                    // readException rethrows any exception the serving side wrote into the reply,
                    // so the result is read only after a normal return.
                    reply.readException();
                    _result = reply.createTypedArray(IDataInformation.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            public Intent getSettingsIntent(String uri)
                    throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                Intent intent;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(uri);
                    mRemote.transact(
                            TRANSACTION_getSettingsIntent, data, reply, 0);
                    reply.readException();
                    // The 1/0 presence flag written by the Stub decides whether an Intent follows.
                    if (reply.readInt() != 0) {
                        intent = Intent.CREATOR.createFromParcel(reply);
                    } else {
                        intent = null;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return intent;
            }

            
            public IDataSource getDataSourceForCTType(
                    String uri, int modeFlags, ICTType type)
                throws android.os.RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                IDataSource _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(uri);
                    data.writeInt(modeFlags);
                    if (type != null) {
                        data.writeInt(1);
                        // Argument parcels are written with flags 0, whereas the Stub writes
                        // return values with PARCELABLE_WRITE_RETURN_VALUE.
                        type.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    mRemote.transact(
                            TRANSACTION_getDataSourceForCTType, data, reply, 0);
                    reply.readException();
                    // Converts the returned binder back into an IDataSource so later calls on it
                    // go back to the serving process.
                    _result = IDataSource.Stub.asInterface(
                            reply.readStrongBinder());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            public void setDataInformation(
                    int accountId, Uri accountUri, IDataInformation[] infos)
                throws android.os.RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(accountId);

                    // The same 1/0 presence flag convention as for the ICTType argument lets a
                    // null accountUri be sent; the Stub reads the flag before deciding whether a
                    // Uri follows.
                    if (accountUri != null) {
                        data.writeInt(1);
                        accountUri.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    // A null infos array is sent in a form that createTypedArray on the Stub side
                    // turns back into null.
                    data.writeTypedArray(infos, 0);

                    mRemote.transact(
                            TRANSACTION_setDataInformation, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * Gets the informations to query detailed metadata for offered DataSources.
     *
     * @param connection Type of information to query.
     *
     * @return Informations about the DataSources offered by this filter,
     *         may be null for unknown DataSources.
     */
    IDataInformation[] getDataInformation(int connection)
        throws RemoteException;

    /**
     * Gets the intent which opens an GUI Activity to manage the data source.
     *
     * @return Intent for GUI or null if this data source has no additional settings.
     */
    Intent getSettingsIntent(String uri)
        throws RemoteException;

    /**
     * Gives you the DataSource for a specific location uri,
     * based on the mode and the CTType you want to upload.
     *
     * @param uri Use one of the values from {@link IDataInformation}.
     * @param connection Connection mode.
     *
     * @return Object which implements data access to data source.
     */
    IDataSource getDataSourceForCTType(String uri, int connection, ICTType destiniationCTType)
        throws RemoteException;

    /**
     * Offers this filter a new uri prefix and all information about this prefix.
     *
     * @param accountId The AccountId, which should use this prefix.
     * @param accountUri URI prefix for the account.
     * @param infos All informations you have about this prefix.
     */
    void setDataInformation(int accountId, Uri accountUri, IDataInformation[] infos)
        throws RemoteException;
}
