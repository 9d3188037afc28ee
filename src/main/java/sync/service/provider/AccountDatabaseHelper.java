/*
 * Keeps one shared SQLite helper for the file "sync_account.db" at schema version 22, holding
 * servers, registered content types, their per-pair sync state, hashes, id mappings and
 * suspend/resume items, plus a view joining state to syncable registry entries. onCreate builds
 * every table, index, view and trigger. Triggers stand in for foreign keys, keep timestamps and
 * keep each server's _valid flag current. onUpgrade either migrates in place from version 16
 * upward or drops everything and calls onCreate. onOpen rebuilds the public insert helpers.
 * Registered AccountListener objects hear about bootstrap, account changes and upgrades through a
 * list locked on itself.
 */
package sync.service.provider;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import sync.service.SyncApplication;
import sync.service.log.Log;

/**
 * The platform calls onCreate or onUpgrade and then onOpen the first time a database is requested.
 * close is overridden empty, so the underlying connection is never closed through this helper and
 * stays shared by all callers of getInstance.
 */
public class AccountDatabaseHelper extends SQLiteOpenHelper {

    //
    // private
    //
    private static final String TAG = "SYNCML/PROVIDER";

    /**
     * Created lazily under the class lock in getInstance and never replaced, so the whole process
     * shares one helper and one connection.
     */
    private static AccountDatabaseHelper sInstance;

    /**
     * Bound to the "server" table. It and the three helpers below are null until the database is
     * first opened, and are rebuilt in every onOpen call.
     */
    public DatabaseUtils.InsertHelper mAccountInsertHelper;

    /**
     * Insert helper bound to the "database" table, which holds one row per server and registry
     * pair.
     */
    public DatabaseUtils.InsertHelper mDatabaseInsertHelper;

    /**
     * Insert helper bound to the "registry" table.
     */
    public DatabaseUtils.InsertHelper mRegistryInsertHelper;

    /**
     * Insert helper bound to the "sr" table, which createSuspendResume creates.
     */
    public DatabaseUtils.InsertHelper mSuspendInsertHelper;

    /**
     * True when the helper was built while no maintenance service existed. Only then does onOpen
     * run the bootstrap callbacks on an already existing database, not only on a new one.
     */
    private final boolean mStaticInitialization;

    /**
     * Every notification loop iterates this list while holding its lock. A callback that adds or
     * removes a listener on the same thread would therefore modify the list mid-iteration and fail
     * with ConcurrentModificationException.
     */
    private final ArrayList<AccountListener> mListeners;

    /**
     * Set after the first bootstrap notification, whether it came from onCreate or onOpen, so that
     * later opens do not repeat it.
     */
    private boolean mBootstrapped;

    //
    // constructor
    //

    public static synchronized AccountDatabaseHelper getInstance(Context context) {
        // A null context is rejected even when the instance already exists.
        if (context == null) {
            throw new NullPointerException();
        }

        // Only the first successful call decides the static-initialization mode. Contexts passed
        // on later calls are ignored.
        if (sInstance == null) {
            // static initialization when no maintenance service is available
            sInstance = new AccountDatabaseHelper(context, SyncApplication.getSyncResources(context).getMaintenanceService() == null);
        }
        return sInstance;
    }

    private AccountDatabaseHelper(Context context, boolean staticInitialization) {
        // Raising the version number from 22 needs a matching "oldVersion <" step in onUpgrade.
        // The null cursor factory selects the default cursors.
        super(context, "sync_account.db", null, 22);

        mStaticInitialization = staticInitialization;
        mListeners = new ArrayList<AccountListener>(3);
    }

    //
    // public
    //

    public void addListener(AccountListener listener) {
        // Null is ignored. Duplicates are kept, so a listener added twice is notified twice per
        // event.
        if (listener != null) {
            synchronized (mListeners) {
                mListeners.add(listener);
            }
        }
    }

    public void removeListener(AccountListener listener) {
        if (listener != null) {
            synchronized (mListeners) {
                // ArrayList.remove(Object) drops only the first entry that equals the listener.
                mListeners.remove(listener);
            }
        }
    }

    /**
     * Becomes true only after onCreate, or onOpen in static mode, has notified listeners of
     * bootstrap.
     */
    public boolean isBootstrapped() {
        return mBootstrapped;
    }

    /**
     * Left empty on purpose, so no caller can close the connection shared by the singleton.
     */
    @Override
    public synchronized void close() {

    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);

        // InsertHelper is tied to the db passed in, so the helpers are recreated on each open
        // rather than kept from an earlier connection.
        mAccountInsertHelper = new DatabaseUtils.InsertHelper(db, "server");
        mDatabaseInsertHelper = new DatabaseUtils.InsertHelper(db, "database");
        mRegistryInsertHelper = new DatabaseUtils.InsertHelper(db, "registry");
        mSuspendInsertHelper = new DatabaseUtils.InsertHelper(db, "sr");

        // SQLiteOpenHelper calls onOpen after onCreate. For a freshly created file mBootstrapped
        // is therefore already true, and bootstrap does not run twice.
        if (mStaticInitialization && !isBootstrapped()) {
            onBootstrapDatabase(db);
            mBootstrapped = true;
        }
    }

    //
    // Bootstrapping
    //
    @Override
    public void onCreate(SQLiteDatabase db) {

        // tables server.
        Log.debug(TAG, "Creating server, indexes and triggers");
        // SQLite lets several rows share a NULL in a UNIQUE column, so the uniqueness of
        // _serveruri and _name applies only to non-null values. _valid has no default; the
        // tr_valid_* triggers set it.
        db.execSQL("CREATE TABLE IF NOT EXISTS server (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "_name TEXT COLLATE LOCALIZED," + "_provisioningid TEXT," + "_enabled INTEGER DEFAULT 1," + "_valid INTEGER," +

                /*-- internal   */
                "_created INTEGER DEFAULT 0," + "_lastmodified INTEGER DEFAULT 0," + "_lastsynchronized INTEGER DEFAULT 0," +

                /*-- server */
                "_serveruri TEXT," + "_serveruser TEXT," + "_serverpassword TEXT," + "_serverauthmethod TEXT," + "_servernonce TEXT," +

                /*-- client */
                "_clientuser TEXT," + "_clientpassword TEXT," + "_clientauthmethod TEXT," + "_clientnonce TEXT," +

                /*-- device info */
                "_verproto TEXT," + "_devinfsent INTEGER DEFAULT 0," + "_devinfreceived INTEGER DEFAULT 0," + "_icon BLOB," +

                /*-- settings   */
                "_deletelock INTEGER DEFAULT 0," + "_updatelock INTEGER DEFAULT 0," + "_roaming INTEGER DEFAULT 0, " + "_repeatstart INTEGER DEFAULT 0, "
                + "_repeattype INTEGER DEFAULT 0, " + "_repeatenabled INTEGER DEFAULT 0," + "_autosync INTEGER DEFAULT 0," + "_remotesync INTEGER DEFAULT 0," +

                /*-- meta */
                "_metaid INTEGER," + "_metainformation TEXT," +

                "UNIQUE(_serveruri)," + "UNIQUE(_name));");
        db.execSQL("CREATE INDEX IF NOT EXISTS account_name_idx ON server(_name);");
        db.execSQL("CREATE INDEX IF NOT EXISTS account_sync_idx ON server(_lastsynchronized);");
        db.execSQL("CREATE INDEX IF NOT EXISTS account_provid_idx ON server(_provisioningid);");

        // DATETIME('NOW') writes UTC text. SQLite's default non-recursive triggers keep the
        // self-update in tr_u_server from firing itself again.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS tr_i_server AFTER INSERT ON server BEGIN " + "UPDATE server SET _created=DATETIME('NOW'), "
                + "_lastmodified=DATETIME('NOW') WHERE rowid=new.rowid; END");
        db.execSQL("CREATE TRIGGER IF NOT EXISTS tr_u_server AFTER UPDATE ON server BEGIN " + "UPDATE server SET _lastmodified=DATETIME('NOW') "
                + "WHERE rowid=new.rowid; END");

        // tables registry.

        Log.info(TAG, "Creating registry, indexes and triggers");
        // A content type is unique by package, class and MIME type together, and separately by
        // client URI.
        db.execSQL("CREATE TABLE IF NOT EXISTS registry (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "_name TEXT COLLATE LOCALIZED NOT NULL,"
                + "_description TEXT," + "_packagename TEXT NOT NULL," + "_classname TEXT NOT NULL," + "_clienturi TEXT NOT NULL," + "_mimeType TEXT NOT NULL,"
                + "_icon BLOB," + "_changelog INTEGER DEFAULT 0," +

                /*-- internal */
                "_syncable INTEGER DEFAULT 1," + "_authority TEXT," +

                "UNIQUE(_packagename,_classname,_mimeType)," + "UNIQUE(_clienturi));");
        db.execSQL("CREATE INDEX IF NOT EXISTS registryClientURI ON registry(_clienturi)");
        // Any insert, update or delete in registry resets _devinfsent to 0 on every server row.
        // These three triggers use plain CREATE TRIGGER, so onCreate only works on a database that
        // does not contain them yet, such as a new file or one emptied by onDrop.
        db.execSQL("CREATE TRIGGER tr_i_registry AFTER INSERT ON registry " + "BEGIN    UPDATE server SET _devinfsent=0; END;");
        db.execSQL("CREATE TRIGGER tr_u_registry AFTER UPDATE ON registry " + "BEGIN    UPDATE server SET _devinfsent=0; END;");
        db.execSQL("CREATE TRIGGER tr_d_registry AFTER DELETE ON registry " + "BEGIN    UPDATE server SET _devinfsent=0; END;");

        // tables database (server<->registry)

        Log.info(TAG, "Creating database, indexes and triggers");
        // The REFERENCES clauses are not enforced by default in SQLite. The createFkTriggers calls
        // below enforce them instead.
        db.execSQL("CREATE TABLE IF NOT EXISTS database (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"

        + "_accountid INTEGER REFERENCES server(_id) NOT NULL," + "_registryid INTEGER REFERENCES registry(_id) NOT NULL," +

        /*-- related server  */
        "_created INTEGER DEFAULT 0," + "_lastmodified INTEGER DEFAULT 0," + "_lastsynchronized INTEGER," + "_serveruri TEXT," + "_serveruser TEXT,"
                + "_serverpassword TEXT," + "_serverauthmethod TEXT," + "_servernonce TEXT," +

                /*-- related client */
                "_clientuser TEXT," + "_clientpassword TEXT," + "_clientauthmethod TEXT," + "_clientnonce TEXT," + "_serveranchor TEXT," + "_clientanchor TEXT,"
                + "_synctype INTEGER," +

                /*-- settings */
                "_enabled INTEGER DEFAULT 0," + "_autosync INTEGER DEFAULT 0," +

                /*-- server account meta */
                "_metaid INTEGER," + "_metainformation TEXT, " +

                /*-- suspended */
                "_suspended INTEGER DEFAULT 0," +

                "UNIQUE(_accountid,_registryid));");
        db.execSQL("CREATE INDEX IF NOT EXISTS db_accountid_idx ON database(_accountid);");
        db.execSQL("CREATE INDEX IF NOT EXISTS db_registryid_idx ON database(_registryid);");
        db.execSQL("CREATE INDEX IF NOT EXISTS db_serveruri_idx ON database(_serveruri);");

        // Deleting a server or registry row cascades to its database rows. Inserting a database
        // row whose parent ids do not exist rolls the transaction back.
        createFkTriggers(db, "server", "_id", "database", "_accountid");
        createFkTriggers(db, "registry", "_id", "database", "_registryid");
        // Keeps database a full cross product. For example, with 2 servers, inserting a third
        // registry row adds 2 database rows, and inserting a server adds one row per registry
        // entry.
        db.execSQL("CREATE TRIGGER tr_i_registrydatabase AFTER INSERT ON registry FOR EACH ROW BEGIN " + "   INSERT INTO database (_accountid, _registryid) "
                + "      SELECT _id, NEW._id FROM server; END;");
        db.execSQL("CREATE TRIGGER tr_i_serverdatabase AFTER INSERT ON server FOR EACH ROW BEGIN " + "   INSERT INTO database (_accountid, _registryid) "
                + "      SELECT NEW._id, _id FROM registry; END;");

        // Must follow the creation of the database table, because three of these triggers are
        // defined ON database.
        accountValidityChecks(db);

        // Any update of a database row, including one made by a trigger, refreshes its
        // _lastmodified and also fires tr_valid_du.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS tr_u_database AFTER UPDATE ON database FOR EACH ROW BEGIN " + "UPDATE database SET _lastmodified=DATETIME('NOW') "
                + "WHERE rowid=new.rowid; END");

        // hashes

        Log.info(TAG, "Creating hash, indexes and triggers");
        // _sub defaults to the text 'null', not SQL NULL. A path may appear once per database and
        // _mark value.
        db.execSQL("CREATE TABLE IF NOT EXISTS hash (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "_databaseid INTEGER REFERENCES database(_id) NOT NULL,"
                + "_path INTEGER NOT NULL," + "_hash TEXT," + "_mark INTEGER,"

                // SUSPEND & RESUME
                + "_recv INTEGER DEFAULT 0," + "_sent INTEGER DEFAULT 0," + "_delete INTEGER DEFAULT 0,"

                // sub-database
                + "_sub TEXT DEFAULT 'null'," + "UNIQUE(_databaseid,_path,_mark));");
        createFkTriggers(db, "database", "_id", "hash", "_databaseid");
        db.execSQL("CREATE INDEX IF NOT EXISTS hashDatabaseid ON hash(_databaseid)");

        // Add mappings table (if not exists)
        Log.info(TAG, "Creating mappings, indexes and triggers");
        // Same definition as the version 18 upgrade step, so new and upgraded files end up with
        // the same mappings table.
        db.execSQL("CREATE TABLE IF NOT EXISTS mappings (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "_databaseid INTEGER REFERENCES database(_id) NOT NULL,"
                + "_serverid TEXT NOT NULL," + "_clientid TEXT NOT NULL," + "UNIQUE(_databaseid, _serverid, _clientid));");
        createFkTriggers(db, "database", "_id", "mappings", "_databaseid");
        db.execSQL("CREATE INDEX IF NOT EXISTS mappingsDatabaseid ON mappings(_databaseid)");

        // view database_registry

        Log.info(TAG, "Creating database_registry view");
        // Exposes every database row whose registry entry has _syncable=1, with the registry
        // columns added under their own names through as().
        db.execSQL("CREATE VIEW IF NOT EXISTS database_registry AS SELECT database.*, " + as("registry", "_name") + ", " + as("registry", "_classname") + ", "
                + as("registry", "_packagename") + ", " + as("registry", "_changelog") + ", " + as("registry", "_clienturi") + ", "
                + as("registry", "_mimeType") + ", " + as("registry", "_icon") + ", " + as("registry", "_authority") + ", " + as("registry", "_description") + ", "
                + as("registry", "_syncable") + " FROM database " + "INNER JOIN registry ON database._registryid=registry._id " + "WHERE registry._syncable=1");

        // suspend and resume
        createSuspendResume(db);

        Log.debug(TAG, "Database created");

        // In onCreate, bootstrap runs whether or not static mode is set, as long as it has not run
        // yet in this process.
        if (!isBootstrapped()) {
            onBootstrapDatabase(db);
            mBootstrapped = true;
        }
        // Fires after bootstrap. It also fires when onUpgrade rebuilds an old schema through
        // onCreate.
        onAccountsModified(db);
    }

    /**
     * This notifier and the two below call each listener in insertion order while holding the list
     * lock. An exception thrown by one listener stops the rest and propagates to the platform
     * callback.
     */
    private void onAccountsModified(SQLiteDatabase db) {
        synchronized (mListeners) {
            for (AccountListener listener : mListeners) {
                listener.onAccountsModified(db);
            }
        }
    }

    private void onUpgraded(SQLiteDatabase db, int oldVersion, int newVersion) {
        synchronized (mListeners) {
            for (AccountListener listener : mListeners) {
                listener.onUpgraded(db, oldVersion, newVersion);
            }
        }
    }

    private void onBootstrapDatabase(SQLiteDatabase db) {
        synchronized (mListeners) {
            for (AccountListener listener : mListeners) {
                listener.onBootstrapDatabase(db);
            }
        }
    }

    /**
     * _valid becomes 0 when the server has no URI or has no enabled database row, and 1 otherwise.
     * Example: a server with a URI gets database rows at insert with _enabled defaulting to 0, so
     * it starts invalid. Enabling one row fires tr_valid_du and sets it to 1. Disabling that row
     * again sets it back to 0.
     */
    private void accountValidityChecks(SQLiteDatabase db) {
        // server checks if update of serveruri
        db.execSQL("CREATE TRIGGER tr_valid_su AFTER UPDATE OF _serveruri ON server\r\n" + "BEGIN\r\n"
                + "  UPDATE server SET _valid = (CASE WHEN (NEW._serveruri IS NULL OR (SELECT COUNT(*) FROM database WHERE _enabled=1 AND "
                + "_accountid=NEW._id)=0) THEN 0 ELSE 1 END) WHERE _id=NEW._id; \r\n" + "END;");

        // server checks if insert of server
        db.execSQL("CREATE TRIGGER tr_valid_si AFTER INSERT ON server\r\n" + "BEGIN\r\n"
                + "  UPDATE server SET _valid = (CASE WHEN (NEW._serveruri IS NULL OR (SELECT COUNT(*) FROM database WHERE _enabled=1 AND "
                + "_accountid=NEW._id)=0) THEN 0 ELSE 1 END) WHERE _id=NEW._id; \r\n" + "END;");

        // database checks if update of database
        db.execSQL("CREATE TRIGGER tr_valid_du AFTER UPDATE ON database\r\n" + "BEGIN\r\n"
                + "  UPDATE server SET _valid = (CASE WHEN ((SELECT _serveruri FROM server WHERE _id=NEW._accountid) "
                + "IS NULL OR (SELECT COUNT(*) FROM database WHERE _enabled=1 AND " + "_accountid=NEW._accountid)=0) THEN 0 ELSE 1 END) WHERE _id=NEW._accountid; \r\n"
                + "END;");

        // database checks if insert of database
        db.execSQL("CREATE TRIGGER tr_valid_di AFTER INSERT ON database\r\n" + "BEGIN\r\n"
                + "  UPDATE server SET _valid = (CASE WHEN ((SELECT _serveruri FROM server WHERE _id=NEW._accountid) "
                + "IS NULL OR (SELECT COUNT(*) FROM database WHERE _enabled=1 AND " + "_accountid=NEW._accountid)=0) THEN 0 ELSE 1 END) WHERE _id=NEW._accountid; \r\n"
                + "END;");

        // database checks if delete of database
        db.execSQL("CREATE TRIGGER tr_valid_dd AFTER DELETE ON database\r\n" + "BEGIN\r\n"
                + "  UPDATE server SET _valid = (CASE WHEN ((SELECT _serveruri FROM server WHERE _id=OLD._accountid) "
                + "IS NULL OR (SELECT COUNT(*) FROM database WHERE _enabled=1 AND " + "_accountid=OLD._accountid)=0) THEN 0 ELSE 1 END) WHERE _id=OLD._accountid; \r\n"
                + "END;");
    }

    /**
     * For example, as("registry", "_name") returns "registry._name as _name".
     */
    private String as(String table, String column) {
        return table + "." + column + " as " + column;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each "oldVersion <" step below runs on its own, so an upgrade from 19 applies the steps
        // for 20, 21 and 22 in that order.
        Log.debug(TAG, "Upgrading " + "sync_account.db" + " from " + oldVersion + " to " + newVersion);

        // versions from 16 on are changed in place, older ones are recreated
        if (oldVersion >= 16) {

            // add autosync column
            if (oldVersion < 17) {
                // Step 17: adds the _autosync column to the database table.
                db.execSQL("ALTER TABLE database ADD COLUMN _autosync INTEGER DEFAULT 0");
            }

            /*
             * mappings
             */
            if (oldVersion < 18) {
                Log.info(TAG, "Creating mappings, indexes and triggers");
                db.execSQL("CREATE TABLE IF NOT EXISTS mappings (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + "_databaseid INTEGER REFERENCES database(_id) NOT NULL," + "_serverid TEXT NOT NULL," + "_clientid TEXT NOT NULL,"
                        + "UNIQUE(_databaseid, _serverid, _clientid));");
                createFkTriggers(db, "database", "_id", "mappings", "_databaseid");
                db.execSQL("CREATE INDEX IF NOT EXISTS mappingsDatabaseid ON mappings(_databaseid)");
            }

            /*
             * database_registry recreation
             */
            if (oldVersion < 19) {
                Log.info(TAG, "Recreating database_registry, adding missing _syncable column");
                // Has no IF EXISTS, so this step fails if the view is missing.
                db.execSQL("DROP VIEW database_registry");
                db.execSQL("CREATE VIEW IF NOT EXISTS database_registry AS "
                        + "SELECT database.*, " + as("registry", "_name")
                        + ", " + as("registry", "_classname")
                        + ", " + as("registry", "_packagename")
                        + ", " + as("registry", "_changelog")
                        + ", " + as("registry", "_clienturi")
                        + ", " + as("registry", "_mimeType")
                        + ", " + as("registry", "_icon")
                        + ", " + as("registry", "_authority")
                        + ", " + as("registry", "_description")
                        + ", " + as("registry", "_syncable")
                        + " FROM database "
                        + "INNER JOIN registry ON database._registryid=registry._id "
                        + "WHERE registry._syncable=1");
            }

            /*
             * server recreation of triggers maintaining _valid flag
             */
            if (oldVersion < 20) {
                Log.info(TAG, "Correcting triggers maintaining server#_valid");
                // The old triggers are dropped first because accountValidityChecks uses plain
                // CREATE TRIGGER, which fails when a trigger of the same name already exists.
                db.execSQL("DROP TRIGGER IF EXISTS tr_valid_su");
                db.execSQL("DROP TRIGGER IF EXISTS tr_valid_si");
                db.execSQL("DROP TRIGGER IF EXISTS tr_valid_du");
                db.execSQL("DROP TRIGGER IF EXISTS tr_valid_di");
                db.execSQL("DROP TRIGGER IF EXISTS tr_valid_dd");
                accountValidityChecks(db);
            }

            /*
             * SUSPEND & RESUME
             */
            if (oldVersion < 21) {
                Log.info(TAG, "Adding suspend & resume columns to 'database' and 'hash'");
                // If _suspended already exists, the ALTER throws, createSuspendResume is not
                // reached, and only the duplicate-column error is swallowed.
                try {
                    // new column in database
                    db.execSQL("ALTER TABLE database ADD COLUMN _suspended INTEGER DEFAULT 0");
                    // create table
                    createSuspendResume(db);
                } catch (SQLiteException e) {
                    if (!e.getMessage().contains("duplicate column name:")) {
                        throw e;
                    }
                }
            }

            /*
             * SUSPEND & RESUME columns of hash
             */
            if (oldVersion < 22) {
                // add columns to hash table
                try {
                    Log.info(TAG, "Adding suspend/resume columns to 'hash' (1/2)");
                    // The three ALTERs share one try. If _recv already exists, _sent and _delete
                    // are not attempted.
                    db.execSQL("ALTER TABLE hash ADD COLUMN _recv INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE hash ADD COLUMN _sent INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE hash ADD COLUMN _delete INTEGER DEFAULT 0");
                } catch (SQLiteException e) {
                    if (!e.getMessage().contains("duplicate column name:")) {
                        throw e;
                    } else {
                        Log.warn(TAG, "Suspend/resume columns already exist");
                    }
                }

                // add column to hash table
                try {
                    Log.info(TAG, "Adding sub-database column to 'hash' (2/2)");
                    // Runs in its own try, so _sub is attempted even when the suspend/resume
                    // columns were already there.
                    db.execSQL("ALTER TABLE hash ADD COLUMN _sub TEXT DEFAULT 'null'");
                } catch (SQLiteException e) {
                    if (!e.getMessage().contains("duplicate column name:")) {
                        throw e;
                    } else {
                        Log.warn(TAG, "Multi db columns already exist");
                    }
                }
            }
        } else {
            // else destroy old data and create new
            onDrop(db);
            // Reached only for versions below 16. All data is lost; onCreate rebuilds the schema,
            // bootstraps if needed and reports modified accounts.
            onCreate(db);
        }

        // Runs on both paths, after the schema work is done.
        onUpgraded(db, oldVersion, newVersion);
    }

    protected void createSuspendResume(SQLiteDatabase db) {
        // Plain CREATE TABLE, so a second call fails once sr exists. The extra index covers the
        // same columns as the UNIQUE constraint.
        db.execSQL("CREATE TABLE sr(" + "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "_databaseid INTEGER REFERENCES database(_id) NOT NULL,"
                + "_itemid TEXT NOT NULL," + "_crc INTEGER NOT NULL DEFAULT 0," + "_deleted INTEGER NOT NULL DEFAULT 0," + "_received INTEGER NOT NULL DEFAULT 0,"
                + "UNIQUE(_databaseid,_itemid)" + ")");
        createFkTriggers(db, "database", "_id", "sr", "_databaseid");
        db.execSQL("CREATE INDEX IF NOT EXISTS srDatabaseidItemId ON sr(_databaseid,_itemid)");
    }

    /**
     * Trigger names join the parent and child table names. For example, ("database", "_id",
     * "hash", "_databaseid") creates tr_fki_databasehash, tr_fku_databasehash and
     * tr_fkd_databasehash, so each pair can be set up only once. Insert and update checks also
     * reject a NULL child value, because the lookup then yields NULL.
     */
    protected void createFkTriggers(SQLiteDatabase db, String table, String column, String fktable, String fkcolumn) {
        db.execSQL("CREATE TRIGGER tr_fki_" + table + fktable + " BEFORE INSERT ON " + fktable + " FOR EACH ROW BEGIN    SELECT RAISE(ROLLBACK,'fk-constraint "
                + table + "(" + column + ") violated')    WHERE (SELECT " + column + " FROM " + table + " WHERE " + column + "=NEW." + fkcolumn
                + ") IS NULL; END");
        db.execSQL("CREATE TRIGGER tr_fku_" + table + fktable + " BEFORE UPDATE ON " + fktable + " FOR EACH ROW BEGIN   SELECT RAISE(ROLLBACK, 'fk-constraint "
                + table + "(" + column + ") violated' )   WHERE (SELECT " + column + " FROM " + table + " WHERE " + column + "=NEW." + fkcolumn
                + ") IS NULL; END");
        // Cascades in chains. Deleting a server deletes its database rows, whose own delete
        // triggers remove their hash, mappings and sr rows.
        db.execSQL("CREATE TRIGGER tr_fkd_" + table + fktable + " BEFORE DELETE ON " + table + " FOR EACH ROW BEGIN   DELETE FROM " + fktable + " WHERE "
                + fkcolumn + "=OLD." + column + "; END;");
    }

    protected void onDrop(SQLiteDatabase db) {
        // Descending type order is view, trigger, table, index. Views and triggers go first, and
        // indexes already dropped with their tables are skipped by IF EXISTS.
        Cursor result = db.rawQuery("SELECT type, name, tbl_name FROM sqlite_master ORDER BY type DESC", null);
        try {
            for (boolean more = result.moveToFirst(); more; more = result.moveToNext()) {
                String type = result.getString(0);
                String name = result.getString(1);
                // Skips SQLite's internal objects such as sqlite_sequence, which AUTOINCREMENT
                // creates, and Android's android_metadata table.
                if (name.startsWith("sqlite") == false && name.startsWith("android") == false) {

                    Log.debug(TAG, "Dropping " + type + " " + name);
                    db.execSQL("DROP " + type + " IF EXISTS " + name);
                }
            }
        } finally {
            // The cursor is closed even when a DROP throws.
            result.close();
        }

        Log.debug(TAG, "Existing tables dropped");
    }

    //
    // interface AccountListener
    //

    public interface AccountListener {

        /**
         * callback for ready to use database, on first creation or static initialization
         */
        public void onBootstrapDatabase(SQLiteDatabase db);

        /**
         * callback for modification of accounts
         */
        public void onAccountsModified(SQLiteDatabase db);

        /**
         * on upgrade of account provider
         */
        public void onUpgraded(SQLiteDatabase db, int oldVersion, int newVersion);
    }
}
