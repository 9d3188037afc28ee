package zaldero.rpc.calendar2;

import android.accounts.Account;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.TimeZone;

/**
 * The service picks the implementation by platform API level.
 */
public interface CalendarHandler {
     /** Color property. */
    void setColor(int color);
    /** Color property. */
    int getColor();

    /** Context property. */
    Context getContext();

    /** Account property. */
    void setAccount(Account account);

    void prepare(Account account);

    /**
     * Creates and returns an iterator over all calendar entities.
     * The caller is responsible for closing the iterator.
     * @return an EntityIterator
     */ 
    EntityIterator all(Account account, Uri uri, String token) throws RemoteException;

    /**
     * Creates and returns an iterator over calendar entities that have changed since the last sync.
     * The caller is responsible for closing the iterator.
     * @return an EntityIterator
     */ 
    EntityIterator delta(Account account, Uri uri, String token) throws RemoteException;


    boolean commit(Account account, Uri uri, String token) throws RemoteException;


    Uri getCalendar(Account account);


    Uri createCalendar(Account account);


    /**
     * Returns the time zone for the specified calendar.
     */
    TimeZone getCalendarTimeZone(Uri uri);


    /**
     * Returns the calendar rows for the specified event.
     */
    ArrayList<Row> get(String id, Account account) throws RemoteException;

    /**
     * Inserts the specified calendar and event rows into the calendar store.
     * @return the event id.
     */
    Long insert(ArrayList<Row> rows, Account account, Uri linkUri) throws RemoteException;

    boolean update(String id, ArrayList<Row> rows, Account account, Uri linkUri) throws RemoteException;


    /**
     * Deletes the event with the specified id.
     */
    int delete(String uid, Account account);


    /**
     * Deletes events for the specified account.
     */
    int delete(Account account);

    CalendarDecoder getDecoder(String type, TimeZone tz);

    CalendarEncoder getEncoder(String type, TimeZone tz);

    /**
     * Fields are final, but the ContentValues object can still be changed by anyone holding the
     * row.
     */
    static class Row {
        public final Uri uri;
        public final String foreignKey;
        public final ContentValues values;

        /**
         * Creates a new calendar row.
         * 
         * @param uri the URI
         * @param values the content values
         * @param foreignKey the foreign key, may be null
         */
        public Row(Uri uri, ContentValues values, String foreignKey) {
            // uri and values are required; only foreignKey may be null.
            if (uri == null || values == null)
                throw new NullPointerException();
            this.uri = uri;
            this.values = values;
            this.foreignKey = foreignKey;
        }
    }

    /**
     * An iterator over events and reminders.
     */
    interface EntityIterator {
        boolean hasNext(); 

        ArrayList<Row> next() throws RemoteException;

        void close();
    }


    abstract class AbstractEntityIterator implements EntityIterator {
        void copyString(Cursor cursor, ContentValues values, String columnName, int columnIndex) {
            // A column index of -1 (a missing column) or a SQL NULL leaves the key out of values
            // rather than storing null, and the same holds for the int and long copies below.
            if (columnIndex != -1 && !cursor.isNull(columnIndex))
                values.put(columnName, cursor.getString(columnIndex)); 
        }

        void copyInt(Cursor cursor, ContentValues values, String columnName, int columnIndex) {
            if (columnIndex != -1 && !cursor.isNull(columnIndex))
                values.put(columnName, cursor.getInt(columnIndex)); 
        }

        void copyLong(Cursor cursor, ContentValues values, String columnName, int columnIndex) {
            if (columnIndex != -1 && !cursor.isNull(columnIndex))
                values.put(columnName, cursor.getLong(columnIndex)); 
        }
    }
}
