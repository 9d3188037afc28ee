/*
 * Turns each row of an events cursor into one sync item, encoding it with a VEncoder whose
 * producer reads the current rows. Before each encode the reminders cursor is moved forward to the
 * current event's id; this works because CalendarDataSource passes the same cursors to the
 * producer, with events sorted by _id and reminders by event_id. close() releases both cursors.
 */
package zaldero.rpc.calendar;

import android.database.Cursor;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.NoSuchElementException;

import se.melterel.keso.pim.zaldero.VEncoder;
import se.melterel.keso.pim.zaldero.VProducer;

import sync.service.log.Log;
import sync.service.rpc.ICTType;
import sync.service.rpc.IItem;

import zaldero.rpc.DbgTool;
import zaldero.rpc.IItemIterator;

public class CalendarIItemIterator implements IItemIterator {

    private final String TAG = getClass().getSimpleName();

    private Cursor eventsCursor;
    private Cursor alarmsCursor;

    private VEncoder encoder;
    private String charset;
    /**
     * True while the cursor still sits on an unreturned first row, so next() returns that row
     * instead of advancing.
     */
    private boolean first;
    private String mimeType;

    private final int id_idx;
    /**
     * -1 when no reminders cursor was given.
     */
    private final int r_event_id_idx;

    public CalendarIItemIterator(VProducer producer, Cursor eventsCursor, Cursor alarmsCursor, String mimeType,
            String charset) {
        if (producer == null || eventsCursor == null || mimeType == null) {
            throw new NullPointerException();
        }
        if (eventsCursor.isClosed()) {
            throw new IllegalArgumentException();
        }
        this.encoder = new VEncoder();
        this.eventsCursor = eventsCursor;
        this.alarmsCursor = (alarmsCursor == null || alarmsCursor.isClosed()) ? null : alarmsCursor;
        this.mimeType = mimeType;
        this.charset = TextUtils.isEmpty(charset) ? "UTF-8" : charset;
        this.first = eventsCursor.moveToFirst();
        this.id_idx = eventsCursor.getColumnIndexOrThrow("_id");
        this.r_event_id_idx = alarmsCursor == null ? -1
                : alarmsCursor.getColumnIndexOrThrow("event_id");
        // An empty reminders cursor is closed and dropped so later steps skip alignment.
        if (first && alarmsCursor != null) {
            if (!alarmsCursor.moveToFirst()) {
                alarmsCursor.close();
                this.alarmsCursor = null;
            }
        }
        encoder.setProducer(producer);
    }

    @Override
    public void close() {
        eventsCursor.close();
        if (alarmsCursor != null) {
            alarmsCursor.close();
        }
    }

    @Override
    public boolean hasNext() {
        // After the first item, more remain until the cursor reaches its last row.
        return first || !eventsCursor.isLast() && !eventsCursor.isBeforeFirst();
    }

    @Override
    public IItem next() {
        if (first || eventsCursor.moveToNext()) {
            long id = eventsCursor.getLong(id_idx);
            if (alarmsCursor != null) {
                if (!alarmsCursor.isAfterLast()) {
                    Log.debug(TAG, DbgTool.D("Aligning Cursor on Reminders with id=" + id));
                    long event_id = alarmsCursor.getLong(r_event_id_idx);
                    // Stops at the first reminder whose event_id is not below the event id. For
                    // example, with event 3 and reminder event_ids 1, 3, 3, the row with 1 is
                    // skipped and the cursor rests on the first 3. Running past the end leaves the
                    // cursor after the last row, so the next call closes it.
                    while (event_id < id && alarmsCursor.moveToNext()) {
                        Log.debug(TAG, DbgTool.D("Skip Reminders row, event_id=" + event_id));
                        event_id = alarmsCursor.getLong(r_event_id_idx);
                    }
                } else {
                    alarmsCursor.close();
                    alarmsCursor = null;
                }
            }
            IItem item = new IItem();
            this.first = false;
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream(512);
                encoder.encode(bos, charset);
                item.id = String.valueOf(id);
                item.data = bos.toByteArray();
                item.size = bos.size();
                // Each event is sent whole in a single chunk.
                item.first = true;
                item.moreData = false;
                item.contentType = mimeType;
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            return item;
        } else {
            throw new NoSuchElementException();
        }
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean commit() {
        return true;
    }

    @Override
    public void type(ICTType ctType) {
        // Ignore
    }
}
