package sync.service.rpc;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The interface a sync service offers its clients: start, stop and watch synchronizations of an
 * account URI.
 */
public interface ISyncService extends android.os.IInterface
{
    /** Local implementation stub class. */
    public abstract static class Stub extends android.os.Binder
            implements ISyncService
    {
        /** The interface token: Proxy writes it and onTransact enforces it. */
        private static final String DESCRIPTOR =
                "sync.service.rpc.ISyncService";

        /** Construct the stub and attach it to the interface. */
        public Stub()
        {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an ISyncService interface: null stays null, a local
         * binder is returned as it is, any other is wrapped in a Proxy.
         */
        public static ISyncService asInterface(
                android.os.IBinder obj)
        {
            if (obj == null) {
                return null;
            }
            android.os.IInterface iin =
                    obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof ISyncService) {
                return (ISyncService) iin;
            }
            return new Proxy(obj);
        }

        public android.os.IBinder asBinder()
        {
            return this;
        }

        /** The wire contract with Proxy; a value must not change or be reused. */
        static final int TRANSACTION_registerCallback          = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_unregisterCallback        = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_startSynchronization      = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_stopSynchronization       = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_asNotifiedSynchronization = IBinder.FIRST_CALL_TRANSACTION + 4;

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

            case TRANSACTION_registerCallback: {
                data.enforceInterface(DESCRIPTOR);
                // The callback travels as a binder. A remote one comes back as a Proxy, a local
                // one as itself, so RemoteCallbackList keys both by the same binder.
                ISyncCallback callback = ISyncCallback.Stub.asInterface(data.readStrongBinder());
                this.registerCallback(callback);
                reply.writeNoException();
                return true;
            }

            case TRANSACTION_unregisterCallback: {
                data.enforceInterface(DESCRIPTOR);
                ISyncCallback callback = ISyncCallback.Stub.asInterface(data.readStrongBinder());
                this.unregisterCallback(callback);
                reply.writeNoException();
                return true;
            }

            case TRANSACTION_startSynchronization: {
                data.enforceInterface(DESCRIPTOR);
                String uri = data.readString();
                long sessionId = data.readLong();
                // A null array comes back as null.
                long[] databaseIds = data.createLongArray();
                boolean notified = data.readInt() != 0;
                this.startSynchronization(uri, sessionId, databaseIds, notified);
                reply.writeNoException();
                return true;
            }

            case TRANSACTION_stopSynchronization: {
                data.enforceInterface(DESCRIPTOR);
                this.stopSynchronization(data.readString());
                reply.writeNoException();
                return true;
            }

            case TRANSACTION_asNotifiedSynchronization: {
                data.enforceInterface(DESCRIPTOR);
                this.asNotifiedSynchronization(data.readString());
                reply.writeNoException();
                return true;
            }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy
                implements ISyncService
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

            /**
             * Sends a filled data parcel as a two-way call and rethrows any exception the remote
             * side wrote. Both parcels go back to the pool, also when transact throws.
             */
            private void call(int code, Parcel data)
                throws android.os.RemoteException
            {
                Parcel reply = Parcel.obtain();
                try {
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            private static Parcel obtain()
            {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            public void registerCallback(ISyncCallback callback)
                throws RemoteException
            {
                Parcel data = obtain();
                data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                call(TRANSACTION_registerCallback, data);
            }

            public void unregisterCallback(ISyncCallback callback)
                throws RemoteException
            {
                Parcel data = obtain();
                data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                call(TRANSACTION_unregisterCallback, data);
            }

            public void startSynchronization(String uri, long sessionId, long[] databaseIds, boolean notified)
                throws RemoteException
            {
                Parcel data = obtain();
                data.writeString(uri);
                data.writeLong(sessionId);
                data.writeLongArray(databaseIds);
                data.writeInt(notified ? 1 : 0);
                call(TRANSACTION_startSynchronization, data);
            }

            public void stopSynchronization(String uri)
                throws RemoteException
            {
                Parcel data = obtain();
                data.writeString(uri);
                call(TRANSACTION_stopSynchronization, data);
            }

            public void asNotifiedSynchronization(String uri)
                throws RemoteException
            {
                Parcel data = obtain();
                data.writeString(uri);
                call(TRANSACTION_asNotifiedSynchronization, data);
            }
        }
    }

    /** Registers a callback for the events of all synchronizations. */
    void registerCallback(ISyncCallback callback)
        throws RemoteException;

    void unregisterCallback(ISyncCallback callback)
        throws RemoteException;

    /**
     * Starts a synchronization of an account.
     *
     * @param uri The account URI.
     * @param sessionId The session id a server alert gave, or 0.
     * @param databaseIds The databases to synchronize, or null to use the stored settings.
     * @param notified Whether the synchronization is shown as a notification.
     */
    void startSynchronization(String uri, long sessionId, long[] databaseIds, boolean notified)
        throws RemoteException;

    /** Cancels the synchronization of an account. */
    void stopSynchronization(String uri)
        throws RemoteException;

    /** Shows the running synchronization of an account as a notification from now on. */
    void asNotifiedSynchronization(String uri)
        throws RemoteException;
}
