package sync.manual;

import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.text.TextUtils;

import core.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import si.meldalio.rokovnik.R;

import sync.service.provider.Account;
import sync.service.rpc.ErrorCodes;

/**
 * Class to track the progress of a synchronization session: the number
 * of items sent and received per database, the errors and messages
 * that occured and whether the session was successful.
 */
public class SynchronizationSession {
    private static final String TAG = "SYNCML/UI/SESSION";

    private final Context mContext;
    private final ArrayList<Event> mEvents;
    private final HashMap<Long, Counter> mCounters;
    private boolean mSuccessful;
    private int mMaxDataStoreErrors;

    /**
     * The context is required and is used for string resources, the content resolver and the
     * package manager. A new session is unsuccessful and lists at most five data store errors.
     */
    public SynchronizationSession(final Context context) {
        if (context == null) {
            throw new NullPointerException();
        }

        mContext = context;
        mEvents = new ArrayList<Event>();
        mCounters = new HashMap<Long, Counter>();
        mSuccessful = false;
        // Five data store errors are listed before the rest collapse into one summary entry. A
        // negative limit lists them all.
        mMaxDataStoreErrors = 5;
    }

    /**
     * Sets the number of data store errors to collect.
     *
     * @param maxErrors the number of data store errors to store
     */
    public void setMaxDataStoreErrors(final int maxErrors) {
        // A negative value means no limit. Zero replaces every data store error with the single
        // summary entry.
        mMaxDataStoreErrors = maxErrors;
    }

    /**
     * Gets the number of received items.
     */
    public int getReceived() {
        // Sums the counters of every database. A session with no counted items returns 0.
        synchronized (mCounters) {
            int count = 0;
            final Iterator<Counter> iterator = mCounters.values().iterator();

            while (iterator.hasNext() == true) {
                final Counter counter = iterator.next();
                count += counter.getReceived();
            }

            return count;
        }
    }

    /**
     * Gets the number of sent items.
     */
    public int getSent() {
        synchronized (mCounters) {
            int count = 0;
            final Iterator<Counter> iterator = mCounters.values().iterator();

            while (iterator.hasNext() == true) {
                final Counter counter = iterator.next();
                count += counter.getSent();
            }

            return count;
        }
    }

    /**
     * Gets an array of errors where each entry is an array of two
     * messages; the contents of the first describe the error, and
     * the second expands on that information. Thus, two messages
     * are always present.
     *
     * <p>If too many errors appears the data store errors may
     * be collected into a single "many errors" message. The
     * maximum number of data store errors to show can be set
     * with the {@link #setMaxDataStoreErrors(int)} method. Only
     * data store errors are affected by this limit.</p>
     */
    public ArrayList<String[]> getErrors() {
        // Capacity matches the event count, but the result can be shorter because some events are
        // dropped below.
        final ArrayList<String[]> items = new ArrayList<String[]>(mEvents.size());
        final Iterator<Event> iterator;

        synchronized (mEvents) {
            iterator = mEvents.iterator();
            int errors = 0;
            boolean more = false;

            while (iterator.hasNext() == true) {
                final Event event = iterator.next();
                final String[] message = formatEvent(event);

                // Events that format to null or have an empty half are dropped. Every returned
                // entry therefore holds two non-empty strings.
                if ((message != null) && (message.length == 2)
                        && (TextUtils.isEmpty(message[0]) == false)
                        && (TextUtils.isEmpty(message[1]) == false)) {
                    if (ErrorCodes.isDataStoreError(event.mErrorCode) == true) {
                        // Only data store errors that passed the check above are counted. With a
                        // limit of 2 and five such errors, the first two are listed, the third
                        // adds one summary entry, and the last two add nothing.
                        if ((mMaxDataStoreErrors < 0) || (mMaxDataStoreErrors > errors)) {
                            items.add(message);
                        } else if (more == false) {
                            more = true;
                            items.add(new String[] {
                                    mContext.getString(R.string.sync_event_unknown_data_store_error_title),
                                    mContext.getString(R.string.sync_event_data_store_more)});
                        }

                        errors += 1;
                    } else {
                        // Messages, transport errors and session errors are never limited.
                        items.add(message);
                    }
                }
            }
        }

        return items;
    }

    /**
     * Formats an event into a string parair suitable for exposition
     * to the user. The localized descriptions and an optional database
     * name are assembled in the strings so that the event is described
     * as much as possible for the user.
     *
     * @param event event to describe
     * @return a string parair describing the error to the user or
     * <code>null</code> if an unknown or unimplemented event is given.
     */
    protected String[] formatEvent(final Event event) {
        // Checks run in a fixed order. A non-empty message wins over any error code, then the code
        // is tested as transport, session and data store in turn. A code matching several
        // categories takes the first match. A message event with an empty message falls through to
        // the code checks.
        String[] result;

        if (TextUtils.isEmpty(event.mMessage) == false) {
            result = new String[] {
                    mContext.getString(R.string.sync_event_message_title),
                    event.mMessage};
        } else if (ErrorCodes.isTransportError(event.mErrorCode) == true) {
            final String message;

            if (ErrorCodes.isHttpError(event.mErrorCode) == true) {
                message = mContext.getString(R.string.sync_event_http_error_friendly,
                        ErrorCodes.getHttpError(event.mErrorCode, -1));
            } else {
                switch (event.mErrorCode) {
                    case 268435457:
                        message = mContext.getString(R.string.sync_event_transport_no_network_friendly);
                        break;
                    case 268435460:
                        message = mContext.getString(R.string.sync_event_transport_bad_serveruri_friendly);
                        break;
                    case 268435461:
                        message = mContext.getString(R.string.sync_event_transport_unknown_host_friendly);
                        break;
                    default:
                        message = mContext.getString(R.string.sync_event_transport_failed_friendly);
                        break;
                }
            }
            result = new String[] {
                    mContext.getString(R.string.sync_event_transport_error_title),
                    message};
        } else if (ErrorCodes.isSessionError(event.mErrorCode) == true) {
            final String message;

            if (ErrorCodes.isSyncMLError(event.mErrorCode) == true) {
                message = mContext.getString(R.string.sync_event_syncml_error_friendly,
                        ErrorCodes.getSyncMLError(event.mErrorCode, -1));
            } else {
                switch (event.mErrorCode) {
                    case 536870913:
                        message = mContext.getString(R.string.sync_event_session_no_databases_friendly);
                        break;
                    case 536870914:
                        message = mContext.getString(R.string.sync_event_session_no_databases_alive);
                        break;
                    case 536870915:
                        message = mContext.getString(R.string.sync_event_session_bad_response_friendly);
                        break;
                    case 536870917:
                        message = mContext.getString(R.string.sync_event_session_sqlite_full_friendly);
                        break;
                    case 536870916:
                    case 536870918:
                        message = mContext.getString(R.string.sync_event_session_sqlite_failed);
                        break;
                    default:
                        message = mContext.getString(R.string.sync_event_session_failed);
                        break;
                }
            }
            result = new String[] {
                    mContext.getString(R.string.sync_event_session_error_title),
                    message};
        } else if (ErrorCodes.isDataStoreError(event.mErrorCode) == true) {
            final String message;
            final String database;

            if (ErrorCodes.isSyncMLError(event.mErrorCode) == true) {
                message = mContext.getString(R.string.sync_event_syncml_error_friendly,
                        ErrorCodes.getSyncMLError(event.mErrorCode, -1));
            } else {
                message = mContext.getString(R.string.sync_event_data_store_failed);
            }

            // Only data store errors look up a database name. An empty or missing name falls back
            // to the generic title without a database.
            database = getDatabaseName(event.mErrorId);

            if (TextUtils.isEmpty(database) == true) {
                result = new String[] {
                        mContext.getString(R.string.sync_event_unknown_data_store_error_title),
                        message};
            } else {
                result = new String[] {
                        mContext.getString(R.string.sync_event_data_store_error_title, database),
                        message};
            }
        } else {
            // unimplemented or unknown error, skipping
            result = null;
        }

        return result;
    }

    /**
     * Returns the name of the source or target database that generated
     * the event, or <code>null</code>.
     */
    private String getDatabaseName(final long id) {
        // The registry row's "_name" holds the id of a string resource of the application named
        // by "_packagename", as DatabasesManager reads it. The result is null when the id is not
        // positive, the row is missing, the package is not installed or the name is 0.
        String database;

        // Message events carry id -1, so they never reach the query.
        if (id <= 0L) {
            database = null;
        } else {
            final Cursor cursor = mContext.getContentResolver().query(
                    ContentUris.withAppendedId(Account.DatabaseRegistryView.CONTENT_URI, id),
                    new String[] {"_packagename", "_name"},
                    null, null, null);

            if (cursor == null) {
                database = null;
            } else {
                try {
                    if (cursor.moveToFirst() == false) {
                        database = null;
                    } else {
                        final String packageName = cursor.getString(0);
                        final PackageManager packager = mContext.getPackageManager();

                        try {
                            final Resources resources = packager.getResourcesForApplication(packageName);
                            final int identifier = cursor.getInt(1);

                            // 0 when the registry row names no string resource.
                            if (identifier == 0) {
                                database = null;
                            } else {
                                database = resources.getString(identifier);
                            }
                        } catch (final PackageManager.NameNotFoundException e) {
                            Log.warn(TAG, "Error finding database name from " + packageName);
                            e.printStackTrace();
                            database = null;
                        }
                    }
                } finally {
                    // The cursor is closed even if resolving the name throws.
                    cursor.close();
                }
            }
        }

        return database;
    }

    /**
     * Adds a count of received items for a given item type. The item type
     * is one of: (0) INSERT, (1) UPDATE, (2) DEL, (3) MOVE, (4) COPY; other
     * values are ignored.
     *
     * @param type type of item that were changed
     * @param items number of items that where changed of the given type
     * @param id identifier of database where items were added
     */
    public void addReceivedItems(final int type, final int items, final long id) {
        final Counter counter;

        // The counter for the id is created on first use. An unknown type still leaves an empty
        // entry for that id.
        counter = counter(id);

        switch (type) {
            case 0:
                // Counts are added as given, with no range check. addReceivedItems(0, 3, 7)
                // followed by addReceivedItems(1, 2, 7) makes getReceivedById(7) return 5.
                counter.mRxInserts += items;
                break;
            case 1:
                counter.mRxUpdates += items;
                break;
            case 2:
                counter.mRxDeletes += items;
                break;
            case 3:
                counter.mRxMoves += items;
                break;
            case 4:
                counter.mRxCopys += items;
                break;
            default:
                // unknown item types are ignored
                break;
        }
    }

    /**
     * Adds a count of sent items for a given item type. The item type
     * is one of: (0) INSERT, (1) UPDATE, (2) DEL, (3) MOVE, (4) COPY; other
     * values are ignored.
     *
     * @param type type of item that were changed
     * @param items number of items that where changed of the given type
     * @param id identifier of database where items were added
     */
    public void addSentItems(final int type, final int items, final long id) {
        final Counter counter;

        counter = counter(id);

        switch (type) {
            case 0:
                counter.mTxInserts += items;
                break;
            case 1:
                counter.mTxUpdates += items;
                break;
            case 2:
                counter.mTxDeletes += items;
                break;
            case 3:
                counter.mTxMoves += items;
                break;
            case 4:
                counter.mTxCopys += items;
                break;
            default:
                // unknown item types are ignored
                break;
        }
    }

    /**
     * Adds an error that occured.
     *
     * @param level error level
     * @param code error code
     * @param fatal fatal flag
     * @param id an identifier associated with the error
     */
    public void addError(final int level, final int code, final boolean fatal, long id) {
        Log.debug(TAG, "addError()");
        synchronized (mEvents) {
            mEvents.add(new Event(level, code, fatal, id));
        }
    }

    /**
     * Adds a message with no further description. A non-empty message
     * is shown instead of the event's error description.
     *
     * <p><b>Note:</b> addition of an empty or <code>null</code> is allowed.</p>
     *
     * @param message text to show to user
     */
    public void addMessage(final String message) {
        synchronized (mEvents) {
            // A message event has level 0, code 0, a non-fatal flag and id -1.
            mEvents.add(new Event(message));
        }
    }

    /**
     * Sets the success of the synchronization.
     *
     * @param success <code>true</code> if the session should be considered
     * sucessful or <code>false</code> if it should not
     */
    public void setSuccessful(final boolean success) {
        mSuccessful = success;
    }

    /**
     * Returns the value set by {@link #setSuccessful(boolean)}.
     *
     * @return <code>true</code> if the session was successful, <code>false</code>
     * otherwise
     */
    public boolean isSuccessful() {
        return mSuccessful;
    }

    /**
     * Starts the synchronization session.
     */
    public void start() {
        // Resets events, counters and the success flag for a new session. The data store error
        // limit is kept.
        mSuccessful = false;
        mEvents.clear();
        mCounters.clear();
    }

    /**
     * Calling this method allows the session to collect informations
     * about a data store. This method currently does nothing.
     *
     * @param total total number of changes to be applied to the data store
     * @param id identifier for the data store
     */
    public void setNumberOfChanges(int total, long id) {
    }

    /**
     * Tells the session that work begins on a data store. This method
     * currently does nothing.
     *
     * @param id identifier for the data store
     */
    public void startDatabase(final long id) {
    }

    /**
     * Gets the number of received items for a particular database.
     */
    public int getReceivedById(long id) {
        final Counter counter;

        // An unknown id returns 0 without creating a counter, unlike counter().
        counter = mCounters.get(id);

        if (counter == null) {
            return 0;
        }

        return counter.getReceived();
    }

    public int getSentById(long id) {
        final Counter counter;

        counter = mCounters.get(id);

        if (counter == null) {
            return 0;
        }

        return counter.getSent();
    }

    /**
     * Gets a counter object or creates a new one for a
     * given database.
     *
     * @param id primary key of the database
     * @return counter object
     */
    protected Counter counter(final long id) {
        // Creates and stores a counter on first request. Later calls for the same id return the
        // same object, so counts accumulate until start() clears them.
        Counter counter;

        synchronized (mCounters) {
            counter = mCounters.get(id);

            if (counter == null) {
                counter = new Counter();
                mCounters.put(id, counter);
            }
        }

        return counter;
    }

    /**
     * Container class for a single error or message that occured
     * during the session.
     */
    static final class Event {
        public final int mErrorCode;
        public final int mErrorLevel;
        public final long mErrorId;
        public final boolean mFatal;
        public String mMessage;

        public Event(final int level, final int code, final boolean fatal, final long id) {
            mErrorCode = code;
            mErrorLevel = level;
            mErrorId = id;
            mFatal = fatal;
        }

        public Event(final String message) {
            this(0, 0, false, -1L);
            mMessage = message;
        }
    }

    /**
     * Container class for all items transferred from or to a single
     * database by an adapter.
     */
    static final class Counter {
        public int mRxInserts;
        public int mRxUpdates;
        public int mRxDeletes;
        public int mRxMoves;
        public int mRxCopys;
        public int mTxInserts;
        public int mTxUpdates;
        public int mTxDeletes;
        public int mTxMoves;
        public int mTxCopys;

        public int getReceived() {
            return mRxInserts + mRxUpdates + mRxDeletes + mRxMoves + mRxCopys;
        }

        public int getSent() {
            return mTxInserts + mTxUpdates + mTxDeletes + mTxMoves + mTxCopys;
        }
    }
}
