/*
 * Carries synchronization progress events from a sync service to its clients over binder. The
 * sender's Proxy packs each event into a parcel: first the interface token, then the account URI,
 * then the event's own arguments. It then makes a blocking call on the remote binder. On the
 * receiving side, Stub.onTransact checks the token, reads the arguments back in the same order and
 * calls the matching abstract method, which the client implements. Each transaction code and each
 * argument order forms one contract shared by Proxy and onTransact, so both must change together.
 */
package sync.service.rpc;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Progress events a sync service reports to its registered clients. Every event names the
 * account URI of the synchronization it belongs to.
 */
public interface ISyncCallback extends android.os.IInterface
{
    /** Local implementation stub class. */
    public abstract static class Stub extends android.os.Binder
            implements ISyncCallback
    {
        /** The interface token: Proxy writes it and onTransact enforces it. */
        private static final String DESCRIPTOR =
                "sync.service.rpc.ISyncCallback";

        /** Construct the stub and attach it to the interface. */
        public Stub()
        {
            // With the stub attached, queryLocalInterface on this binder returns the stub itself.
            // That lets asInterface hand a caller in the same process the object directly, with no
            // parceling.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an ISyncCallback interface: null stays null, a local
         * binder is returned as it is, any other is wrapped in a Proxy.
         */
        public static ISyncCallback asInterface(
                android.os.IBinder obj)
        {
            // A null binder, such as one read where null was written, yields a null callback
            // rather than a Proxy around nothing.
            if (obj == null) {
                return null;
            }
            // This is non-null only for a binder living in this process that was attached under
            // the same descriptor.
            android.os.IInterface iin =
                    obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof ISyncCallback) {
                return (ISyncCallback) iin;
            }
            // Any binder from another process gets wrapped, so every call on it goes through
            // transact.
            return new Proxy(obj);
        }

        public android.os.IBinder asBinder()
        {
            // The stub is its own binder, while Proxy returns the remote binder, so either side
            // hands the same binder to writeStrongBinder.
            return this;
        }

        /** The wire contract with Proxy; a value must not change or be reused. */
        static final int TRANSACTION_onDatabaseSynchronizationStart = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onDatabaseSynchronizationEnd   = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onItemsReceived                = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_onItemsSent                    = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_onMessage                      = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_onNumberOfChanges              = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_onSynchronizationError         = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_onSynchronizationJoin          = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_onSynchronizationStart         = IBinder.FIRST_CALL_TRANSACTION + 8;
        /**
         * The codes run consecutively: onSynchronizationStop is FIRST_CALL_TRANSACTION + 9, so a
         * new event would take + 10.
         */
        static final int TRANSACTION_onSynchronizationStop          = IBinder.FIRST_CALL_TRANSACTION + 9;

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply,
                int flags)
            throws android.os.RemoteException
        {
            switch (code) {
            // The framework's descriptor query is answered without enforceInterface, since it
            // carries no token.
            case INTERFACE_TRANSACTION: {
                reply.writeString(DESCRIPTOR);
                return true;
            }

            // Every call reads its arguments in the order Proxy wrote them and answers with the
            // exception status only.
            case TRANSACTION_onDatabaseSynchronizationStart: {
                // This consumes the token Proxy wrote first and throws SecurityException if it
                // differs, which also leaves the parcel positioned at the URI.
                data.enforceInterface(DESCRIPTOR);
                String uri = data.readString();
                // The database id follows the URI, matching Proxy's obtain(uri) followed by
                // writeLong.
                long database = data.readLong();
                this.onDatabaseSynchronizationStart(uri, database);
                reply.writeNoException();
                return true;
            }

            case TRANSACTION_onDatabaseSynchronizationEnd: {
                data.enforceInterface(DESCRIPTOR);
                String uri = data.readString();
                long database = data.readLong();
                this.onDatabaseSynchronizationEnd(uri, database);
                reply.writeNoException();
                return true;
            }

            case TRANSACTION_onItemsReceived: {
                data.enforceInterface(DESCRIPTOR);
                String uri = data.readString();
                // Type, count and database are read in Proxy's write order. Type and count are
                // both ints, so swapping them on one side would misassign values without any
                // error.
                int type = data.readInt();
                int count = data.readInt();
                long database = data.readLong();
                this.onItemsReceived(uri, type, count, database);
                reply.writeNoException();
                return true;
            }

            case TRANSACTION_onItemsSent: {
                data.enforceInterface(DESCRIPTOR);
                String uri = data.readString();
                int type = data.readInt();
                int count = data.readInt();
                long database = data.readLong();
                this.onItemsSent(uri, type, count, database);
                reply.writeNoException();
                return true;
            }

            case TRANSACTION_onMessage: {
                data.enforceInterface(DESCRIPTOR);
                String uri = data.readString();
                String message = data.readString();
                this.onMessage(uri, message);
                reply.writeNoException();
                return true;
            }

            case TRANSACTION_onNumberOfChanges: {
                data.enforceInterface(DESCRIPTOR);
                String uri = data.readString();
                int total = data.readInt();
                long database = data.readLong();
                this.onNumberOfChanges(uri, total, database);
                reply.writeNoException();
                return true;
            }

            case TRANSACTION_onSynchronizationError: {
                data.enforceInterface(DESCRIPTOR);
                String uri = data.readString();
                int level = data.readInt();
                int errorCode = data.readInt();
                // Booleans travel as the ints 1 or 0.
                boolean fatal = data.readInt() != 0;
                // The database id is read last, after the fatal flag, because Proxy writes it
                // last.
                long database = data.readLong();
                this.onSynchronizationError(uri, level, errorCode, fatal, database);
                reply.writeNoException();
                return true;
            }

            case TRANSACTION_onSynchronizationJoin: {
                data.enforceInterface(DESCRIPTOR);
                // Proxy writes only the token and URI for this event, so the single readString is
                // the whole payload.
                this.onSynchronizationJoin(data.readString());
                reply.writeNoException();
                return true;
            }

            case TRANSACTION_onSynchronizationStart: {
                data.enforceInterface(DESCRIPTOR);
                this.onSynchronizationStart(data.readString());
                reply.writeNoException();
                return true;
            }

            case TRANSACTION_onSynchronizationStop: {
                data.enforceInterface(DESCRIPTOR);
                String uri = data.readString();
                // The success flag is decoded like fatal: any nonzero int reads as true.
                boolean success = data.readInt() != 0;
                this.onSynchronizationStop(uri, success);
                reply.writeNoException();
                return true;
            }
            }
            // Codes not listed here fall to Binder.onTransact, which handles the framework's own
            // transactions and otherwise returns false.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * The sender-side implementation turns each event method into a transact on the remote
         * binder and never calls a stub method directly.
         */
        private static class Proxy
                implements ISyncCallback
        {
            /**
             * This is set once in the constructor; every event goes through it.
             */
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
                // A fresh reply parcel is taken from the pool for each call and returned to it in
                // the finally block.
                Parcel reply = Parcel.obtain();
                try {
                    // Flags 0 make this a two-way call, so the calling thread blocks until the
                    // remote onTransact returns; a slow client therefore delays the thread that
                    // reports the event.
                    mRemote.transact(code, data, reply, 0);
                    // This reads the status that writeNoException left. If the remote side wrote
                    // an exception instead, it is rethrown here in the caller's thread.
                    reply.readException();
                } finally {
                    // Both parcels are recycled here, so call takes ownership of data and callers
                    // must not touch it afterwards.
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * This builds the prefix every event shares, token then URI, which matches
             * enforceInterface followed by the first readString in each case.
             */
            private static Parcel obtain(String uri)
            {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeString(uri);
                return data;
            }

            public void onDatabaseSynchronizationStart(String uri, long database)
                throws RemoteException
            {
                Parcel data = obtain(uri);
                // For onDatabaseSynchronizationStart("acc", 3) the parcel holds the token, "acc"
                // and 3L, which onTransact reads back as uri "acc" and database 3.
                data.writeLong(database);
                call(TRANSACTION_onDatabaseSynchronizationStart, data);
            }

            public void onDatabaseSynchronizationEnd(String uri, long database)
                throws RemoteException
            {
                Parcel data = obtain(uri);
                data.writeLong(database);
                call(TRANSACTION_onDatabaseSynchronizationEnd, data);
            }

            public void onItemsReceived(String uri, int type, int count, long database)
                throws RemoteException
            {
                Parcel data = obtain(uri);
                data.writeInt(type);
                data.writeInt(count);
                data.writeLong(database);
                call(TRANSACTION_onItemsReceived, data);
            }

            public void onItemsSent(String uri, int type, int count, long database)
                throws RemoteException
            {
                Parcel data = obtain(uri);
                data.writeInt(type);
                data.writeInt(count);
                data.writeLong(database);
                call(TRANSACTION_onItemsSent, data);
            }

            public void onMessage(String uri, String message)
                throws RemoteException
            {
                Parcel data = obtain(uri);
                data.writeString(message);
                call(TRANSACTION_onMessage, data);
            }

            public void onNumberOfChanges(String uri, int total, long database)
                throws RemoteException
            {
                Parcel data = obtain(uri);
                data.writeInt(total);
                data.writeLong(database);
                call(TRANSACTION_onNumberOfChanges, data);
            }

            public void onSynchronizationError(String uri, int level, int errorCode, boolean fatal, long database)
                throws RemoteException
            {
                Parcel data = obtain(uri);
                data.writeInt(level);
                data.writeInt(errorCode);
                // True becomes 1 and false 0; the receiver compares with 0.
                data.writeInt(fatal ? 1 : 0);
                data.writeLong(database);
                call(TRANSACTION_onSynchronizationError, data);
            }

            public void onSynchronizationJoin(String uri)
                throws RemoteException
            {
                // Join and start carry only the URI, so the parcel from obtain is sent unchanged.
                call(TRANSACTION_onSynchronizationJoin, obtain(uri));
            }

            public void onSynchronizationStart(String uri)
                throws RemoteException
            {
                call(TRANSACTION_onSynchronizationStart, obtain(uri));
            }

            public void onSynchronizationStop(String uri, boolean success)
                throws RemoteException
            {
                Parcel data = obtain(uri);
                data.writeInt(success ? 1 : 0);
                call(TRANSACTION_onSynchronizationStop, data);
            }
        }
    }

    /** A database of the synchronization starts. */
    void onDatabaseSynchronizationStart(String uri, long database)
        throws RemoteException;

    /** A database of the synchronization is done. */
    void onDatabaseSynchronizationEnd(String uri, long database)
        throws RemoteException;

    /**
     * Items arrived from the server.
     *
     * @param type The kind of change, as the sync service's listener maps the protocol operation.
     */
    void onItemsReceived(String uri, int type, int count, long database)
        throws RemoteException;

    /** Items went to the server; the arguments are those of onItemsReceived. */
    void onItemsSent(String uri, int type, int count, long database)
        throws RemoteException;

    /** A message to show for the synchronization. */
    void onMessage(String uri, String message)
        throws RemoteException;

    /** The number of changes the server announced for a database. */
    void onNumberOfChanges(String uri, int total, long database)
        throws RemoteException;

    /**
     * An error occurred.
     *
     * @param level Where the error arose.
     * @param errorCode The error code, see {@link ErrorCodes}.
     * @param fatal Whether the synchronization stops.
     */
    void onSynchronizationError(String uri, int level, int errorCode, boolean fatal, long database)
        throws RemoteException;

    /** Sent on registration for a synchronization that is already running. */
    void onSynchronizationJoin(String uri)
        throws RemoteException;

    /**
     * This arrives through the same blocking two-way call as every other event, with the URI as
     * its only argument.
     */
    void onSynchronizationStart(String uri)
        throws RemoteException;

    /**
     * Success travels as an int, so any nonzero value the sender writes reads as true here.
     */
    void onSynchronizationStop(String uri, boolean success)
        throws RemoteException;
}
