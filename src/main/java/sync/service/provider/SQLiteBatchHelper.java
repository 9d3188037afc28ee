package sync.service.provider;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.OperationApplicationException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteTransactionListener;

import java.util.ArrayList;

/**
 * Helper class to manage batch operations on a SQLiteProvider
 *
 * Runs the batch through a BatchExecutor inside a single transaction and forwards the
 * transaction callbacks of the SQLiteTransactionListener to the provider.
 */
public class SQLiteBatchHelper implements SQLiteTransactionListener {

    private final BatchExecutor mExecutor;
    private final SQLiteProvider mProvider;
    
    /**
     * Create an instance of the listener.
     * 
     * @param provider receives notification for start, commit or rollback
     * @param executor of the batch
     */
    public SQLiteBatchHelper(SQLiteProvider provider, BatchExecutor executor) {
        if (provider == null || executor == null) {
            throw new NullPointerException();
        }
        mProvider = provider;
        mExecutor = executor;
    }

    /**
     * Apply a set of operations as a single atomic action.
     * 
     * @see android.content.ContentProvider#applyBatch(java.util.ArrayList)
     */
    public final ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        ContentProviderResult results[];
        // Already inside a batch on this thread: run the operations inside that outer transaction
        // instead of opening another one.
        if (mProvider.isApplyingBatch()) {
            results = mProvider.applyBatch(operations);
        } else {
            try {
                SQLiteDatabase db = mProvider.getDatabase();
                // Set before the transaction starts, so the provider's insert, update and delete
                // on this thread join it rather than opening their own.
                mProvider.setApplyingBatch(true);
                try {
                    db.beginTransactionWithListener(this);
                    try {
                        results = mExecutor.execute(operations);
                        // Reached only if the executor returns normally; an exception rolls back
                        // everything and onRollback is called.
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                } finally {
                    // Cleared in finally, so a failed batch does not leave this thread in batch
                    // mode.
                    mProvider.setApplyingBatch(false);
                }
            } finally {
                // Waits once for the whole batch, even when it failed.
                mProvider.awaitAsyncRequest(mProvider.getAsyncTimeout());
            }
        }
        return results;
    }

    /**
     * Indicates the start of a transaction.
     */
    public void onBegin() {
        mProvider.onBegin();
    }

    /**
     * Indicates a transaction was successfully committed.
     */
    public void onCommit() {
        mProvider.onCommit();
    }

    /**
     * Indicates a transaction was rolled back.
     */
    public void onRollback() {
        mProvider.onRollback();
    }

    /**
     * Interface responsible to execute the batch.
     * 
     * @see SQLiteBatchHelper
     */
    public static interface BatchExecutor {

        /**
         * Apply a set of operations as a single atomic action.
         * 
         * @see SQLiteBatchHelper#applyBatch(ArrayList)
         */
        ContentProviderResult[] execute(ArrayList<ContentProviderOperation> operations)
                throws OperationApplicationException;
    }
}
