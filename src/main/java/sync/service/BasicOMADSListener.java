/*
 * Turns protocol session events into calls on a callback list, keyed by the source URI string. It
 * also passes error and device-information events on to listeners that register here. Item and
 * store events carry a database id taken from the store by id(), and item events also carry an
 * operation number remapped by type(). Transport, session, store and internal failures become a
 * level and an integer code, then go through onError. onError first notifies the error listeners
 * under the instance lock and then the callback list. Both listener lists are created lazily and
 * are read and changed only while holding the lock on this instance.
 */
package sync.service;

import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import javax.net.ssl.SSLException;

import se.melterel.keso.sync.ClientSettings;
import se.melterel.keso.sync.StoreSettings;
import se.melterel.keso.sync.SyncException;
import se.melterel.keso.sync.devinf.DevInf;
import se.melterel.keso.sync.protocol.OMADSListenerAdapter;
import se.melterel.keso.sync.protocol.SyncMLErrorCodes;
import se.melterel.keso.sync.representation.DocumentNode;
import se.melterel.keso.sync.representation.DocumentUtil;
import se.melterel.keso.sync.store.Item;
import se.melterel.keso.sync.store.Store;

import zaldero.rpc.sync.SyncStore;

public class BasicOMADSListener extends OMADSListenerAdapter {
    
    /**
     * Reporting levels passed to onError: transport errors use LEVEL_TRANSPORT, protocol and
     * internal failures mostly use LEVEL_SESSION, and per-store failures use LEVEL_DATABASE.
     */
    public static final int LEVEL_TRANSPORT = 0;
    public static final int LEVEL_SESSION = 1;
    public static final int LEVEL_DATABASE = 2;
    
    // Masks combined with SyncML status codes, per reporting level
    private static final int SESSION_SYNCML = 0x21000000;
    private static final int DATA_STORE_SYNCML = 0x41000000;
    
    private final Uri mUri;
    /**
     * Computed once in the constructor, so each callback reuses the same string instead of calling
     * toString per event.
     */
    private final String mUriStr;
    private final Product.AbstractISyncCallbackList mCallbackList;
    /**
     * Null until the first add; every read and change happens inside synchronized (this).
     */
    private ArrayList<OMADSErrorListener> mErrorListeners;
    private ArrayList<OMADSDevInfListener> mDevInfListeners;
    /**
     * Receives server device information before any registered device-info listener does.
     */
    private BasicSettingsLoader mSettingsLoader;
    
    public static interface OMADSErrorListener {
        public void onError(Uri sourceUri, int level, int errorCode, long databaseId);
    }
    
    public static interface OMADSDevInfListener {
        public void onDevInf(Uri sourceUri, ClientSettings settings, DevInf deviceInfo); 
    }

    public BasicOMADSListener(Uri sourceUri, BasicSettingsLoader settingsLoader,
            Product.AbstractISyncCallbackList callbackList) {        
        // All three arguments are required, so the other methods can dereference the fields
        // without checks.
        if (sourceUri == null || settingsLoader == null || callbackList == null) throw new NullPointerException("invalid parameters");
        mUri = sourceUri;
        mSettingsLoader = settingsLoader;
        mUriStr = sourceUri.toString();
        mCallbackList = callbackList;
    }
    
    /**
     * Nulls are ignored, but duplicates are not: a listener added twice is called twice per error.
     */
    public void addErrorListener(OMADSErrorListener listener) {
        if (listener != null) {
            synchronized (this) {
                if (mErrorListeners == null) mErrorListeners = new ArrayList<BasicOMADSListener.OMADSErrorListener>(1);
                mErrorListeners.add(listener);
            }
        }
    }
    
    public void addOMADSDevInfListener(OMADSDevInfListener listener) {
        if (listener != null) {
            synchronized (this) {
                if (mDevInfListeners == null) mDevInfListeners = new ArrayList<BasicOMADSListener.OMADSDevInfListener>();
                mDevInfListeners.add(listener);
            }
        }
    }
    
    /**
     * Does nothing if no list exists yet; ArrayList.remove drops only the first equal entry, so a
     * doubly added listener needs two removals.
     */
    public void removeErrorListener(OMADSErrorListener listener) {
        if (listener != null) {
            synchronized (this) {
                if (mErrorListeners != null) mErrorListeners.remove(listener);
            }
        }
    }
    
    public void removeOMADSDevInfListener(OMADSDevInfListener listener) {
        if (listener != null) {
            synchronized (this) {
                if (mDevInfListeners != null) mDevInfListeners.remove(listener);
            }
        }
    }
    
    protected Uri getUri() {
        return mUri;
    }
    
    protected Product.AbstractISyncCallbackList getCallbackList() {
        return mCallbackList;
    }

    @Override
    public void onSessionStarted() {
        mCallbackList.onSynchronizationStart(mUriStr);
    }

    @Override
    public void onSessionEnded(boolean successful) {
        mCallbackList.onSynchronizationStop(mUriStr, successful);
    }

    @Override
    public void onItemReceived(int operation, StoreSettings settings) {
        // Each event reports a count of 1, with the store's database id or -1 if the store is not
        // a SyncStore.
        mCallbackList.onItemsReceived(mUriStr, type(operation), 1, id(settings));
    }

    @Override
    public void onItemSent(int operation, StoreSettings settings) {
        mCallbackList.onItemsSent(mUriStr, type(operation), 1, id(settings));
    }

    @Override
    public void onNumberOfChanges(int numberOfChanges, StoreSettings settings) {
        mCallbackList.onNumberOfChanges(mUriStr, numberOfChanges, id(settings));
    }
    
    @Override
    public void onMessage(DocumentNode<?> message) {
        // Null or empty renderings are skipped, so the callback list only receives non-empty
        // message text.
        String asString = DocumentUtil.asString(message);
        if (!TextUtils.isEmpty(asString)) {
            mCallbackList.onMessage(mUriStr, asString);
        }
    }
    
    @Override
    public void onStoreSessionStarted(StoreSettings settings) {
        mCallbackList.onDatabaseSynchronizationStart(mUriStr, id(settings));
    }
    
    @Override
    public void onStoreSessionEnded(StoreSettings settings) {
        mCallbackList.onDatabaseSynchronizationEnd(mUriStr, id(settings));
    }
    
    @Override
    public void onStoreError(StoreSettings settings, int code) {
        // Non-fatal. A SyncML error code is ORed with DATA_STORE_SYNCML; for example, 500 becomes
        // 0x41000000 | 0x1F4 = 0x410001F4. Any other code is replaced by a fixed generic store
        // code.
        onError(
            LEVEL_DATABASE, 
            SyncMLErrorCodes.isError(code) ? (DATA_STORE_SYNCML | code) : 1073741825,
            false,
            id(settings)
        );
    }

    @Override
    public void onStoreSessionFailed(StoreSettings settings) {
        // The same generic store code as the non-SyncML case in onStoreError, but reported as
        // fatal.
        onError(LEVEL_DATABASE, 1073741825, true, id(settings));
    }

    @Override
    public void onInternalError(Throwable throwable) {
        // SyncException goes to onSessionError for its detailed mapping. The SQLite subclasses are
        // tested inside the SQLiteException branch, so full and corrupt databases get their own
        // codes ahead of the general SQLite code.
        if (throwable instanceof SyncException) {
            onSessionError((SyncException) throwable);
        } else if (throwable instanceof SQLiteException) {
            int errorCode = 536870916;
            if (throwable instanceof SQLiteFullException) {
                errorCode = 536870917;
            } else if (throwable instanceof SQLiteDatabaseCorruptException) {
                errorCode = 536870918;
            }
            onError(LEVEL_SESSION, errorCode, true, -1L);
        } else {
            onError(LEVEL_SESSION, 536870919, true, -1L);
        }
    }
        
    @Override
    public void onTransportError(IOException exception, int statusCode) {
        // A status in 100..599 wins over the exception type; for example, 404 gives 0x11000000 |
        // 0x194 = 0x11000194. Otherwise the exception subtype picks a fixed code, with a generic
        // transport code as the fallback.
        onError(
            LEVEL_TRANSPORT, 
            (statusCode > 99 && statusCode < 600) ? 0x11000000 | statusCode : 
                exception instanceof MalformedURLException ? 268435460 :
                exception instanceof UnknownHostException ? 268435461 :
                exception instanceof SSLException ? 268435462 : 
                268435459,
            true, 
            -1L
        );
    }
    
    @Override
    public void onSessionError(SyncException error) {
        // Starts from a generic session-level code, which is kept when getError() returns null.
        // Every path reports the error as fatal with database id -1.
        int errorCode = 536870919;
        int errorLevel = LEVEL_SESSION;
        SyncException.Error errorType = error.getError();
        if (errorType != null) {
            switch (errorType) {
            case Aborted: errorCode = 536870920; break;
            case Suspended: errorCode = 536870921; break;
            case AuthenticationFailed: errorCode = SESSION_SYNCML | SyncMLErrorCodes.InvalidCredentials.code(); break;
            case AuthenticationRequired: errorCode = SESSION_SYNCML | SyncMLErrorCodes.MissingCredentials.code(); break;
            case AuthenticationUnknown: errorCode = SESSION_SYNCML | SyncMLErrorCodes.Forbidden.code(); break;
            case RepresentationError: errorCode = 536870915; break;
            case ServerBusy: errorCode = SESSION_SYNCML | SyncMLErrorCodes.InProgress.code(); break;
            case ServerErrorUnsupportedProtocol: errorCode = SESSION_SYNCML | SyncMLErrorCodes.ProtocolVersionNotSupported.code(); break;
            case ServerErrorUnsupportedVersion: errorCode = SESSION_SYNCML | SyncMLErrorCodes.DTDVersionUnsupported.code(); break;
            // Transport-related error types switch the level to LEVEL_TRANSPORT and reuse the
            // fixed codes from onTransportError.
            case TransportError: 
                errorCode = 268435459; 
                errorLevel = LEVEL_TRANSPORT;
                break;
            case TransportRedirect: 
                errorCode = 268435463; 
                errorLevel = LEVEL_TRANSPORT;
                break;
            case TransportURIMalformed: 
                errorCode = 268435460; 
                errorLevel = LEVEL_TRANSPORT;
                break;
            // Reported at LEVEL_DATABASE, yet the database id stays -1 because no StoreSettings is
            // available here.
            case StoreError:
                errorCode = 1073741825; 
                errorLevel = LEVEL_DATABASE;
                break;
            case StoreFailed: errorCode = 536870914; break;
            case StoreMalformedItemReceived: 
                errorCode = DATA_STORE_SYNCML | SyncMLErrorCodes.UnsupportedMediaType.code();
                errorLevel = LEVEL_DATABASE;
                break;
            case StoreRequired: errorCode = 536870913; break;
            // Error types not listed above use their own code when it lies in 300..599; for
            // example, 503 gives SESSION_SYNCML | 503. Otherwise the generic default code stays.
            default: 
                if (errorType.getCode() > 299 && errorType.getCode() < 600) errorCode = SESSION_SYNCML | errorType.getCode();
            }
        }
        onError(errorLevel, errorCode, true, -1L);
    }

    @Override
    public void onServerDeviceInformation(ClientSettings clientSettings, DevInf deviceInformation) {
        // The settings loader is called outside the lock and before any listener.
        mSettingsLoader.onServerDeviceInformation(clientSettings, mUri, deviceInformation);
        synchronized (this) {
            if (mDevInfListeners != null) {
                // Listeners run while the lock is held, so add and remove calls from other threads
                // wait until every listener returns.
                for (OMADSDevInfListener listener : mDevInfListeners) listener.onDevInf(mUri, clientSettings, deviceInformation);
            }
        }
    }
    
    /**
     * The fatal flag goes only to the callback list; listeners get the level, code and database
     * id. The callback list is called after the lock is released.
     */
    public void onError(int level, int errorCode, boolean fatal, long databaseId) {
        synchronized (this) {
            if (mErrorListeners != null) for (OMADSErrorListener listener : mErrorListeners) listener.onError(mUri, level, errorCode, databaseId);
        }
        mCallbackList.onSynchronizationError(mUriStr, level, errorCode, fatal, databaseId);
    }
    
    @SuppressWarnings("unchecked")
    protected long id(StoreSettings settings) {
        Store<Item> store = settings.getStore();
        return store instanceof SyncStore ? ((SyncStore) store).getDatabaseId() : -1L;
    }
    
    // Maps the protocol's item operation to the callback's change type
    protected int type(int operation) {
        // Operations 1 and 2 pass through, 3 and 4 are swapped, and any other value maps to 0; for
        // example, operation 3 is reported as 4.
        switch (operation) {
        case 1: return 1;
        case 2: return 2;
        case 3: return 4;
        case 4: return 3;
        default: return 0;
        }
    }

}
