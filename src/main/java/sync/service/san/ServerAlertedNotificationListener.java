/*
 * Collects what the parser reports while it decodes a server alerted notification, so the receiver
 * can decide whether and how to start a sync. The parser calls the callback methods: onHeader
 * looks up the matching server account in the content provider, hands its password and nonce back
 * to the parser, and stores the account, UI mode and session id; the other callbacks record
 * validity, authentication and which databases the server named. The receiver then reads the
 * results through the getters. Fields start out as valid, authenticated and synchronize-all until
 * a callback clears them.
 */
package sync.service.san;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.IOException;
import java.util.HashMap;

import se.melterel.keso.sync.san.ServerAlertedNotification;

import sync.service.log.Log;
import sync.service.provider.Account;

/**
 * Class for listening on a Server Alerted Notification. This is used in case the ServerAlertedNotification.Listener
 * callbacks need to query the database.
 */
public class ServerAlertedNotificationListener implements ServerAlertedNotification.Listener {

    /*
     * These are the indices of the different data kept for the Account table in PROJECTION.
     */
    protected static final int PROJECTION_IDX_ID            = 0;
    /**
     * Each index must equal the position of its column in PROJECTION; reordering one without the
     * other reads the wrong column.
     */
    protected static final int PROJECTION_IDX_SERVERPASSWORD= 1;
    protected static final int PROJECTION_IDX_SERVER_ALERTED_SYNC = 2;
    protected static final int PROJECTION_IDX_SERVERNONCE   = 3;
    protected static final int PROJECTION_IDX_NAME          = 4;
     
    /*
     * The projection used for retrieving server data from the database with the query method.
     */
    protected static final String PROJECTION[] = new String[] {
        "_id",
        "_serverpassword",
        "_remotesync",
        "_servernonce",
        "_name",
    };

    /**
     * Columns read from the account's database rows in getDatabasesToSynchronize, addressed by the
     * two index fields below.
     */
    protected final String DB_PROJECTION[] = new String[] {
            "_id",
            "_serveruri",
    };

    /**
     * Column 0 is "_id", the database row's own id, and that is the value
     * getDatabasesToSynchronize returns.
     */
    protected final int DB_PROJECTION_IDX_ACCOUNT_ID    = 0;
    protected final int DB_PROJ_IDX_DB_URI              = 1;
    protected final String TAG                          = "SYNCML/SAN";
    protected Context mContext;
    protected ServerAlertedNotification mParser;
    protected boolean mValid;
    protected boolean mAuthenticated;
    protected boolean mSynchronizeAll;
    protected Uri mAccountUri;
    protected String mAccountName;
    protected long mAccountId;
    /**
     * Taken from the account's _remotesync column; mustAsk returns false only when this equals 2,
     * so the default of 1 means ask.
     */
    protected int mAllowServerAlertedSync;
    protected int mUiMode;
    /**
     * Stays null until onSynchronize; keys are the server URIs passed to onAccount, and each value
     * repeats its key, so the map works as a set.
     */
    protected HashMap<String,String> mDatabases;
    protected int mSessionId;
    
    /**
     * An mAccountId of -1 marks that no account was loaded, which getDatabasesToSynchronize checks
     * before querying.
     */
    public ServerAlertedNotificationListener(Context context, ServerAlertedNotification parser) {
        this.mContext      = context;
        this.mParser       = parser;
        this.mValid        = true;
        this.mAuthenticated = true;
        this.mSynchronizeAll = true;
        this.mAccountUri   = null;
        this.mAccountId    = -1;
        this.mAllowServerAlertedSync = 1;
        this.mUiMode       = 0;
        this.mDatabases = null;
    }
    
    protected boolean isValid() {
        return this.mValid;
    }

    protected boolean isAuthenticated() {
        return this.mAuthenticated;
    }

    protected boolean synchronizeAll() {
        return this.mSynchronizeAll;
    }

    protected Uri getAccountUri() {
        return this.mAccountUri;
    }
    
    protected String getAccountName() {
        return this.mAccountName;
    }

    /**
     * True when authentication failed or the account's alert setting is anything but 2; with no
     * account row found, the default 1 keeps this true.
     */
    protected boolean mustAsk() {
        return !this.mAuthenticated ||
                (this.mAllowServerAlertedSync != 2);
    }
    
    protected int getSessionId() {
        return this.mSessionId;
    }
    
    protected int getUiMode() {
        return this.mUiMode;
    }
    
    /**
     * Returns null when no onSynchronize call created the map or no account was loaded. Otherwise
     * it queries the account's database rows and keeps the ids of rows whose _serveruri was named
     * in onAccount. For example, 3 rows of which 2 match fill 2 of 3 slots, and a 2-long copy is
     * returned.
     */
    protected long[] getDatabasesToSynchronize() {
        if (mDatabases != null && mAccountId >= 0) {
            final ContentResolver cr = mContext.getContentResolver();
            // Get the databases for this account
            Uri dbsUri = Account.Database.CONTENT_URI;
            String where = "_accountid=" + mAccountId;
            Cursor cursor = cr.query(dbsUri, this.DB_PROJECTION, where, null, null);
            
            if (cursor != null) {
                // The row count is an upper bound; i counts only the matching rows written so far.
                long[] databases = new long[cursor.getCount()];
                int i = 0;
                try {
                    if (cursor.moveToFirst()) {
                        do {
                            String serverUri = cursor.getString(DB_PROJ_IDX_DB_URI);
                            if (serverUri != null && mDatabases.containsKey(serverUri)) {
                                databases[i++] = cursor.getLong(this.DB_PROJECTION_IDX_ACCOUNT_ID);
                            }
                        } while (cursor.moveToNext());
                    }
                } finally {
                    cursor.close();
                }
                // The array is returned as is only when every row matched; zero matches yields an
                // empty array, not null.
                if (i == databases.length) {
                    return databases;
                } else {
                    long[] both = new long[i];
                    System.arraycopy(databases, 0, both, 0, i);
                    return both;
                }
            }
        }
        return null;
    }
    
    /**
     * Finds a server account whose column named by key equals serverId, skipping accounts whose
     * _remotesync is 0. The column name is concatenated into the selection, while serverId is
     * bound as an argument. Only the first matching row is used. Returns false, changing no state,
     * when no row matches.
     */
    protected boolean loadServerId(String key, String serverId) {
        boolean serverIdFound = true;
        ContentResolver cr = mContext.getContentResolver();
        Cursor cursor = cr.query(Account.Server.CONTENT_URI, 
                PROJECTION, key + "=? AND _remotesync!=0",
                new String[] {serverId}, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                mAccountId = cursor.getLong(PROJECTION_IDX_ID);
                mAccountUri = ContentUris.withAppendedId(Account.Server.CONTENT_URI, mAccountId);
                mAccountName = cursor.getString(PROJECTION_IDX_NAME);
                // A null alert setting keeps the default of 1, so mustAsk stays true.
                if (!cursor.isNull(PROJECTION_IDX_SERVER_ALERTED_SYNC)) {
                    mAllowServerAlertedSync = cursor.getInt(PROJECTION_IDX_SERVER_ALERTED_SYNC);
                }
                mParser.setServerIdentifier(serverId);
                mParser.setPassword(cursor.getString(PROJECTION_IDX_SERVERPASSWORD));
                // A nonce that cannot be decoded is only logged; loading still counts as found.
                try {
                    mParser.setNonceAsBase64(cursor.getString(PROJECTION_IDX_SERVERNONCE));
                } catch (IOException e) {
                    Log.error(TAG, "Bad nonce set");
                }
            } else {
                Log.debug(TAG, "Could not find serverId=" + serverId + " for key=" + key);
                serverIdFound = false;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return serverIdFound;
    }

    public void onHeader(String serverIdentifier, int sanVersion, int uiMode, int mimeToken, int sessionId) {
        Log.debug(TAG, "onHeader() ENTER: serverId=" + serverIdentifier +
                " version=" + sanVersion + " uiMode=" + uiMode + " initiator=" + mimeToken + " sessionId=" + sessionId);
        // Try each key in turn until a matching server is found
        if (!loadServerId("_provisioningid", serverIdentifier) &&
                !loadServerId("_serveruri", serverIdentifier)) {
            // Reached only when the first two keys found nothing; if this also fails, mAccountUri
            // stays null and the receiver aborts.
            loadServerId("_serveruser", serverIdentifier);
        }
        this.mUiMode = uiMode;
        this.mSessionId = sessionId;
    }

    public void onAuthenticationFailed(String serverIdentifier) {
        Log.debug(TAG, "onAuthenticationFailed() ENTER: serverId=" + serverIdentifier);
        // Parsing goes on after a failure; clearing this flag makes mustAsk true.
        this.mAuthenticated = false;
    }

    public void onAuthenticationSuccessful(String serverIdentifier) {
        Log.debug(TAG, "onAuthenticationSuccessful() ENTER: serverId=" + serverIdentifier);
    }

    public void onMalformedNotification() {
        Log.debug(TAG, "onMalformedNotification() ENTER");
        this.mValid = false;
    }

    public void onSynchronize(String serverIdentifier, int serverUrisCount) {
        Log.debug(TAG, "onSynchronize() ENTER: serverId=" + serverIdentifier + " count=" + serverUrisCount);
        // Creates the map that onAccount fills, so this must run before any onAccount call.
        this.mSynchronizeAll = false;
        this.mDatabases = new HashMap<String,String>();
    }

    public void onSynchronizeAll(String serverIdentifier) {
        Log.debug(TAG, "onSynchronizeAll() ENTER: serverId=" + serverIdentifier);
        this.mSynchronizeAll = true;
    }

    public void onAccount(int syncTypes, int accountInformation, String serverUri) {
        Log.debug(TAG, "onAccount() ENTER: syncType=" + syncTypes + " mimeToken=" + accountInformation + " serverUri=" + serverUri);
        // A URI sent twice is stored once.
        this.mDatabases.put(serverUri,serverUri);
    }

    public void onVendorSpecific(byte[] data, int offset, int count) {
        Log.debug(TAG, "onVendorSpecific() ENTER");
    }
}
