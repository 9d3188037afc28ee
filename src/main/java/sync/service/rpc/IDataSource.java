package sync.service.rpc;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Data access to one data source of a filter: the items of one content type, read in turn and
 * changed by id.
 */
public interface IDataSource extends android.os.IInterface
{
    /** Local implementation stub class. */
    public abstract static class Stub extends android.os.Binder
            implements IDataSource
    {
        /** The interface token: Proxy writes it and onTransact enforces it. */
        private static final String DESCRIPTOR =
                "sync.service.rpc.IDataSource";

        /** Construct the stub and attach it to the interface. */
        public Stub()
        {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IDataSource interface: null stays null, a local binder
         * is returned as it is, any other is wrapped in a Proxy.
         */
        public static IDataSource asInterface(
                android.os.IBinder obj)
        {
            if (obj == null) {
                return null;
            }
            android.os.IInterface iin =
                    obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IDataSource) {
                return (IDataSource) iin;
            }
            return new Proxy(obj);
        }

        public android.os.IBinder asBinder()
        {
            return this;
        }

        /** The wire contract with Proxy; a value must not change or be reused. */
        static final int TRANSACTION_anchor  = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_known   = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_first   = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_next    = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_get     = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_insert  = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_update  = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_delete  = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_clear   = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_commit  = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_destroy = IBinder.FIRST_CALL_TRANSACTION + 10;

        /**
         * Parcelables travel behind a 1 or 0 presence marker, so null stays null. They are written
         * without a Parcelable header, matching CREATOR.createFromParcel on the other side.
         */
        private static void write(Parcel out, Parcelable value, int flags)
        {
            if (value != null) {
                out.writeInt(1);
                value.writeToParcel(out, flags);
            } else {
                out.writeInt(0);
            }
        }

        private static IItem readItem(Parcel in)
        {
            return in.readInt() != 0 ? IItem.CREATOR.createFromParcel(in) : null;
        }

        private static ICTType readType(Parcel in)
        {
            return in.readInt() != 0 ? ICTType.CREATOR.createFromParcel(in) : null;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply,
                int flags)
            throws android.os.RemoteException
        {
            switch (code) {
            case INTERFACE_TRANSACTION: {
                reply.writeString(DESCRIPTOR);
                return true;
            }

            // Each case reads the arguments in the order Proxy wrote them; a result is written
            // after writeNoException, the order in which Proxy reads it.
            case TRANSACTION_anchor: {
                data.enforceInterface(DESCRIPTOR);
                String anchor = this.anchor(data.readString());
                reply.writeNoException();
                reply.writeString(anchor);
                return true;
            }

            case TRANSACTION_known: {
                data.enforceInterface(DESCRIPTOR);
                // A null array comes back as null.
                this.known(data.createStringArray());
                reply.writeNoException();
                return true;
            }

            case TRANSACTION_first: {
                data.enforceInterface(DESCRIPTOR);
                ICTType type = readType(data);
                int available = data.readInt();
                boolean delta = data.readInt() != 0;
                IItem item = this.first(type, available, delta);
                reply.writeNoException();
                write(reply, item, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                return true;
            }

            case TRANSACTION_next: {
                data.enforceInterface(DESCRIPTOR);
                ICTType type = readType(data);
                int available = data.readInt();
                IItem item = this.next(type, available);
                reply.writeNoException();
                write(reply, item, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                return true;
            }

            case TRANSACTION_get: {
                data.enforceInterface(DESCRIPTOR);
                IItem item = this.get(data.readString());
                reply.writeNoException();
                write(reply, item, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                return true;
            }

            case TRANSACTION_insert: {
                data.enforceInterface(DESCRIPTOR);
                String id = this.insert(readItem(data));
                reply.writeNoException();
                reply.writeString(id);
                return true;
            }

            case TRANSACTION_update: {
                data.enforceInterface(DESCRIPTOR);
                boolean success = this.update(readItem(data));
                reply.writeNoException();
                reply.writeInt(success ? 1 : 0);
                return true;
            }

            case TRANSACTION_delete: {
                data.enforceInterface(DESCRIPTOR);
                boolean success = this.delete(data.readString());
                reply.writeNoException();
                reply.writeInt(success ? 1 : 0);
                return true;
            }

            case TRANSACTION_clear: {
                data.enforceInterface(DESCRIPTOR);
                boolean success = this.clear();
                reply.writeNoException();
                reply.writeInt(success ? 1 : 0);
                return true;
            }

            case TRANSACTION_commit: {
                data.enforceInterface(DESCRIPTOR);
                boolean success = this.commit();
                reply.writeNoException();
                reply.writeInt(success ? 1 : 0);
                return true;
            }

            case TRANSACTION_destroy: {
                data.enforceInterface(DESCRIPTOR);
                this.destroy();
                reply.writeNoException();
                return true;
            }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy
                implements IDataSource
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

            private static Parcel obtain()
            {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            /**
             * Sends a filled data parcel as a two-way call and rethrows any exception the remote
             * side wrote. The returned reply is positioned at the result; the caller recycles it.
             * The data parcel goes back to the pool here, and the reply too when the call fails.
             */
            private Parcel call(int code, Parcel data)
                throws android.os.RemoteException
            {
                Parcel reply = Parcel.obtain();
                boolean done = false;
                try {
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                    done = true;
                    return reply;
                } finally {
                    data.recycle();
                    if (!done) {
                        reply.recycle();
                    }
                }
            }

            private String callForString(int code, Parcel data)
                throws android.os.RemoteException
            {
                Parcel reply = call(code, data);
                try {
                    return reply.readString();
                } finally {
                    reply.recycle();
                }
            }

            private boolean callForBoolean(int code, Parcel data)
                throws android.os.RemoteException
            {
                Parcel reply = call(code, data);
                try {
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                }
            }

            private IItem callForItem(int code, Parcel data)
                throws android.os.RemoteException
            {
                Parcel reply = call(code, data);
                try {
                    return readItem(reply);
                } finally {
                    reply.recycle();
                }
            }

            public String anchor(String anchor)
                throws RemoteException
            {
                Parcel data = obtain();
                data.writeString(anchor);
                return callForString(TRANSACTION_anchor, data);
            }

            public void known(String[] ids)
                throws RemoteException
            {
                Parcel data = obtain();
                data.writeStringArray(ids);
                call(TRANSACTION_known, data).recycle();
            }

            public IItem first(ICTType type, int available, boolean delta)
                throws RemoteException
            {
                Parcel data = obtain();
                write(data, type, 0);
                data.writeInt(available);
                data.writeInt(delta ? 1 : 0);
                return callForItem(TRANSACTION_first, data);
            }

            public IItem next(ICTType type, int available)
                throws RemoteException
            {
                Parcel data = obtain();
                write(data, type, 0);
                data.writeInt(available);
                return callForItem(TRANSACTION_next, data);
            }

            public IItem get(String id)
                throws RemoteException
            {
                Parcel data = obtain();
                data.writeString(id);
                return callForItem(TRANSACTION_get, data);
            }

            public String insert(IItem item)
                throws RemoteException
            {
                Parcel data = obtain();
                write(data, item, 0);
                return callForString(TRANSACTION_insert, data);
            }

            public boolean update(IItem item)
                throws RemoteException
            {
                Parcel data = obtain();
                write(data, item, 0);
                return callForBoolean(TRANSACTION_update, data);
            }

            public boolean delete(String id)
                throws RemoteException
            {
                Parcel data = obtain();
                data.writeString(id);
                return callForBoolean(TRANSACTION_delete, data);
            }

            public boolean clear()
                throws RemoteException
            {
                return callForBoolean(TRANSACTION_clear, obtain());
            }

            public boolean commit()
                throws RemoteException
            {
                return callForBoolean(TRANSACTION_commit, obtain());
            }

            public void destroy()
                throws RemoteException
            {
                call(TRANSACTION_destroy, obtain()).recycle();
            }
        }
    }

    /**
     * Exchanges the synchronization anchors.
     *
     * @param anchor The anchor of the last synchronization.
     * @return The anchor of this synchronization.
     */
    String anchor(String anchor)
        throws RemoteException;

    /** Tells the source the ids of all items the server knows. */
    void known(String[] ids)
        throws RemoteException;

    /**
     * Starts reading items and returns the first one, or null when there is none.
     *
     * @param type The content type the items are wanted in.
     * @param available The bytes the item may take, or -1 for no limit.
     * @param delta Whether only the items changed since the last synchronization are wanted.
     */
    IItem first(ICTType type, int available, boolean delta)
        throws RemoteException;

    /** Returns the next item after first or next, or null when there is none. */
    IItem next(ICTType type, int available)
        throws RemoteException;

    /** Returns the item of an id. */
    IItem get(String id)
        throws RemoteException;

    /** Adds an item and returns its new id. */
    String insert(IItem item)
        throws RemoteException;

    boolean update(IItem item)
        throws RemoteException;

    boolean delete(String id)
        throws RemoteException;

    /** Deletes all items. */
    boolean clear()
        throws RemoteException;

    /** Commits the changes of this synchronization. */
    boolean commit()
        throws RemoteException;

    /** Releases what the source holds. */
    void destroy()
        throws RemoteException;
}
