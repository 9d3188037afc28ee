package sync.service.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import se.melterel.keso.codec2.Base64Encoder;

import sync.service.log.Log;

/**
 * Manages the Hash table in the Account database<br>
 * <br>
 * Each record stores the md5 hash (Base64 encoded) of an item, identified by the database id,
 * the path and the sub identifier.<br>
 * While syncing, records are marked with a random mark chosen for this instance;
 * {@link #commit(long, boolean, String)} removes the records not carrying the mark and resets
 * the marks of the remaining ones.
 */
public class HashStrategy {

    /** logging tag: "HashStrategy" */
    protected static final String TAG = "HashStrategy";
    /** ensure don't hit on LOGD in release code */
    private static final boolean LOGD = false;
    /** if you enable warn messages you probably also care about DEBUG */
    private static final boolean LOGW = true;

    /** table name: "hash" */
    public static final String TABLE_NAME = "hash";
    /** databaseid: "_databaseid" */
    public static final String DATABASE_ID = "_databaseid";
    /** path: "_path" */
    public static final String PATH = "_path";
    /** hash: "_hash" */
    public static final String HASH = "_hash";
    /** mark: "_mark" */
    public static final String MARK = "_mark";
    /** subidentifier: "_sub" */
    public static final String SUB = "_sub";

    protected static final String[] COLUMNS = { "_id", DATABASE_ID, PATH, HASH, MARK, SUB };
    protected static final int ID_IDX = 0;
    protected static final int DATABASE_ID_IDX = 1;
    protected static final int PATH_IDX = 2;
    protected static final int HASH_IDX = 3;
    protected static final int MARK_IDX = 4;
    protected static final int SUB_IDX = 5;
    protected static final String[] COLUMNS_PATH = { PATH };
    protected static final String[] HASH_PROJECTION = { HASH };
    /**
     * Reserved mark for committed rows; list, identifiers and markIfUnchanged only read rows
     * carrying it.
     */
    protected static final String NO_MARK = String.valueOf(0);
    /**
     * Reserved mark for rows written by markDeleted; commit with complete false removes them.
     */
    protected static final String DELETE_MARK = String.valueOf(-1);
    protected static final String HASH_SELECTION = DATABASE_ID + "=? AND " + PATH + "=? AND " + MARK + "=? AND " + SUB + "=?";
    protected static final String ORDER_BY = PATH;
    protected static final String WHERE_DATABASE_ITEM_MARK = "_databaseid=? AND _path=? AND _mark=? AND _sub=?";
    protected static final String WHERE_DATABASE_ITEM_NOT_MARK = "_databaseid=? AND _path=? AND _mark!=? AND _sub=?";
    protected static final String WHERE_DATABASE_MARK = "_databaseid=? AND _mark=? AND _sub=?";
    protected static final String WHERE_DATABASE_NOT_MARK = "_databaseid=? AND _mark!=? AND _sub=?";

    private SQLiteOpenHelper helper;
    private SQLiteStatement delete;
    private SQLiteStatement markDeleted;
    private SQLiteStatement insert;
    private SQLiteStatement deleteMarkedOnly;
    private SQLiteStatement deleteAll;
    private MessageDigest digest;
    private long mark;

    /**
     * Construct
     * @param context valid and not <tt>null</tt>
     */
    public HashStrategy(Context context) throws NoSuchAlgorithmException {
        if (context == null)
            throw new NullPointerException();
        this.digest = MessageDigest.getInstance("md5");
        Random random;
        try {
            random = SecureRandom.getInstance("sha1prng");
        } catch (NoSuchAlgorithmException e) {
            // Fallback when "sha1prng" is unavailable; seeding with the clock keeps marks from
            // differing between instances only by chance.
            random = new Random(System.currentTimeMillis());
        }
        // Reroll until the mark differs from NO_MARK (0) and DELETE_MARK (-1), so the current mark
        // never collides with the two reserved states.
        do {
            mark = System.currentTimeMillis() ^ random.nextLong(); // an element of attempted randomness
            // never use zero or negative one for a mark!
        } while (mark == 0 || mark == -1);
        this.helper = AccountDatabaseHelper.getInstance(context);
    }

    /**
     * List the unmarked hash records of a database
     * @param databaseId database id to run the query against
     * @return Cursor with all columns, ordered by path
     */
    public Cursor list(long databaseId) {
        return list(databaseId, null);
    }

    /**
     * List the unmarked hash records of a database
     * @param databaseId database id to run the query against
     * @param subId sub identifier, may be <tt>null</tt>
     * @return Cursor with all columns, ordered by path
     */
    public Cursor list(long databaseId, String subId) {
        // Only committed rows are listed; rows written during the current sync keep the instance
        // mark until commit and are left out.
        final String[] addCriteria = { String.valueOf(databaseId), NO_MARK, formatSub(subId) };
        Cursor cursor = helper.getReadableDatabase().query(
            TABLE_NAME,
            COLUMNS,
            WHERE_DATABASE_MARK,
            addCriteria,
            null,       //groupby
            null,       //having
            ORDER_BY);

        return cursor;
    }

    public String[] identifiers(long databaseId) {
      // The literal "null" is what formatSub stores for a missing sub identifier, so this matches
      // identifiers(databaseId, null).
      return identifiers(databaseId,"null");
    }
    /**
     * Returns the paths of committed rows ordered by path, or null rather than an empty array when
     * there are none.
     */
    public String[] identifiers(long databaseId, String subId) {
        final String[] addCriteria = { String.valueOf(databaseId), NO_MARK, formatSub(subId) };
        String list[] = null;
        Cursor cursor = helper.getReadableDatabase().query(
            TABLE_NAME,
            COLUMNS_PATH,
            WHERE_DATABASE_MARK,
            addCriteria,
            null,       //groupby
            null,       //having
            ORDER_BY);

        try {
            if (cursor.moveToFirst()) {
                List<String> ids = new ArrayList<String>(cursor.getCount());
                do {
                    ids.add(cursor.getString(0));
                } while (cursor.moveToNext());
                list = ids.toArray(new String[ids.size()]);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * Remove markers and remove records not marked with current mark.
     * @param databaseId database id to run the query against
     * @param complete whether all records have been hashed and were unchanged (or just referenced)
     */
    public void commit(long databaseId, boolean complete) {
        commit(databaseId,complete,"null");
    }

    /**
     * The deletes select rows by the current mark, so they must run before the update below resets
     * that mark to 0.
     */
    public void commit(long databaseId, boolean complete, String subId) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // One transaction, so a failure leaves the marks and rows exactly as they were before
        // commit.
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues(1);
            values.put(MARK, 0L);
            String args[] = {String.valueOf(databaseId),String.valueOf(mark),formatSub(subId)};
            log(databaseId,subId);
            // A complete sync drops every row of this database and sub that was not marked this
            // sync, so items no longer seen lose their hash.
            if (complete) {
                String whereClause = WHERE_DATABASE_NOT_MARK;
                db.delete(TABLE_NAME, whereClause, args);
            } else {
            	if (deleteMarkedOnly == null) {
                    // Deletes rows of any other mark whose path has a row with the given mark in
                    // this database and sub; the outer delete does not filter on _sub.
                    deleteMarkedOnly = db.compileStatement("DELETE FROM hash WHERE _mark!=? AND _databaseid=? AND _path IN (SELECT _path FROM hash WHERE _mark=? AND _databaseid=? AND _sub=?)");
                }
                
                // First pass with the current mark drops older rows of paths hashed or marked this
                // sync.
                deleteMarkedOnly.bindLong(1, mark);
                deleteMarkedOnly.bindLong(2, databaseId);
                deleteMarkedOnly.bindLong(3, mark);
                deleteMarkedOnly.bindLong(4, databaseId);
                deleteMarkedOnly.bindString(5,formatSub(subId));
                deleteMarkedOnly.execute();

                // Second pass with -1 drops the other rows of paths recorded by markDeleted; it
                // needs the -1 rows, so it must precede the delete below. All five values are
                // rebound, so no clearBindings is needed.
                deleteMarkedOnly.bindLong(1, -1);
                deleteMarkedOnly.bindLong(2, databaseId);
                deleteMarkedOnly.bindLong(3, -1);
                deleteMarkedOnly.bindLong(4, databaseId);  
                deleteMarkedOnly.bindString(5,formatSub(subId));
                deleteMarkedOnly.execute();
                db.delete(TABLE_NAME, WHERE_DATABASE_MARK, new String[]{String.valueOf(databaseId), DELETE_MARK, formatSub(subId)});
         }
            Log.debug(TAG, "args before update:");
            Log.debug(TAG, String.valueOf(databaseId) + ", " + String.valueOf(mark) + ", " + formatSub(subId));
            // Turn the current mark into NO_MARK, so the surviving rows count as committed on the
            // next sync.
            db.update(TABLE_NAME, values, WHERE_DATABASE_MARK, args); // reset all left
            log(databaseId,subId);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Delete a hash
     */
    @Deprecated
    public void delete(long databaseId, long itemId) {
        delete(databaseId, String.valueOf(itemId));
    }
    
    public void delete(long databaseId, String itemId) {
        delete(databaseId,itemId,"null");
    }

    public void delete(long databaseId, String itemId, String subId) {
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            // Only a row carrying the current mark is removed; committed rows with mark 0 stay.
            // Failures are logged, not thrown.
            db.delete(TABLE_NAME, WHERE_DATABASE_ITEM_MARK ,
                new String[]{ String.valueOf(databaseId) , itemId, String.valueOf(mark),formatSub(subId) });
        } catch (RuntimeException e) {
            if (LOGW) Log.warn(TAG, "Error deleting itemId="+itemId+" from databaseId="+databaseId, e);
        }
    }

    /**
     * Delete all hashes belonging to the database that are not marked with the current mark
     * @param databaseId database id to use to delete hashes
     */
    public void deleteAll(long databaseId) {
        deleteAll(databaseId,"null");
    }

    /**
     * Removes committed rows and -1 rows alike; only rows written with the current mark survive.
     */
    public void deleteAll(long databaseId, String subId) {
        try {
            if (deleteAll == null) {
                SQLiteDatabase db = helper.getWritableDatabase();
                deleteAll = db.compileStatement("DELETE FROM hash WHERE _databaseid=? AND _mark!=? AND _sub=?");
            }
            
            // The statement is cached across calls, so old bindings are cleared before rebinding.
            deleteAll.clearBindings();
            deleteAll.bindLong(1, databaseId);
            deleteAll.bindLong(2, mark);
            deleteAll.bindString(3,formatSub(subId));
            deleteAll.execute();
        } catch (RuntimeException e) {
            if (LOGW) Log.warn(TAG, "Error deleting all items belonging to databaseId="+databaseId, e);
        }
    }

    @Deprecated
    public void hash(long databaseId, long itemId, byte[] item) {
        hash(databaseId, String.valueOf(itemId), item);
    }

    /**
     * Mark an existing item with the current sync mark.
     * 
     * <b>Note</b><br>
     * Does not set the hash!
     * @param databaseId databases the item belongs to
     * @param itemId item to mark
     */
    public void mark(long databaseId, String itemId) {
        mark(databaseId,itemId,"null");
    }
    public void mark(long databaseId, String itemId, String subId) {
        // Database ids below 1 are rejected; the row gets a null hash, so equals against it only
        // holds for a null source.
        if (databaseId < 1 || itemId == null)
            throw new IllegalArgumentException("databaseId (=" + databaseId + ")"
                    + ", itemId (=" + itemId + ")");
        insert(databaseId, itemId, null, mark, subId);
    }

    public void hash(long databaseId, String itemId, byte[] item) {
        hash(databaseId,itemId,item,"null");
    }
    
    /**
     * Create hash and store it with the current sync mark.
     *
     * @param itemId who's hash to record
     * @param item byte array to hash
     */
    public void hash(long databaseId, String itemId, byte[] item, String subId) {
        if (databaseId < 1 || itemId == null)
            throw new IllegalArgumentException("databaseId (=" + databaseId + ")"
                    + ", itemId (=" + itemId + ")");
        if (item == null)
            throw new NullPointerException("item must not be null");
        String encodedHash = null;
        try {
            // The digest instance is shared by hash and equals; reset discards any partial state
            // before hashing.
            digest.reset();
            byte data[] = digest.digest(item);
            encodedHash = (new Base64Encoder()).encodeAsCharacters(data).toString();
            insert(databaseId, itemId, encodedHash, mark, subId);
        } catch (Exception e) {
            if (LOGW) Log.warn(TAG, "Error hashing item, itemId="+itemId+" belonging to databaseId="+databaseId, e);
        }
    }

    /**
     * Close the underlying database, and the cached statements
     */
    public void close() {
    	// All cached statements are closed here; the helper is closed last.
    	if (markDeleted != null) {
    		markDeleted.close();
            markDeleted = null;
    	}

    	if (deleteMarkedOnly != null) {
    		deleteMarkedOnly.close();
            deleteMarkedOnly = null;
    	}

    	if (deleteAll != null) {
    		deleteAll.close();
            deleteAll = null;
    	}

    	if (insert != null) {
    		insert.close();
            insert = null;
    	}

    	if (delete != null) {
    		delete.close();
            delete = null;
    	}

        helper.close();
    }

    public void log(long databaseId) {
        log(databaseId,null);
    }

    /**
     * Compare a stored hash with the hash of the given bytes
     * @param hash from database
     * @param source byte array
     * @return <tt>true</tt> if hash represents those bytes
     */
    public boolean equals(String hash, byte[] source) {
        // Both null compares equal; exactly one null, or an encoder IOException, gives false.
        boolean result = false;
        if (hash != null && source != null) {
            digest.reset();
            byte data[] = digest.digest(source);
            try {
                result = hash.equals((new Base64Encoder()).encodeAsCharacters(data).toString());
            } catch (IOException e) {
                // result stays false
            }
        } else {
            result = hash == null && source == null;
        }
        return result;
    }

    /**
     * Writes a row with DELETE_MARK and no hash; _sub is not set by this statement.
     */
    public void markDeleted(long databaseId, String itemId) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            if (markDeleted == null) {
                markDeleted = db.compileStatement("INSERT OR REPLACE INTO " + TABLE_NAME
                        + " (" + PATH + ", " + DATABASE_ID + ", " + MARK + ") "
                        + "VALUES (?, ?, "
                        + DELETE_MARK + ")");
            }
            markDeleted.bindString(1, itemId);
            markDeleted.bindLong(2, databaseId);
            markDeleted.executeInsert();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }


    /**
     * Mark an item with the current sync mark, if the provided data matches the stored hash.
     *
     * @param databaseId databases the item belongs to
     * @param itemId item to mark
     * @param sourceByte array to hash
     * @return <tt>true</tt> if the md5 hash of byte[] is the same as stored.
     */
    public boolean markIfUnchanged(long databaseId, String itemId, byte[] sourceByte) {
        return markIfUnchanged(databaseId,itemId,sourceByte,"null");
    }
    public boolean markIfUnchanged(long databaseId, String itemId, byte[] sourceByte, String subId) {
        SQLiteDatabase db = helper.getWritableDatabase();
        Cursor cursor = db.query(TABLE_NAME, HASH_PROJECTION,
                WHERE_DATABASE_ITEM_MARK,
                new String[]{String.valueOf(databaseId), itemId, NO_MARK, formatSub(subId)},
                null,       //groupby
                null,       //having
                null);

        try {
            // Only a committed row (mark 0) is compared; if no such row is found, the item counts
            // as changed.
            if (cursor.moveToFirst()) {
                String hash = cursor.getString(0);
                boolean same = equals(hash, sourceByte);
                if (same) {
                    // Rewrites the stored hash with the current mark, so commit keeps this row.
                    insert(databaseId, itemId, hash, mark, subId);
                }
                return same;
            } else {
                // No table entry => considered changed, and won't be marked
                return false;
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Mark an item with the current sync mark, if the given hash matches the hash of the source
     * @param hash previously stored hash
     * @param source hashed and compared to the argument
     * @param databaseId database the item belongs to
     * @param itemId item to mark
     * @return <tt>true</tt> if marked
     */
    public boolean markIfUnchanged(String hash, byte[] source, long databaseId, String itemId) {
        return markIfUnchanged(hash,source,databaseId,itemId,"null");
    }

    /**
     * Compares against the caller's hash without reading the table.
     */
    public boolean markIfUnchanged(String hash, byte[] source, long databaseId, String itemId, String subId) {
        final boolean same = equals(hash, source);
        if (same) {
            insert(databaseId, itemId, hash, mark, subId);
        }
        return same;
    }

    /**
     * Insert or update the row to specify the hash is unchanged from what was inserted before (mark)
     * @param databaseId valid identifier
     * @param itemId identifier from the remote <tt>Database</tt>
     * @param hash previous hash of <tt>Data</tt>
     * @param mark to indicate if this was previously unchanged
     */
    protected void insert(long databaseId, String itemId, String hash, long mark, String subId) {
        if (itemId == null)
            throw new SQLException(PATH + " is required");
        if (insert == null) {
            SQLiteDatabase db = helper.getWritableDatabase();
            insert = db.compileStatement("INSERT OR REPLACE INTO " + TABLE_NAME
                + " (" + DATABASE_ID + "," + PATH + "," + HASH + "," + MARK + "," + SUB + ") "
                + "VALUES (?, ?, ?, ?, ?)");
        }
        insert.clearBindings();
        insert.bindLong(1, databaseId);
        insert.bindString(2, itemId);
        // bindString rejects null, so a missing hash is bound as SQL NULL.
        if (hash == null) {
            insert.bindNull(3);
        } else {
            insert.bindString(3, hash);
        }
        insert.bindLong(4, mark);
        insert.bindString(5,formatSub(subId));
        // executeInsert returns -1 when no row was written; this is turned into an exception.
        if (insert.executeInsert() == -1)
            throw new SQLException("Unable to INSERT OR REPLACE hash record for item="
                    + itemId + " in database (id=" + databaseId + ")");
    }

    /**
     * A missing sub is stored as the string "null", because "_sub=?" never matches SQL NULL.
     */
    private String formatSub(String sub) {
        return (sub==null) ? "null" : sub;
    }

    /**
     * Intentionally does nothing; commit calls it before and after the update.
     */
    public void log(long databaseId, String subId) {
    }
}
