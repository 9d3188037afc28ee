package zaldero.rpc.contacts;

import android.content.Context;
import android.database.Cursor;

import java.util.HashSet;
import java.util.SortedSet;

import sync.service.log.Log;
import sync.service.rpc.IItem;

/**
 * This implementation of a VCardItemEncoder has extended capabilities to handle
 * correctly the cases where contacts have been deleted. The implementation
 * inserts additional rows representing which contacts have been deleted that
 * are then returned in {@link #next()}.
 * <p>
 * This behavior is guaranteed to work fine when the contacts are returned in
 * the exact same order in which the client knows about them. Deletions happen
 * during the iteration over all the normal contacts of the encoder, and are not
 * known immediately in advance.
 * <p>
 * Each time the encoder finds an existing identifier in the database, all the
 * known identifiers sorting before it are reported as deletions. Identifiers
 * in the database that are not known are collected as missing ones.
 */
public class SemcVCardIItemEncoder extends VCardIItemEncoder {

    private static final boolean LOGD = false;

    private static final String TAG = "SemcVCardIItemEncoder";

    private Cursor mIdCursor;

    private SortedSet<String> mDeletedIdentifiers;

    private SortedSet<String> mKnownIdentifiers;

    private HashSet<String> mMissingIdentifiers;

    private boolean mIdFirst;

    public SemcVCardIItemEncoder(Context context, Cursor idCursor, SortedSet<String> knownIdentifiers, Cursor cursor,
            ContactPropertyJoiner[] joiners, String clause, String order) {
        super( context, cursor, joiners, clause, order );
        // When true, the id cursor already sits on its first row and that row has not been
        // consumed yet.
        mIdFirst = idCursor != null && idCursor.moveToFirst();
        if (!mIdFirst) {
            // An empty id cursor means the database has no contacts, so every known identifier is
            // reported as deleted. A null cursor means no deletions at all.
            if (idCursor != null) {
                idCursor.close();
                mDeletedIdentifiers = knownIdentifiers;
            }
        }
        else {
            mIdCursor = idCursor;
        }
        mKnownIdentifiers = knownIdentifiers;
        mMissingIdentifiers = new HashSet<String>();
    }

    @Override
    public boolean commit() {
        // Fails when an id found in the database was never returned by super.next().
        if (!mMissingIdentifiers.isEmpty()) {
            Log.error( TAG, "commit unsuccessful, items left in mMissingIdentifiers!," + " ids="
                    + mMissingIdentifiers );
        }
        return mMissingIdentifiers.isEmpty();
    }

    @Override
    public boolean hasNext() {
        return hasDelete() || super.hasNext();
    }

    @Override
    public IItem next() {
        // At first, return all deletions
        IItem result;
        // Pending deletions are always returned before regular items.
        if (mDeletedIdentifiers != null && !mDeletedIdentifiers.isEmpty()) {
            result = new IItem();
            result.delete = true;
            result.first = true;
            result.id = mDeletedIdentifiers.first();
            // mDeletedIdentifiers is a headSet view, so this also removes the id from
            // mKnownIdentifiers.
            mDeletedIdentifiers.remove( result.id );
            Log.debug( TAG, "Found deleted item, id=" + result.id );
        }
        else {
            result = super.next();
            if (result != null) {
                mMissingIdentifiers.remove( result.id );
            }
        }
        return result;
    }

    protected boolean hasDelete() {
        boolean found = mDeletedIdentifiers != null && !mDeletedIdentifiers.isEmpty();
        if (!found) {
            // Advances through the ids until deletions are pending or the cursor is used up. For
            // example, with known {a,c,d} and ids c then e: c yields deletion a, e is added to
            // missing, and then yields deletion d.
            while (mIdCursor != null && (mDeletedIdentifiers == null || mDeletedIdentifiers.isEmpty())) {
                String id = null;
                if (mIdFirst) {
                    // In first round, use the current item
                    id = mIdCursor.getString( 0 );
                    mIdFirst = false;
                }
                else if (mIdCursor.moveToNext()) {
                    id = mIdCursor.getString( 0 );
                }
                else {
                    mIdCursor.close();
                    mIdCursor = null;
                    // Once the ids run out, every known identifier not yet matched counts as
                    // deleted.
                    mDeletedIdentifiers = mKnownIdentifiers;
                }
                if (id != null) {
                    if (!mKnownIdentifiers.contains( id )) {
                        // The current id is not among the known ones, so we
                        // need to add the item to the missing ones
                        mMissingIdentifiers.add( id );
                    }
                    // Everything in the known set that comes before the
                    // current id must be considered as a deleted item
                    mDeletedIdentifiers = mKnownIdentifiers.headSet( id );
                    // The id can be removed from the set whether it was known
                    // or not.
                    mKnownIdentifiers.remove( id );
                }
            }
            // re-check the new value of mDeletedIdentifiers
            found = mDeletedIdentifiers != null && !mDeletedIdentifiers.isEmpty();
        }
        if (LOGD) {
            Log.debug( TAG, "hasDelete=" + found );
        }
        return found;
    }

    @Override
    public void close() {
        if (mIdCursor != null) {
            mIdCursor.close();
            mIdCursor = null;
        }
        super.close();
    }

}
