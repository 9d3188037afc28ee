package zaldero.rpc.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.RemoteException;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.SortedSet;
import java.util.TreeSet;

import sync.service.log.Log;
import sync.service.rpc.ICTType;

/**
 * This implementation of a contacts data source allows to check for modified
 * items while updating. This way only the modified items will be returned.
 * <p>
 * This differs from the superclass in the fact that the 'anchor' method takes
 * into account the 'last-modified' attribute of the records in the contacts
 * database to filter out the changed items in case of an update.
 */
public class SemcContactsDataSource extends ContactsDataSource {

    /**
     * Greater than or equal, so rows stamped in the same second as the previous anchor are
     * picked up again rather than missed.
     */
    protected String mLastModifiedWhereStmt = "_last_modified >= ?";

    /**
     * One array is shared by the row creator and all five property delta selections. Writing
     * element 0 in anchor() therefore updates every filter at once.
     */
    protected String[] mLastModifiedWhereArgs = new String[1];

    protected String mPreviousAnchor;

    protected SortedSet<String> mKnownIdentifiers;

    protected boolean mDelta;

    /**
     * Limits property rows to people modified at or after the anchor. The single ? is bound from
     * mLastModifiedWhereArgs.
     */
    protected final static String PROPERTY_SELECTION = "person IN" + " (SELECT _id FROM people" + " WHERE "
            + "_last_modified >= ?" + ")";

    public SemcContactsDataSource(Context context, ICTType type) {
        super( context, type, null );
        mGroupsDeltaSelection = PROPERTY_SELECTION;
        mMethodsDeltaSelection = PROPERTY_SELECTION;
        mPhonesDeltaSelection = PROPERTY_SELECTION;
        mPhotosDeltaSelection = PROPERTY_SELECTION;
        mOrganizationsDeltaSelection = PROPERTY_SELECTION;
        mGroupsDeltaSelectionArgs = mLastModifiedWhereArgs;
        mMethodsDeltaSelectionArgs = mLastModifiedWhereArgs;
        mPhonesDeltaSelectionArgs = mLastModifiedWhereArgs;
        mPhotosDeltaSelectionArgs = mLastModifiedWhereArgs;
        mOrganizationsDeltaSelectionArgs = mLastModifiedWhereArgs;
    }

    public String anchor(String previousAnchor) throws RemoteException {
        // Anchors are whole seconds since the epoch, as text. For example, 1700000123456 ms gives
        // "1700000123".
        String currentAnchor = formatTimestamp( System.currentTimeMillis() );

        if (TextUtils.isEmpty( previousAnchor )) {
            // No previous anchor known: start from the epoch
            previousAnchor = formatTimestamp( 0L );
        }

        mPreviousAnchor = previousAnchor;
        mLastModifiedWhereArgs[0] = previousAnchor;

        // Filter out unmodified items in case of update.
        setRowCreator( new SemcRowCreator( mLastModifiedWhereStmt, mLastModifiedWhereArgs ) );

        Log.debug( TAG, "Filtering on delta sync using " + mLastModifiedWhereStmt + "; epoch=" + previousAnchor );
        return currentAnchor;
    }

    public static class SemcRowCreator extends ContactsDataSource.MyContactsCreator {

        private String mLastModifiedWhereStmt;

        private String[] mLastModifiedWhereArgs;

        public SemcRowCreator(String lastModifiedWhereStmt, String[] lastModifiedWhereArgs) {
            super();
            mLastModifiedWhereStmt = lastModifiedWhereStmt;
            mLastModifiedWhereArgs = lastModifiedWhereArgs;
        }

        @Override
        public Cursor queryDelta(ContentResolver resolver, String[] projection) {
            Cursor cursor = resolver.query( MY_CONTACTS, projection, mLastModifiedWhereStmt, mLastModifiedWhereArgs,
                    "_id" );
            Log.debug( "SemcRowCreator",
                    "Query on " + mLastModifiedWhereStmt + " returns " + cursor.getCount() + " rows" );
            return cursor;
        }
    }

    protected String formatTimestamp(final long timestamp) {
        return String.valueOf( timestamp / 1000L );
    }

    @Override
    protected VCardIItemEncoder getEncoder(boolean first, Cursor cursor, ContactPropertyJoiner[] joiners,
            String clause, String order) {
        // First query for the ids, to check for deleted contacts
        Cursor idCursor = null;
        SemcVCardIItemEncoder encoder;
        try {
            if (first) {
                // Ids are queried only on the first call. Later calls pass a null cursor, and the
                // encoder then reports no deletions.
                idCursor = creator.queryAll( getContentResolver(), ID_PROJECTION );
            }
        }
        catch (RuntimeException e) {
            // No encoder will own the data cursor or the joiners, so they are closed here before
            // rethrowing.
            cursor.close();
            for (ContactPropertyJoiner joiner : joiners) {
                joiner.close();
            }
            throw e;
        }
        encoder = new SemcVCardIItemEncoder( getContext(), idCursor, mKnownIdentifiers, cursor, joiners, clause, order );
        return encoder;
    }

    @Override
    public void known(String[] knownIdentifiers) throws RemoteException {
        super.known( knownIdentifiers );
        // PathComparator defines the order the encoder's headSet relies on. A null argument leaves
        // an empty set rather than null.
        mKnownIdentifiers = new TreeSet<String>( PathComparator.INSTANCE );
        if (knownIdentifiers != null) {
            mKnownIdentifiers.addAll( Arrays.asList( knownIdentifiers ) );
        }
    }

}
