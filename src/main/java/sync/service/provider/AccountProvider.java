/*
 * Exposes one SQLite database through content URIs: sync accounts, the sync databases belonging to
 * each account, a registry of syncable sources, a read-only view joining databases with registry
 * entries, and suspension rows. Every request is first resolved by uriMatcher to an integer code,
 * and the code picks the table, the id filters taken from path segments and any lock clause. Plain
 * paths add lock clauses so rows of an update- or delete-locked account are skipped, while
 * "protected/" paths omit them. The InTransaction wrappers run the internal methods and then
 * reschedule or deschedule repeating synchronizations. The internal methods notify content
 * observers and call the modification hooks unless the URI carries self=true. onCreate must run
 * before any request, because it creates the helper and the repeating synchronization manager.
 */
package sync.service.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

import sync.service.SyncApplication;
import sync.service.SyncResources;
import sync.service.log.Log;
import sync.service.maintenance.RepeatingSynchronizationManager;
import sync.service.maintenance.StaticMaintenanceManager;

/**
 * A provider covering sync framework accounts and sync databases.
 */
public class AccountProvider extends SQLiteProvider implements AccountDatabaseHelper.AccountListener {

    static final String TAG = "SYNCML/PROVIDER";

    public static final String DB_NAME = "sync_account.db";

    public static final int DB_VERSION = 22;

    /**
     * The table name doubles as the URI path segment registered in uriMatcher, so renaming it
     * changes both the schema name and the public URIs.
     */
    public static final String ACCOUNT_TABLE = "server";

    public static final String DATABASE_TABLE = "database";

    protected static final String MAPPING_TABLE = "mappings";

    protected static final String SESSION_TABLE = "sessions";

    /**
     * Also used as the URI path segment for suspension rows, both standalone and nested under a
     * database id.
     */
    public static final String SUSPEND_TABLE = "sr";

    /**
     * The registry specifies the general synchronization capabilities of the various providers/services/adapters.
     */
    public static final String REGISTRY_TABLE = "registry";

    /**
     * Only ever queried here; the insert, update and delete switches have no case for the view
     * codes, so writes to these paths reach the default branch and throw.
     */
    protected static final String DATABASE_REGISTRY_VIEW = "database_registry";

    public static final String HASH_TABLE = "hash";

    protected static final String ACCOUNT_RESTRICTED = "_name,_icon,_provisioningid,_updatelock,_serveruri,_deletelock,_clientuser,_clientpassword,_serveruser,_serverpassword";

    protected static final String DATABASE_RESTRICTED = "_serveruri,_serveruser,_serverpassword";

    /**
     * Correlated subquery evaluated per database row: it is true only while the owning account's
     * _updatelock is 0. Because it names DATABASE_TABLE unaliased, it works only in statements run
     * directly on that table, and locked rows are silently left out instead of raising an error.
     */
    protected static final String DATABASE_UPDATE_LOCK = "(SELECT _updatelock FROM " + ACCOUNT_TABLE
            + " WHERE _id=" + DATABASE_TABLE + "._accountid)=0";

    /**
     * Same correlated check as the update lock, but on _deletelock; appended to database deletes
     * so rows of a delete-locked account are left out of the WHERE result.
     */
    protected static final String DATABASE_DELETE_LOCK = "(SELECT _deletelock FROM " + ACCOUNT_TABLE
            + " WHERE _id=" + DATABASE_TABLE + "._accountid)=0";

    /**
     * Query parameter read with Boolean.valueOf: only "true" (any case) gives true, and a missing
     * parameter (null) gives false. When true, the onAccountsModified and onDatabasesModified
     * hooks are skipped.
     */
    protected static final String SELF_MODIFICATION = "self";

    /**
     * UriMatcher's "#" matches a segment made only of digits, which is why ids taken from these
     * segments are later concatenated into SQL as plain text.
     */
    protected static final String ID_WILDCARD = "/#";

    /**
     * Match codes for unlocked paths. In "protected/" paths the leading "protected" segment shifts
     * the account or database id from path index 1 to index 2, and each method picks the index
     * from the match code.
     */
    protected static final int ACCOUNT = 1;

    protected static final int ACCOUNT_ID = 2;

    protected static final int DATABASE = 3;

    protected static final int DATABASE_ID = 4;

    protected static final int DATABASE_BY_ACCOUNT = 5;

    protected static final int DATABASE_ID_BY_ACCOUNT = 6;

    protected static final int REGISTRY = 7;

    protected static final int REGISTRY_ID = 8;

    protected static final int DATABASE_REGISTRY = 9;

    protected static final int DATABASE_REGISTRY_ID = 10;

    protected static final int DATABASE_REGISTRY_ID_BY_ACCOUNT = 11;

    protected static final int DATABASE_REGISTRY_BY_ACCOUNT = 12;

    // editable suspensions
    protected static final int SUSPEND = 13;

    protected static final int SUSPEND_BY_ID = 14;

    protected static final int SUSPEND_BY_DATABASE = 15;

    protected static final int SUSPEND_BY_DATABASE_ID = 16;

    // protected suspensions
    protected static final int SUSPEND_BY_PROTECTED_DATABASE = 17;

    protected static final int SUSPEND_BY_PROTECTED_DATABASE_ID = 18;

    // protected tuples matchers
    protected static final int PROTECTED_ACCOUNT = 100;

    /**
     * Protected codes are kept far from the 1..18 range so they cannot clash with the codes of
     * plain paths.
     */
    protected static final int PROTECTED_ACCOUNT_ID = 200;

    protected static final int PROTECTED_DATABASE = 300;

    protected static final int PROTECTED_DATABASE_ID = 400;

    protected static final int PROTECTED_DATABASE_BY_ACCOUNT = 500;

    protected static final int PROTECTED_DATABASE_ID_BY_ACCOUNT = 600;

    protected static final String VERIFY_ACCOUNT = "SELECT _updatelock FROM " + ACCOUNT_TABLE + " WHERE _id=?";

    protected static final String VERIFY_DATABASE = "SELECT _updatelock FROM " + ACCOUNT_TABLE + " INNER JOIN "
            + DATABASE_TABLE + " ON " + DATABASE_TABLE + "._accountid=" + ACCOUNT_TABLE + "._id WHERE "
            + DATABASE_TABLE + "._id=?";

    /**
     * Shared by every instance and filled once in the static block; the match codes it returns
     * drive every switch in this class.
     */
    protected static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    protected static final HashMap<String, String> ACCOUNT_PROJECTION;

    protected static final HashMap<String, String> DATABASE_PROJECTION;

    protected static final HashMap<String, String> REGISTRY_PROJECTION;

    protected static final HashMap<String, String> DATABASE_REGISTRY_PROJECTION;

    protected static final HashMap<String, String> SUSPEND_PROJECTION;

    static {

        // Each plain path is registered next to its "protected/" twin; they differ only in whether
        // the write methods add lock clauses.
        uriMatcher.addURI(Account.AUTHORITY, ACCOUNT_TABLE, ACCOUNT);
        uriMatcher.addURI(Account.AUTHORITY, "protected/" + ACCOUNT_TABLE, PROTECTED_ACCOUNT);

        uriMatcher.addURI(Account.AUTHORITY, ACCOUNT_TABLE + ID_WILDCARD, ACCOUNT_ID);
        uriMatcher.addURI(Account.AUTHORITY, "protected/" + ACCOUNT_TABLE + ID_WILDCARD, PROTECTED_ACCOUNT_ID);

        // Yields segments [server, id, database], so the account id is at index 1, or at index 2
        // for the protected form.
        uriMatcher.addURI(Account.AUTHORITY, ACCOUNT_TABLE + ID_WILDCARD + "/" + DATABASE_TABLE, DATABASE_BY_ACCOUNT);
        uriMatcher.addURI(Account.AUTHORITY, "protected/" + ACCOUNT_TABLE + ID_WILDCARD + "/" + DATABASE_TABLE,
                PROTECTED_DATABASE_BY_ACCOUNT);

        uriMatcher.addURI(Account.AUTHORITY, ACCOUNT_TABLE + ID_WILDCARD + "/" + DATABASE_TABLE + ID_WILDCARD,
                DATABASE_ID_BY_ACCOUNT);
        uriMatcher.addURI(Account.AUTHORITY, "protected/" + ACCOUNT_TABLE + ID_WILDCARD + "/" + DATABASE_TABLE + ID_WILDCARD,
                PROTECTED_DATABASE_ID_BY_ACCOUNT);

        uriMatcher.addURI(Account.AUTHORITY, DATABASE_TABLE, DATABASE);
        uriMatcher.addURI(Account.AUTHORITY, "protected/" + DATABASE_TABLE, PROTECTED_DATABASE);

        uriMatcher.addURI(Account.AUTHORITY, DATABASE_TABLE + ID_WILDCARD, DATABASE_ID);
        uriMatcher.addURI(Account.AUTHORITY, "protected/" + DATABASE_TABLE + ID_WILDCARD, PROTECTED_DATABASE_ID);

        uriMatcher.addURI(Account.AUTHORITY, REGISTRY_TABLE, REGISTRY);
        uriMatcher.addURI(Account.AUTHORITY, REGISTRY_TABLE + ID_WILDCARD, REGISTRY_ID);

        // "registry" is not digits, so database/registry cannot be taken for database/# and vice
        // versa.
        uriMatcher.addURI(Account.AUTHORITY, DATABASE_TABLE + "/" + REGISTRY_TABLE, DATABASE_REGISTRY);
        uriMatcher.addURI(Account.AUTHORITY, ACCOUNT_TABLE + ID_WILDCARD + "/" + DATABASE_TABLE + "/"
                + REGISTRY_TABLE, DATABASE_REGISTRY_BY_ACCOUNT);

        uriMatcher.addURI(Account.AUTHORITY, DATABASE_TABLE + "/" + REGISTRY_TABLE + ID_WILDCARD, DATABASE_REGISTRY_ID);
        uriMatcher.addURI(Account.AUTHORITY, ACCOUNT_TABLE + ID_WILDCARD + "/" + DATABASE_TABLE + "/"
                + REGISTRY_TABLE + ID_WILDCARD, DATABASE_REGISTRY_ID_BY_ACCOUNT);

        uriMatcher.addURI(Account.AUTHORITY, SUSPEND_TABLE, SUSPEND);
        uriMatcher.addURI(Account.AUTHORITY, SUSPEND_TABLE + ID_WILDCARD, SUSPEND_BY_ID);
        // Suspension rows nested under a database id; the id is filtered against _databaseid, at
        // index 1 or, for the protected form, index 2.
        uriMatcher.addURI(Account.AUTHORITY, DATABASE_TABLE + ID_WILDCARD + "/" + SUSPEND_TABLE, SUSPEND_BY_DATABASE);
        uriMatcher.addURI(Account.AUTHORITY, "protected/" + DATABASE_TABLE + ID_WILDCARD + "/" + SUSPEND_TABLE,
                SUSPEND_BY_PROTECTED_DATABASE);
        uriMatcher.addURI(Account.AUTHORITY, DATABASE_TABLE + ID_WILDCARD + "/" + SUSPEND_TABLE + ID_WILDCARD,
                SUSPEND_BY_DATABASE_ID);
        uriMatcher.addURI(Account.AUTHORITY, "protected/" + DATABASE_TABLE + ID_WILDCARD + "/" + SUSPEND_TABLE
                + ID_WILDCARD, SUSPEND_BY_PROTECTED_DATABASE_ID);

        // Columns common to accounts and databases. Each map is an identity mapping;
        // SQLiteQueryBuilder uses it to reject requested columns that are not listed and to expand
        // a null projection to all listed columns.
        HashMap<String, String> projection = new HashMap<String, String>();
        projection.put("_id", "_id");
        projection.put("_created", "_created");
        projection.put("_lastmodified", "_lastmodified");
        projection.put("_lastsynchronized", "_lastsynchronized");
        projection.put("_serveruri", "_serveruri");
        projection.put("_serveruser", "_serveruser");
        projection.put("_serverpassword", "_serverpassword");
        projection.put("_serverauthmethod", "_serverauthmethod");
        projection.put("_servernonce", "_servernonce");
        projection.put("_clientuser", "_clientuser");
        projection.put("_clientpassword", "_clientpassword");
        projection.put("_clientauthmethod", "_clientauthmethod");
        projection.put("_clientnonce", "_clientnonce");
        projection.put("_metaid", "_metaid");
        projection.put("_metainformation", "_metainformation");
        projection.put("_enabled", "_enabled");
        // A copy is taken so that the account-only columns added below do not leak into the shared
        // base map used for databases.
        ACCOUNT_PROJECTION = new HashMap<String, String>(projection);

        ACCOUNT_PROJECTION.put("_verproto", "_verproto");
        ACCOUNT_PROJECTION.put("_devinfsent", "_devinfsent");
        ACCOUNT_PROJECTION.put("_devinfreceived", "_devinfreceived");
        ACCOUNT_PROJECTION.put("_icon", "_icon");
        ACCOUNT_PROJECTION.put("_name", "_name");
        ACCOUNT_PROJECTION.put("_updatelock", "_updatelock");
        ACCOUNT_PROJECTION.put("_deletelock", "_deletelock");
        ACCOUNT_PROJECTION.put("_roaming", "_roaming");
        ACCOUNT_PROJECTION.put("_provisioningid", "_provisioningid");
        ACCOUNT_PROJECTION.put("_repeatstart", "_repeatstart");
        ACCOUNT_PROJECTION.put("_repeattype", "_repeattype");
        ACCOUNT_PROJECTION.put("_repeatenabled", "_repeatenabled");
        ACCOUNT_PROJECTION.put("_remotesync", "_remotesync");
        ACCOUNT_PROJECTION.put("_autosync", "_autosync");
        ACCOUNT_PROJECTION.put("_valid", "_valid");

        // Built from the shared base map, not from ACCOUNT_PROJECTION, so account-only columns
        // such as _name or _updatelock cannot be requested on database URIs.
        DATABASE_PROJECTION = new HashMap<String, String>(projection);
        DATABASE_PROJECTION.put("_accountid", "_accountid");
        DATABASE_PROJECTION.put("_registryid", "_registryid");
        DATABASE_PROJECTION.put("_serveranchor", "_serveranchor");
        DATABASE_PROJECTION.put("_clientanchor", "_clientanchor");
        DATABASE_PROJECTION.put("_synctype", "_synctype");
        // Databases carry their own _autosync besides the account-level one; updateInternal lets
        // it change on single database rows without checking the account lock.
        DATABASE_PROJECTION.put("_autosync", "_autosync");
        DATABASE_PROJECTION.put("_suspended", "_suspended");

        REGISTRY_PROJECTION = new HashMap<String, String>();
        REGISTRY_PROJECTION.put("_id", "_id");
        REGISTRY_PROJECTION.put("_changelog", "_changelog");
        REGISTRY_PROJECTION.put("_clienturi", "_clienturi");
        REGISTRY_PROJECTION.put("_description", "_description");
        REGISTRY_PROJECTION.put("_icon", "_icon");
        REGISTRY_PROJECTION.put("_mimeType", "_mimeType");
        REGISTRY_PROJECTION.put("_name", "_name");
        REGISTRY_PROJECTION.put("_packagename", "_packagename");
        REGISTRY_PROJECTION.put("_classname", "_classname");
        REGISTRY_PROJECTION.put("_authority", "_authority");
        REGISTRY_PROJECTION.put("_syncable", "_syncable");

        // View columns are the database columns plus the registry descriptive columns; _id comes
        // from the database side of the map, and that _id is what the view id URIs filter on.
        DATABASE_REGISTRY_PROJECTION = new HashMap<String, String>(DATABASE_PROJECTION);
        DATABASE_REGISTRY_PROJECTION.put("_changelog", "_changelog");
        DATABASE_REGISTRY_PROJECTION.put("_clienturi", "_clienturi");
        DATABASE_REGISTRY_PROJECTION.put("_description", "_description");
        DATABASE_REGISTRY_PROJECTION.put("_icon", "_icon");
        DATABASE_REGISTRY_PROJECTION.put("_mimeType", "_mimeType");
        DATABASE_REGISTRY_PROJECTION.put("_name", "_name");
        DATABASE_REGISTRY_PROJECTION.put("_packagename", "_packagename");
        DATABASE_REGISTRY_PROJECTION.put("_classname", "_classname");
        DATABASE_REGISTRY_PROJECTION.put("_authority", "_authority");
        DATABASE_REGISTRY_PROJECTION.put("_syncable", "_syncable");

        // Suspension rows are keyed by _databaseid and _itemid; inserts into this table use
        // replace, so a conflicting row is overwritten rather than rejected.
        SUSPEND_PROJECTION = new HashMap<String, String>();
        SUSPEND_PROJECTION.put("_id", "_id");
        SUSPEND_PROJECTION.put("_databaseid", "_databaseid");
        SUSPEND_PROJECTION.put("_crc", "_crc");
        SUSPEND_PROJECTION.put("_itemid", "_itemid");
        SUSPEND_PROJECTION.put("_received", "_received");
        SUSPEND_PROJECTION.put("_deleted", "_deleted");

    }

    /**
     * Created in onCreate; the InTransaction wrappers call it after account changes to keep
     * repeating synchronization schedules in step with the server table.
     */
    protected RepeatingSynchronizationManager mRepeatingSynchronizationManager;

    /**
     * True when no maintenance service is configured. Registry rows are then filled directly at
     * bootstrap, and update or delete requests on registry URIs are refused.
     */
    protected boolean mStaticInitialization;

    /**
     * Shared helper obtained with getInstance; it also supplies the prepared insert helpers for
     * each table used by insertInternal.
     */
    private AccountDatabaseHelper helper;

    public AccountProvider() {
        super(5000L);
    }

    @Override
    public boolean onCreate() {
        /*
         * Without a maintenance service the registry is initialized statically
         */
        mStaticInitialization = SyncApplication.getSyncResources(getContext()).getMaintenanceService() == null;

        // Registering as listener lets the helper call onBootstrapDatabase and onUpgraded on this
        // provider.
        helper = AccountDatabaseHelper.getInstance(getContext());
        helper.addListener(this);

        // The manager reads and writes through the internal methods, not the InTransaction
        // wrappers, so its own writes do not trigger another reschedule. Its updates pass a null
        // selection, so only the URI's id and lock rules restrict them, and without self=true they
        // still fire the modification hooks.
        mRepeatingSynchronizationManager = new RepeatingSynchronizationManager(getContext()) {

            @Override
            @SuppressWarnings("synthetic-access")
            protected void update(Uri uri, ContentValues values) {
                AccountProvider.this.updateInternal(AccountProvider.this.getDatabase(), uri, values, null, null);
            }

            @Override
            @SuppressWarnings("synthetic-access")
            protected Cursor query(Uri uri, String[] projection, String selection, String[] arguments) {
                return AccountProvider.this.queryInternal(AccountProvider.this.getDatabase(), uri, projection,
                        selection, arguments, null);
            }

        };
        return true;
    }

    @Override
    protected SQLiteOpenHelper getDatabaseHelper() {
        return helper;
    }

    /**
     * Runs deleteInternal and adjusts schedules only when at least one row was removed. A
     * collection delete renews every schedule, a single account drops its own schedule, and
     * database or suspension deletes leave schedules untouched.
     */
    @Override
    protected int deleteInTransaction(Uri url, String selection, String[] selectionArgs) {

        int result;
        if ((result = deleteInternal(url, selection, selectionArgs)) > 0) {

            // The URL is matched again here because deleteInternal keeps its match code to itself.
            switch (uriMatcher.match(url)) {
            case ACCOUNT:
            case PROTECTED_ACCOUNT:

                /*
                 * This uri might have modified a multitude of rows; renew all repeating synchronization requests
                 */
                mRepeatingSynchronizationManager.rescheduleAll();
                break;

            // Removes the schedule for this one account URL; the false argument is passed
            // unchanged in every deschedule call in this class.
            case ACCOUNT_ID:

                mRepeatingSynchronizationManager.deschedule(url, false);
                break;

            case PROTECTED_ACCOUNT_ID:

                mRepeatingSynchronizationManager.deschedule(url, false);
                break;

            }

        }

        return result;

    }

    /**
     * Removes one or more rows from the database. The affected rows are identified by the specified URL and selection.
     * 
     * @param url
     *            a query URL
     * @param selection
     *            an SQL selection clause
     * @param selectionArgs
     *            optional arguments (if '?' are used in the selection clause)
     * @return number of affected rows
     */
    protected int deleteInternal(Uri url, String selection, String[] selectionArgs) {

        // Builds the table and WHERE clause from the match code, deletes, then notifies. Unlocked
        // cases add their lock clause and fall through into their protected twin, which adds the
        // id filters. Example: server/7 with selection "_name=?" becomes "_deletelock='0' AND
        // (_name=?)" and then "_id='7' AND (_deletelock='0' AND (_name=?))".
        boolean notifyAccounts, notifyDatabases;
        int match, result;

        boolean rescheduleAccounts = false;

        notifyAccounts = true;
        notifyDatabases = true;

        String table;

        // Read before the switch so that the hooks can be skipped after the delete when the caller
        // marked the change as its own.
        boolean self = Boolean.valueOf(url.getQueryParameter(SELF_MODIFICATION));

        switch (match = uriMatcher.match(url)) {

        // all accounts ...

        case ACCOUNT:

            // The lock value is escaped as a quoted string, producing the clause _deletelock='0'.
            selection = adjustSelection("_deletelock", "0", selection);

        case PROTECTED_ACCOUNT:

            // Only collection deletes of accounts set this; it makes the method find an affected
            // account before its rows disappear.
            rescheduleAccounts = true;
            table = ACCOUNT_TABLE;
            notifyAccounts = true;
            notifyDatabases = true;

            break;

        // ... and all databases

        case DATABASE:

            // Adds the correlated delete-lock subquery, so databases of delete-locked accounts are
            // kept.
            selection = adjustSelection(DATABASE_DELETE_LOCK, selection);

        case PROTECTED_DATABASE:

            table = DATABASE_TABLE;
            notifyAccounts = false;
            notifyDatabases = true;

            break;

        // single account ...

        case ACCOUNT_ID:

            selection = adjustSelection("_deletelock", "0", selection);

        case PROTECTED_ACCOUNT_ID:

            table = ACCOUNT_TABLE;

            // Segment -1 means the last path segment, here the account id, e.g. "7" for server/7.
            selection = adjustSelection(url, -1, "_id", selection);
            notifyAccounts = true;
            notifyDatabases = true;
            break;

        // ... databases by account

        case DATABASE_BY_ACCOUNT:

            selection = adjustSelection(DATABASE_DELETE_LOCK, selection);

        case PROTECTED_DATABASE_BY_ACCOUNT:

            table = DATABASE_TABLE;

            // Index 2 for the protected form because "protected" takes segment 0: [protected,
            // server, 5, database] against [server, 5, database].
            selection = adjustSelection(url, match == PROTECTED_DATABASE_BY_ACCOUNT ? 2 : 1, "_accountid", selection);
            notifyAccounts = false;
            notifyDatabases = true;

            break;

        case DATABASE_ID_BY_ACCOUNT:

            selection = adjustSelection(DATABASE_DELETE_LOCK, selection);

        case PROTECTED_DATABASE_ID_BY_ACCOUNT:

            table = DATABASE_TABLE;

            // Both filters are applied, so a database id that belongs to another account matches
            // nothing and the delete removes zero rows.
            selection = adjustSelection(url, match == PROTECTED_DATABASE_ID_BY_ACCOUNT ? 2 : 1, "_accountid", selection);
            selection = adjustSelection(url, -1, "_id", selection);
            notifyAccounts = false;
            notifyDatabases = true;
            break;

        // databases ...

        case DATABASE_ID:

            selection = adjustSelection(DATABASE_DELETE_LOCK, selection);

        case PROTECTED_DATABASE_ID:

            table = DATABASE_TABLE;

            selection = adjustSelection(url, -1, "_id", selection);
            notifyAccounts = false;
            notifyDatabases = true;
            break;

        // ... registry ...

        case REGISTRY_ID:

            // The id filter is added, then the code falls into REGISTRY so that both paths share
            // the static-initialization check.
            selection = adjustSelection(url, -1, "_id", selection);

        case REGISTRY:

            // With static initialization the registry is filled only at bootstrap, so deleting its
            // rows is refused outright instead of returning zero.
            if (mStaticInitialization) {
                throw new UnsupportedOperationException("Not allowed to delete " + url + " (match=" + match + ")");
            }
            table = REGISTRY_TABLE;
            notifyAccounts = false;
            notifyDatabases = false;
            break;
            
        // ... suspensions
        case SUSPEND_BY_PROTECTED_DATABASE:
            
            // Suspension paths never add a lock clause, protected or not; the two forms differ
            // only in the segment index of the database id.
            selection = adjustSelection(url, 2, "_databaseid", selection);
            table = SUSPEND_TABLE;
            notifyAccounts = false;
            notifyDatabases = false;
            break;
        
        case SUSPEND_BY_PROTECTED_DATABASE_ID:
            
            selection = adjustSelection(url, -1, "_id", selection);
            selection = adjustSelection(url, 2, "_databaseid", selection);
            table = SUSPEND_TABLE;
            notifyAccounts = false;
            notifyDatabases = false;
            break;
            
        case SUSPEND_BY_DATABASE_ID:
            
            selection = adjustSelection(url, -1, "_id", selection);
            selection = adjustSelection(url, 1, "_databaseid", selection);
            table = SUSPEND_TABLE;
            notifyAccounts = false;
            notifyDatabases = false;
            break;
            
        case SUSPEND_BY_DATABASE:
            
            selection = adjustSelection(url, 1, "_databaseid", selection);
            table = SUSPEND_TABLE;
            notifyAccounts = false;
            notifyDatabases = false;
            break;
            
        case SUSPEND_BY_ID:
            
            selection = adjustSelection(url, -1, "_id", selection);
            
        case SUSPEND:
            
            table = SUSPEND_TABLE;
            notifyAccounts = false;
            notifyDatabases = false;
            break;

        // The view paths and any unmatched URL end here and raise UnsupportedOperationException.
        default:
            throw new UnsupportedOperationException("Cannot delete " + url + " (match=" + match + ")");
        }

        // The account URI must be looked up before the delete, because afterwards the matching
        // rows no longer exist to be read.
        Uri uri = null;
        if (rescheduleAccounts) {
            uri = this.getUriToDeschedule(table, selection, selectionArgs);
        }

        // The result counts only rows that passed every added clause, so a fully locked account
        // gives zero here instead of an error.
        result = getDatabase().delete(table, selection, selectionArgs);
        if (result > 0) {
            if (null != uri) {
                mRepeatingSynchronizationManager.deschedule(uri, false);
            }
            // Observers are notified on the request URL, and only when a row was actually removed.
            getContext().getContentResolver().notifyChange(url, null);
        }

        // The hooks get the provider's database; they fire for account or database changes but not
        // for registry or suspension deletes.
        if (!self && result > 0) {
            if (notifyAccounts) {
                onAccountsModified(getDatabase());
            }
            if (notifyDatabases) {
                onDatabasesModified(getDatabase());
            }
        }

        return result;
    }

    /**
     * Runs the delete's own table, selection and arguments as a query and builds a server content
     * URI from the first row ordered by _name. Only that one account is descheduled, however many
     * rows match. On no match, or on any exception (which is logged), it returns null and nothing
     * is descheduled.
     */
    private Uri getUriToDeschedule(String table, String selection, String[] selectionArgs) {

        Uri url = null;
        Cursor cursor = null;
        try {
            cursor = getDatabase().query(table, null, selection, selectionArgs, null, null, "_name ASC");
            if (cursor != null && cursor.moveToFirst()) {
                // create the URL of the first matching account
                long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                url = ContentUris.withAppendedId(Account.Server.CONTENT_URI, id);
            }
        } catch (Exception e) {
            Log.error(TAG, "failed to get uri to deschedule");
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return url;
    }

    /*
     * (non-Javadoc)
     * @see android.content.ContentProvider#getType(android.net.Uri)
     */
    @Override
    public String getType(Uri url) {

        // Maps each match code to a MIME type. Collection codes give a directory type and id codes
        // give an item type; registry URIs report the database types.
        switch (uriMatcher.match(url)) {

        case ACCOUNT:
        case PROTECTED_ACCOUNT:

            return Account.Server.CONTENT_TYPE;

        case ACCOUNT_ID:
        case PROTECTED_ACCOUNT_ID:

            return Account.Server.CONTENT_ITEM_TYPE;

        case DATABASE_BY_ACCOUNT:
        case PROTECTED_DATABASE_BY_ACCOUNT:
        case DATABASE:
        case PROTECTED_DATABASE:

            return Account.Database.CONTENT_TYPE;

        case DATABASE_ID_BY_ACCOUNT:
        case PROTECTED_DATABASE_ID_BY_ACCOUNT:
        case DATABASE_ID:
        case PROTECTED_DATABASE_ID:

            return Account.Database.CONTENT_ITEM_TYPE;

        case REGISTRY:

            return Account.Database.CONTENT_TYPE;

        case REGISTRY_ID:

            return Account.Database.CONTENT_ITEM_TYPE;

        case DATABASE_REGISTRY:
        case DATABASE_REGISTRY_BY_ACCOUNT:

            return Account.DatabaseRegistryView.CONTENT_TYPE;

        case DATABASE_REGISTRY_ID:
        case DATABASE_REGISTRY_ID_BY_ACCOUNT:

            return Account.DatabaseRegistryView.CONTENT_ITEM_TYPE;

        case SUSPEND:
        case SUSPEND_BY_DATABASE:
        case SUSPEND_BY_PROTECTED_DATABASE:

            return Account.SuspendResume.CONTENT_TYPE;

        case SUSPEND_BY_ID:
        case SUSPEND_BY_PROTECTED_DATABASE_ID:
        case SUSPEND_BY_DATABASE_ID:

            return Account.SuspendResume.CONTENT_ITEM_TYPE;

        default:
            // Unlike the other methods, an unknown URL raises IllegalArgumentException here rather
            // than UnsupportedOperationException.
            throw new IllegalArgumentException("Unknown " + url);
        }
    }

    /**
     * Runs insertInternal and, on success, renews every schedule for the account collection paths;
     * the ACCOUNT_ID case reschedules just the given URL.
     */
    @Override
    protected Uri insertInTransaction(Uri url, ContentValues values) {

        Uri uri;
        if ((uri = insertInternal(url, values)) != null) {

            switch (uriMatcher.match(url)) {
            case ACCOUNT:
            case PROTECTED_ACCOUNT:

                mRepeatingSynchronizationManager.rescheduleAll();
                break;

            case ACCOUNT_ID:
            case PROTECTED_ACCOUNT_ID:

                mRepeatingSynchronizationManager.reschedule(url);
            }

        }

        return uri;

    }

    /**
     * Chooses the prepared insert helper for the target table and fills in values implied by the
     * path. It rejects database inserts under an update-locked account, inserts or replaces the
     * row, and returns the request URL with the new row id appended.
     */
    private Uri insertInternal(Uri url, ContentValues values) {

        boolean notifyAccounts, notifyDatabases;
        DatabaseUtils.InsertHelper helper_insert;
        long id;
        int match;
        // The caller's ContentValues object is modified in place by several cases below (_valid
        // removed, _accountid set).
        boolean self = Boolean.valueOf(url.getQueryParameter(SELF_MODIFICATION));
        boolean replace = false;

        notifyAccounts = true;
        notifyDatabases = true;

        switch (match = uriMatcher.match(url)) {

        case ACCOUNT:

            // Callers cannot set _valid on insert; the column's default from the schema is used
            // instead.
            values.remove("_valid");
            helper_insert = helper.mAccountInsertHelper;
            notifyAccounts = true;
            notifyDatabases = true;
            break;

        case PROTECTED_ACCOUNT:

            values.remove("_valid");
            helper_insert = helper.mAccountInsertHelper;
            notifyAccounts = true;
            notifyDatabases = true;
            break;

        case PROTECTED_DATABASE_BY_ACCOUNT:

            // The account id from the path overrides any _accountid the caller supplied. The #
            // wildcard allows only digits, but a digit run too long for a long still makes
            // Long.valueOf throw NumberFormatException.
            values.put("_accountid", Long.valueOf(url.getPathSegments().get(2)));

        // Protected database inserts skip the update-lock check below.
        case PROTECTED_DATABASE:

            helper_insert = helper.mDatabaseInsertHelper;
            notifyAccounts = false;
            notifyDatabases = true;
            break;

        case DATABASE_BY_ACCOUNT:

            // Same as the protected form but with the account id at segment 1; control then falls
            // into the lock check.
            values.put("_accountid", Long.valueOf(url.getPathSegments().get(1)));

        case DATABASE:

            helper_insert = helper.mDatabaseInsertHelper;
            notifyAccounts = false;
            notifyDatabases = true;

            // Looks up the parent account's _updatelock using the _accountid now in values,
            // whether it came from the path or from the caller.
            Cursor query = getDatabase().query(
                ACCOUNT_TABLE,
                new String[] { "_updatelock" },
                "_id=?",
                new String[] { values.getAsString("_accountid") },
                null,
                null,
                null);

            try {
                // If no account row matches, moveToFirst is false and the insert goes ahead; it is
                // refused only when a matching account has a non-zero lock.
                if (query.moveToFirst() && (query.getLong(0) != 0)) {
                    throw new UnsupportedOperationException("Cannot insert into " + url + "; parent account is update-locked");
                }
            } finally {
                // Closed in finally so the cursor is released even when the lock exception is
                // thrown.
                query.close();
            }

            break;

        case REGISTRY:

            // Registry inserts are accepted even under static initialization, unlike registry
            // update and delete.
            helper_insert = helper.mRegistryInsertHelper;
            notifyAccounts = false;
            notifyDatabases = false;
            break;

        case SUSPEND:

            helper_insert = helper.mSuspendInsertHelper;
            // Replace means an existing suspension row with a conflicting key is overwritten
            // instead of making the insert fail.
            replace = true;
            notifyAccounts = false;
            notifyDatabases = false;
            break;

        default:
            throw new UnsupportedOperationException("Cannot insert into " + url);

        }

        if (replace) {
            id = helper_insert.replace(values);
        } else {
            id = helper_insert.insert(values);
        }

        // A negative row id means the insert helper could not insert the row; it is turned into an
        // SQLException so the caller sees a failure rather than a bogus URI.
        if (id < 0) {
            throw new SQLException("Unable to insert " + values + " into " + url + "(rowId=" + id + ")");
        }

        // E.g. server/5/database with new row 12 yields server/5/database/12, which itself matches
        // DATABASE_ID_BY_ACCOUNT for later reads.
        Uri uri = ContentUris.withAppendedId(url, id);
        getContext().getContentResolver().notifyChange(uri, null);

        if (!self) {
            if (notifyAccounts) {
                onAccountsModified(getDatabase());
            }
            if (notifyDatabases) {
                onDatabasesModified(getDatabase());
            }
        }

        return uri;
    }

    /*
     * (non-Javadoc)
     * @see android.content.ContentProvider#query(android.net.Uri, java.lang.String[], java.lang.String,
     * java.lang.String[], java.lang.String)
     */
    @Override
    public Cursor query(Uri url, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        return queryInternal(getDatabase(), url, projection, selection, selectionArgs, sortOrder);

    }

    /**
     * Takes the database as a parameter so the repeating synchronization manager can read through
     * the same handle. Each case sets the table, the projection map and id filters from the path;
     * the caller's selection is combined with those filters by the builder.
     */
    protected Cursor queryInternal(SQLiteDatabase database, Uri url, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        int match = uriMatcher.match(url);

        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();

        switch (match) {

        case ACCOUNT:
        case PROTECTED_ACCOUNT:

            builder.setTables(ACCOUNT_TABLE);
            builder.setProjectionMap(ACCOUNT_PROJECTION);
            break;

        case ACCOUNT_ID:
        case PROTECTED_ACCOUNT_ID:

            builder.setTables(ACCOUNT_TABLE);
            builder.setProjectionMap(ACCOUNT_PROJECTION);
            // The last segment passed the # wildcard, so it is digits only and is appended as
            // plain text without quoting.
            builder.appendWhere("_id=" + url.getLastPathSegment());

            break;

        case PROTECTED_DATABASE_BY_ACCOUNT:
        case DATABASE_BY_ACCOUNT:

            // The account filter is added first, then control falls into the plain database case,
            // which sets the table and projection.
            builder.appendWhere("_accountid=" + url.getPathSegments().get(match == PROTECTED_DATABASE_BY_ACCOUNT ? 2 : 1));

        case PROTECTED_DATABASE:
        case DATABASE:

            builder.setTables(DATABASE_TABLE);
            builder.setProjectionMap(DATABASE_PROJECTION);
            break;

        case PROTECTED_DATABASE_ID_BY_ACCOUNT:
        case DATABASE_ID_BY_ACCOUNT:

            builder.setTables(DATABASE_TABLE);
            builder.setProjectionMap(DATABASE_PROJECTION);
            builder.appendWhere("_accountid=" + url.getPathSegments().get(match == PROTECTED_DATABASE_ID_BY_ACCOUNT ? 2 : 1));
            // appendWhere concatenates text with no separator of its own, so the second condition
            // must start with " AND ".
            builder.appendWhere(" AND _id=" + url.getLastPathSegment());
            break;

        case PROTECTED_DATABASE_ID:
        case DATABASE_ID:

            builder.setTables(DATABASE_TABLE);
            builder.setProjectionMap(DATABASE_PROJECTION);
            builder.appendWhere("_id=" + url.getLastPathSegment());
            break;

        case REGISTRY:

            builder.setTables(REGISTRY_TABLE);
            builder.setProjectionMap(REGISTRY_PROJECTION);
            break;

        case REGISTRY_ID:

            builder.setTables(REGISTRY_TABLE);
            builder.setProjectionMap(REGISTRY_PROJECTION);
            builder.appendWhere("_id=" + url.getLastPathSegment());
            break;

        // The view is read without any account filter; the BY_ACCOUNT variants below add one on
        // _accountid.
        case DATABASE_REGISTRY:

            builder.setTables(DATABASE_REGISTRY_VIEW);
            builder.setProjectionMap(DATABASE_REGISTRY_PROJECTION);
            break;

        case DATABASE_REGISTRY_ID:

            builder.setTables(DATABASE_REGISTRY_VIEW);
            builder.setProjectionMap(DATABASE_REGISTRY_PROJECTION);
            builder.appendWhere("_id=" + url.getLastPathSegment());
            break;

        case DATABASE_REGISTRY_ID_BY_ACCOUNT:

            builder.setTables(DATABASE_REGISTRY_VIEW);
            builder.setProjectionMap(DATABASE_REGISTRY_PROJECTION);
            builder.appendWhere("_accountid=" + url.getPathSegments().get(1));
            builder.appendWhere(" AND _id=" + url.getLastPathSegment());
            break;

        case DATABASE_REGISTRY_BY_ACCOUNT:

            builder.setTables(DATABASE_REGISTRY_VIEW);
            builder.setProjectionMap(DATABASE_REGISTRY_PROJECTION);
            builder.appendWhere("_accountid=" + url.getPathSegments().get(1));
            break;

        case SUSPEND_BY_PROTECTED_DATABASE_ID:

            builder.setTables(SUSPEND_TABLE);
            builder.setProjectionMap(SUSPEND_PROJECTION);
            // Protected suspension paths take the database id from segment 2, because "protected"
            // takes segment 0.
            builder.appendWhere("_databaseid=" + url.getPathSegments().get(2));
            builder.appendWhere(" AND _id=" + url.getLastPathSegment());
            break;

        case SUSPEND_BY_DATABASE_ID:

            builder.setTables(SUSPEND_TABLE);
            builder.setProjectionMap(SUSPEND_PROJECTION);
            builder.appendWhere("_databaseid=" + url.getPathSegments().get(1));
            builder.appendWhere(" AND _id=" + url.getLastPathSegment());
            break;

        case SUSPEND_BY_PROTECTED_DATABASE:

            builder.setTables(SUSPEND_TABLE);
            builder.setProjectionMap(SUSPEND_PROJECTION);
            builder.appendWhere("_databaseid=" + url.getPathSegments().get(2));
            break;

        case SUSPEND_BY_DATABASE:

            builder.setTables(SUSPEND_TABLE);
            builder.setProjectionMap(SUSPEND_PROJECTION);
            builder.appendWhere("_databaseid=" + url.getPathSegments().get(1));
            break;

        case SUSPEND_BY_ID:

            // The id filter is set here and the table and projection come from the SUSPEND case it
            // falls into.
            builder.appendWhere("_id=" + url.getLastPathSegment());

        case SUSPEND:

            builder.setTables(SUSPEND_TABLE);
            builder.setProjectionMap(SUSPEND_PROJECTION);
            break;

        default:
            // Every registered code has a case above, so only URLs that match nothing reach this
            // branch.
            throw new UnsupportedOperationException("Cannot query " + url + ";provider authority:" + Account.AUTHORITY);
        }

        // Without a sort order, rows come newest id first.
        Cursor cursor = builder.query(
            database,
            projection,
            selection,
            selectionArgs,
            null,
            null,
            sortOrder == null ? "_id DESC" : sortOrder);

        // Registers the cursor for change notifications on the request URL, the same URL the write
        // methods notify.
        cursor.setNotificationUri(getContext().getContentResolver(), url);

        return cursor;
    }

    /**
     * Runs updateInternal and, when rows changed, renews schedules: all of them for the account
     * collection codes, or only the given URL for a single account.
     */
    @Override
    public int updateInTransaction(Uri url, ContentValues values, String selection, String[] selectionArgs) {

        int result;
        if ((result = updateInternal(getDatabase(), url, values, selection, selectionArgs)) > 0) {

            switch (uriMatcher.match(url)) {
            case PROTECTED_ACCOUNT:
            case ACCOUNT:

                mRepeatingSynchronizationManager.rescheduleAll();
                break;

            case PROTECTED_ACCOUNT_ID:
            case ACCOUNT_ID:

                mRepeatingSynchronizationManager.reschedule(url);
                break;

            }

        }

        return result;

    }

    /**
     * <p>
     * Updates one or more rows in the database. The selection or URLs are either defined by the URLs or additional
     * selection parameters. Rows in the synchronization server table and rows in the synchronization database table are
     * protected against updates which are performed out of incidentially. The 'update lock' field in account rows is
     * considered. If such a lock is found set to non-zero then the whole result is dropped.
     * </p>
     * <p>
     * Certain fields of an account or database are only updateable if the update lock is zero. This includes general
     * information about a server. Changing, for example, user name and password as well as the synchronization URL may
     * result in a corrupted synchronization database.
     * </p>
     * 
     * @param database
     *            the database, either opened from the database handler (getDatabase()) or the current transaction
     * @param url
     *            the URL specifying the rows to be updated
     * @param values
     *            the set of values to update
     * @param selection
     *            additional SQL selection arguments ('WHERE' clause)
     * @param selectionArgs
     *            optional selection arguments if '?' are used in the selection
     * @return number of rows matching URL and selection
     */
    protected int updateInternal(SQLiteDatabase database, Uri url, ContentValues values, String selection, String[] selectionArgs) {

        // Builds the table and selection from the match code, adding lock clauses only when the
        // values touch more than a small set of bookkeeping fields. It updates, logs a zero result
        // and fires the hooks. The result is the number of rows that passed every clause, so a
        // locked row yields 0, not an error.
        boolean self, notifyAccounts, notifyDatabases;
        int match, result;

        // Database cases keep these defaults and so notify databases only; account, registry and
        // suspension cases overwrite both flags.
        notifyAccounts = false;
        notifyDatabases = true;
        String table;
        self = Boolean.valueOf(url.getQueryParameter(SELF_MODIFICATION));

        /*
         * 1) check whether an update is protected;
         * 2) add selection depending on update lock if the concerned tuple is marked as protected;
         * 3) restrict database modification to the owning account;
         */
        switch (match = uriMatcher.match(url)) {
        case DATABASE_ID_BY_ACCOUNT:

            // Restricts the update to the account in the path; control then falls into the lock
            // check and the id filter shared with DATABASE_ID.
            selection = adjustSelection(url, 1, "_accountid", selection);

        case DATABASE_ID:
        // This view path writes to the database table; only the last segment is applied as _id,
        // and the account segment adds no filter here.
        case DATABASE_REGISTRY_ID_BY_ACCOUNT:
            // The lock clause is added only if values hold a key outside this list. E.g.
            // {_lastsynchronized, _servernonce} can change on a locked account, while {_serveruri}
            // gets the update-lock subquery.
            if (restrictedFields(
                values,
                "_lastsynchronized",
                "_serverauthmethod",
                "_servernonce",
                "_clientauthmethod",
                "_clientnonce",
                "_autosync")) {

                /*
                 * It has to be checked whether the respective account is currently locked
                 */
                selection = adjustSelection(DATABASE_UPDATE_LOCK, selection);
            }

            // The id filter goes on last, so it wraps the lock clause and the account filter
            // inside its parentheses.
            selection = adjustSelection(url, -1, "_id", selection);

            table = DATABASE_TABLE;
            break;

        case PROTECTED_DATABASE_ID_BY_ACCOUNT:

            // Protected paths filter by account and id but never add the lock subquery.
            selection = adjustSelection(url, 2, "_accountid", selection);

        case PROTECTED_DATABASE_ID:

            selection = adjustSelection(url, -1, "_id", selection);
            table = DATABASE_TABLE;
            break;

        case DATABASE:
            // For a whole-table update only _lastsynchronized and _enabled may change without the
            // lock check; any other key adds it for every row.
            if (restrictedFields(values, "_lastsynchronized", "_enabled")) {
                selection = adjustSelection(DATABASE_UPDATE_LOCK, selection);
            }

            table = DATABASE_TABLE;
            break;

        case ACCOUNT_ID:
            if (restrictedFields(
                values,
                "_lastsynchronized",
                "_devinfreceived",
                "_devinfsent",
                "_serverauthmethod",
                "_servernonce",
                "_clientauthmethod",
                "_clientnonce")) {

                // Here the lock column is on the account row itself, so a plain _updatelock='0'
                // clause is enough, with no subquery.
                selection = adjustSelection("_updatelock", "0", selection);
            }

        case PROTECTED_ACCOUNT_ID:

            /*
             * Prohibit the 'valid' field to be modified
             */
            values.remove("_valid");

            selection = adjustSelection(url, -1, "_id", selection);

            table = ACCOUNT_TABLE;
            notifyAccounts = true;
            notifyDatabases = false;
            break;

        case REGISTRY_ID:

            // With static initialization registry rows are fixed at bootstrap, so their update is
            // refused, as their delete is.
            if (mStaticInitialization) {
                throw new UnsupportedOperationException("Not allowed to update " + url + " (match=" + match + ")");
            }

            table = REGISTRY_TABLE;
            selection = adjustSelection(url, -1, "_id", selection);
            notifyAccounts = false;
            notifyDatabases = false;
            break;
            
        // Suspension updates carry no lock clauses; the cases differ only in which id segments
        // filter the rows.
        case SUSPEND_BY_DATABASE:
            
            selection = adjustSelection(url, 1, "_databaseid", selection);
            table = SUSPEND_TABLE;
            notifyAccounts = false;
            notifyDatabases = false;
            break;
            
        case SUSPEND_BY_DATABASE_ID:
            
            selection = adjustSelection(url, -1, "_id", selection);
            selection = adjustSelection(url, 1, "_databaseid", selection);
            table = SUSPEND_TABLE;
            notifyAccounts = false;
            notifyDatabases = false;
            break;
            
        case SUSPEND_BY_ID:
            selection = adjustSelection(url, -1, "_id", selection);
            
        case SUSPEND:
            
            table = SUSPEND_TABLE;
            notifyAccounts = false;
            notifyDatabases = false;
            break;
            
        case SUSPEND_BY_PROTECTED_DATABASE:
            selection = adjustSelection(url, 2, "_databaseid", selection);
            table = SUSPEND_TABLE;
            notifyAccounts = false;
            notifyDatabases = false;
            break;
            
        case SUSPEND_BY_PROTECTED_DATABASE_ID:
            
            selection = adjustSelection(url, -1, "_id", selection);
            selection = adjustSelection(url, 2, "_databaseid", selection);
            table = SUSPEND_TABLE;
            notifyAccounts = false;
            notifyDatabases = false;
            break;
        default:
            // Other codes, for example the account and registry collections and the view paths,
            // are rejected.
            throw new UnsupportedOperationException("Cannot update " + url + " with " + values + " for " + match);
        }

        /*
         * Update the table
         */
        result = database.update(table, values, selection, selectionArgs);

        if (result > 0) {
            getContext().getContentResolver().notifyChange(url, null);
        } else if (result == 0) {
            // A zero count is logged with the final selection, which shows whether an added lock
            // clause excluded the row.
            Log.debug(TAG, "Update failed on " + url + " for " + values + "; selection=" + selection);
        }

        if (!self && result > 0) {
            if (notifyAccounts) {
                onAccountsModified(database);
            }
            if (notifyDatabases) {
                onDatabasesModified(database);
            }
        }

        return result;
    }

    /**
     * Returns true when values contain at least one key not in protectedFields. If there are more
     * values than listed fields, that is certain at once. Otherwise each listed field present
     * lowers the count and any remainder means unlisted keys. Example: {_lastsynchronized, _name}
     * against seven fields gives 2, then 1, so true; empty values give false.
     */
    private boolean restrictedFields(ContentValues values, String... protectedFields) {

        boolean result;
        int mandatoryFields, providedFields;

        mandatoryFields = protectedFields != null ? protectedFields.length : 0;
        result = mandatoryFields < (providedFields = values.size());

        /*
         * Check whether any provided value is not among the given fields
         */
        if (!result && (providedFields > 0)) {
            for (int i = 0; i < mandatoryFields; ++i) {
                if (values.containsKey(protectedFields[i])) {
                    // Stops early once every provided key is accounted for; nothing left means the
                    // values touch only listed fields.
                    if (--providedFields == 0) {
                        break;
                    }
                }
            }

            result = (providedFields > 0);
        }

        return result;
    }

    /**
     * Segment -1 takes the last path segment, otherwise the given index; the value then goes
     * through the escaping overload.
     */
    private String adjustSelection(Uri url, int segment, String field, String selection) {

        return adjustSelection(field, segment > -1 ? url.getPathSegments().get(segment) : url.getLastPathSegment(), selection);

    }

    /**
     * Prepends field='value' with the value escaped as an SQL string literal and wraps any
     * existing selection in parentheses, so an OR in the caller's clause cannot widen the match.
     * E.g. ("_id", "7", "a=1 OR b=2") gives "_id='7' AND (a=1 OR b=2)". A null field leaves the
     * selection unchanged.
     */
    private String adjustSelection(String field, String value, String selection) {

        if (field != null) {
            StringBuilder builder = new StringBuilder(field);
            builder.append("=");
            builder.append(DatabaseUtils.sqlEscapeString(value));

            if (TextUtils.isEmpty(selection)) {
                selection = builder.toString();
            } else {
                selection = builder.append(" AND (").append(selection).append(")").toString();
            }
        }

        return selection;
    }

    /**
     * Joins a raw SQL condition such as a lock subquery with the existing selection; the second
     * part is wrapped in parentheses, and an empty first part returns the second unchanged.
     */
    private String adjustSelection(String first, String second) {
        if (!TextUtils.isEmpty(first)) {
            if (!TextUtils.isEmpty(second)) {
                first = new StringBuilder(first).append(" AND (").append(second).append(")").toString();
            }
        } else {
            first = second;
        }

        return first;
    }

    /*
     * (non-Javadoc)
     * @see
     * sync.service.provider.AccountDatabaseHelper.AccountListener#onBootstrapDatabase(android.database.sqlite
     * .SQLiteDatabase )
     */
    @Override
    @SuppressWarnings("unchecked")
    public void onBootstrapDatabase(SQLiteDatabase database) {

        // Called by the helper with the database being set up. Static initialization fills the
        // registry directly into that handle, starting from an empty list of entries. Otherwise it
        // starts the configured maintenance service, which fills the registry later.
        Context context = getContext();
        Intent intent;

        if (mStaticInitialization) {
            Log.debug(TAG, "Starting static initialization of registry");
            StaticMaintenanceManager manager;
            manager = new StaticMaintenanceManager(context);
            manager.updateRegistry(database, manager.getIDataInformation(new ArrayList<>()));
        } else {
            Log.debug(TAG, "Starting dynamic initialization service");
            SyncResources resources = SyncApplication.getSyncResources(context);
            intent = new Intent(context, resources.getMaintenanceService());
            context.startService(intent);
        }

    }

    /*
     * (non-Javadoc)
     * @see sync.service.provider.AccountDatabaseHelper.AccountListener#onAccountsModified()
     */
    @Override
    public void onAccountsModified(SQLiteDatabase database) {

    }

    /**
     * Empty hook called after database-table changes not marked with self=true; it receives the
     * same database handle the change used.
     */
    public void onDatabasesModified(SQLiteDatabase database) {

    }

    /**
     * Empty listener callback invoked by the helper after a schema upgrade; nothing is migrated
     * here.
     */
    @Override
    public void onUpgraded(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

}
