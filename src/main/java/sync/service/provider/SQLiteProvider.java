package sync.service.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.concurrent.TimeUnit;

import sync.service.log.Log;

/**
 * Base provider: each insert, update or delete runs in its own transaction unless a batch is being
 * applied on the same thread, then waits for asynchronous requests started during it.
 */
public abstract class SQLiteProvider extends ContentProvider {

    private static final String TAG = "SYNCML/PROVIDER";
    
    /**
     * Thread-local, so a batch on one calling thread does not change how writes on other threads
     * are wrapped.
     */
    private final ThreadLocal<Boolean> mApplyingBatch = new ThreadLocal<Boolean>();
    private final ThreadLocal<CountUpDownLatch> mAsyncLatch = new ThreadLocal<CountUpDownLatch>();
    private final long mAsyncTimeout;
    private SQLiteDatabase mDatabase;
    
    /**
     * Create a new SQLiteProvider with a max asyncronous timeout
     * 
     * @param asyncTimeout The max duration to wait for asynchronous operations to complete after
     * an operation. Pass 0 to wait until all asynchronous operations complete, or a suitable
     * timeout in ms to ensure that the provider does not block indefinitely.
     */
    public SQLiteProvider(long asyncTimeout) {
        mAsyncTimeout = asyncTimeout;
    }
    
    /**
     * Delete the underlying SQLITE records
     * 
     * Runs in its own transaction unless a batch is being applied.
     */
    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        final int count;
        // Inside a batch the surrounding transaction is reused, and waiting happens once when the
        // batch ends.
        if (isApplyingBatch()) {
            count = deleteInTransaction(uri, selection, selectionArgs);
        } else {
            try {
                // Stored, so getDatabase returns the same database this write used.
                mDatabase = getDatabaseHelper().getWritableDatabase();
                mDatabase.beginTransaction();
                try {
                    count = deleteInTransaction(uri, selection, selectionArgs);
                    mDatabase.setTransactionSuccessful();
                } finally {
                    mDatabase.endTransaction();
                }
            } finally {
                // Runs even when the write throws, so the latch of this thread is always awaited
                // and cleared.
                awaitAsyncRequest(mAsyncTimeout);
            }
        }
        return count;
    }

    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        final Uri rowUri;
        if (isApplyingBatch()) {
            rowUri = insertInTransaction(uri, values);
        } else {
            try {
                mDatabase = getDatabaseHelper().getWritableDatabase();
                mDatabase.beginTransaction();
                try {
                    rowUri = insertInTransaction(uri, values);
                    mDatabase.setTransactionSuccessful();
                } finally {
                    mDatabase.endTransaction();
                }
            } finally {
                awaitAsyncRequest(mAsyncTimeout);
            }
        }
        return rowUri;
    }

    @Override
    public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final int count;
        if (isApplyingBatch()) {
            count = updateInTransaction(uri, values, selection, selectionArgs);
        } else {
            try {
                mDatabase = getDatabaseHelper().getWritableDatabase();
                mDatabase.beginTransaction();
                try {
                    count = updateInTransaction(uri, values, selection, selectionArgs);
                    mDatabase.setTransactionSuccessful();
                } finally {
                    mDatabase.endTransaction();
                }
            } finally {
                awaitAsyncRequest(mAsyncTimeout);
            }
        }
        return count;
    }

    protected abstract int deleteInTransaction(Uri uri, String selection, String[] selectionArgs);
    protected abstract Uri insertInTransaction(Uri uri, ContentValues values);
    protected abstract int updateInTransaction(Uri uri, ContentValues values, String selection, String[] selectionArgs);
    protected abstract SQLiteOpenHelper getDatabaseHelper();
    
    /**
     * @return true if we are in the middle of a batch
     */
    protected boolean isApplyingBatch() {
        // Unset on this thread means not in a batch; the null check prevents an unboxing
        // NullPointerException.
        return mApplyingBatch.get() != null && mApplyingBatch.get();
    }
    
    /**
     * Set the mode to indicate whether this provider is in the process of applying a batch
     * @param applyingBatch true to indicate that we are in a batch, otherwise false
     */
    protected void setApplyingBatch(boolean applyingBatch) {
        mApplyingBatch.set(applyingBatch);
    }
    
    /**
     * @return the max allowable time to wait on asynchronous tasks
     */
    protected long getAsyncTimeout() {
        return mAsyncTimeout;
    }
    
    /**
     * @return the latch of the current thread's asynchronous requests, created if needed
     */
    protected CountUpDownLatch startAsyncRequest() {
        // Created on first use per thread; awaitAsyncRequest clears it afterwards.
        CountUpDownLatch latch = mAsyncLatch.get();
        if (latch == null) {
            latch = new CountUpDownLatch();
            mAsyncLatch.set(latch);
        }
        return latch;
    }
    
    /**
     * Utility method to wait for any asynchronous requests to complete
     * @param timeout the max duration allowed for the request to complete in ms
     */
    protected void awaitAsyncRequest(long timeout) {
        CountUpDownLatch latch = mAsyncLatch.get();
        if (latch != null) {
            try {
                // An interrupted thread skips the wait, but the latch is still dropped in finally.
                if (!Thread.currentThread().isInterrupted()) {
                    Log.debug(TAG, "Waiting for latch to release");
                    // A timeout of 0 or below waits without limit.
                    if (timeout > 0) {
                        if (latch.await(timeout, TimeUnit.MILLISECONDS)) {
                            Log.debug(TAG, "Latch released before timeout, continuing");
                        } else {
                            Log.debug(TAG, "Latch not released, timeout reached - continuing");
                        }
                    } else {
                        latch.await();
                        Log.debug(TAG, "Latch released, continuing");
                    }
                }
            } catch (InterruptedException e) {
                Log.warn(TAG, "Interrupted while waiting for async request to complete", e);
            } finally {
                // Always dropped, even after a timeout or interrupt, so the next request on this
                // thread starts with a fresh latch.
                mAsyncLatch.set(null);
            }
        }
    }
    
    /**
     * @return the underlying SQLite database
     */
    protected  SQLiteDatabase getDatabase() {
        // Opened on first use; delete, insert and update replace it with the database they open.
        if (mDatabase == null) {
            mDatabase = getDatabaseHelper().getWritableDatabase();
        }
        return mDatabase;
    }
    
    /**
     * Callback that is invoked when a transaction is started
     * @see SQLiteBatchHelper
     */
    public void onBegin() { /* empty */ }

    /**
     * Callback that is invoked when a transaction is comitted
     * @see SQLiteBatchHelper
     */
    public void onCommit() { /* empty */ }

    /**
     * Callback that is invoked when a transaction is rolled back
     * @see SQLiteBatchHelper
     */
    public void onRollback() { /* empty */ }

}
