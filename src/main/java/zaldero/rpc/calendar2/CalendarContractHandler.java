/*
 * Reads and writes the events of an account's calendar in the Android calendar provider for a sync
 * engine, and keeps a change log on top of the provider's dirty and deleted flags. all or delta
 * first tags the rows to send: live rows get the anchor in SYNC_DATA10 and deleted rows get the
 * reversed anchor. It then returns an iterator over the tagged events, and a later commit with the
 * same anchor clears the dirty flag of the sent rows and removes the sent deletions. Writes go
 * through adapter URIs, so setAccount must run before any method that writes or tags rows, and
 * mAnchor ties each commit to the all or delta call made on the same instance. prepare repairs
 * sync ids and EXDATE lists before a sync, and the nested iterator turns each event row plus its
 * reminders, attendees and extended properties into one list of rows.
 */
package zaldero.rpc.calendar2;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.EventsEntity;
import android.provider.CalendarContract.ExtendedProperties;
import android.provider.CalendarContract.Reminders;
import android.text.TextUtils;
import android.text.format.Time;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import se.melterel.keso.pim.zaldero.VCalendarConstants;

import sync.service.log.Log;

/**
 * This class implements a handler for Android's native Calendar via its "com.android.calendar" content
 * provider authority, using the CalendarContract API.
 * <p>
 * This class uses an EntityIterator interface and writes data through batches of
 * ContentProviderOperations.
 *
 */
public class CalendarContractHandler implements CalendarHandler
{
	// fields
	private Account mAccount;
	/**
	 * Source of the content resolver for every query and batch in the handler and its iterators.
	 */
	private Context mContext;
	/**
	 * Anchor of the latest all or delta call; mark writes it (and its reverse) into SYNC_DATA10,
	 * and commit only proceeds when handed this same value.
	 */
	private String mAnchor;
	/**
	 * Color given to calendars made by createCalendar; 0 until setColor is called.
	 */
	private int mColor;
	
	// account constants
	private static final String ACCOUNT_SELECTION = "account_name=? AND account_type=?";
	/**
	 * Used by get: matches one live event of the given account by _id, so a deleted event yields
	 * no row.
	 */
	private static final String GET_SELECTION = "account_name=? AND account_type=? AND _id=? AND deleted=0";
	/**
	 * Used by the iterator of all: live events of the calendar that mark has just tagged with the
	 * current anchor.
	 */
	private static final String ALL_SELECTION = "calendar_id=? AND deleted=0 AND sync_data10=?";
	/**
	 * Used by the iterator of delta: dirty live rows tagged with the anchor plus deleted rows
	 * tagged with the reversed anchor; its args are calendar id, anchor, reversed anchor.
	 */
	private static final String DELTA_SELECTION = "calendar_id=? AND ((dirty!=0 AND deleted=0 AND sync_data10=?) OR (deleted!=0 AND sync_data10=?))";
	/**
	 * all tags every live event with the anchor and, with the next selection, every deleted event
	 * with the reversed anchor.
	 */
	private static final String MARK_ALL_SELECTION = "calendar_id=? AND deleted=0";
	private static final String MARK_ALL_DELETED_SELECTION = "calendar_id=? AND deleted!=0";
	/**
	 * delta tags only dirty live events; deleted events are tagged by a selection with the same
	 * clause as in all.
	 */
	private static final String MARK_DELTA_SELECTION = "calendar_id=? AND deleted=0 AND dirty!=0";
	private static final String MARK_DELTA_DELETED_SELECTION = "calendar_id=? AND deleted!=0";
	/**
	 * commit clears the dirty flag of rows carrying the anchor, and with the next selection
	 * removes deleted rows carrying the reversed anchor. Example: anchor "123" leaves live rows
	 * tagged "123" and deleted rows tagged "321".
	 */
	private static final String COMMIT_DIRTY_SELECTION = "calendar_id=? AND sync_data10=? AND dirty!=0";
	private static final String COMMIT_DELETED_SELECTION = "calendar_id=? AND sync_data10=? AND deleted!=0";
	/**
	 * Used by delete(Account) to remove every event row of the account in one provider call.
	 */
	private static final String DELETE_SELECTION = "account_name=? AND account_type=?";
	
	// prepare constants; master events with exdate or missing sync id
	// or any exception with deleted/missing associated master event with sync id
	private static final String PREPARE_EVENTS_SELECTION = "((original_sync_id IS NOT NULL AND (sync_data10 IS NULL OR deleted=1))" +
		" OR (original_sync_id IS NULL AND (exdate IS NOT NULL OR _sync_id IS NULL))) AND calendar_id=?";
	// table columns used by prepare
	private static final String[] PREPARE_EVENTS_PROJECTION = new String[] {
		Events._ID, // idx = 0
		Events._SYNC_ID, // idx = 1
		Events.ORIGINAL_SYNC_ID, // idx = 2
		Events.ORIGINAL_INSTANCE_TIME, // idx = 3
		Events.EXDATE, // idx = 4
		Events.EVENT_TIMEZONE, // idx = 5
		Events.DELETED, // idx = 6
		Events.STATUS}; // idx = 7
	// prepare-specific columns
	private static final int PREPARE_ID_IDX = 0;
	/**
	 * Column positions in PREPARE_EVENTS_PROJECTION; they must follow the order of that array.
	 */
	private static final int PREPARE_SYNC_ID_IDX = 1;
	private static final int PREPARE_ORIGINAL_EVENT_IDX = 2;
	private static final int PREPARE_ORIGINAL_INSTANCETIME_IDX = 3;
	private static final int PREPARE_EXDATE_IDX = 4;
	private static final int PREPARE_EVENT_TIMEZONE_IDX = 5;
	private static final int PREPARE_DELETED_IDX = 6;
	private static final int PREPARE_STATUS_IDX = 7;
	
	// logging
	private static final String TAG = "SYNCML/CALENDARCONTRACT";
	
	/**
	 * Keeps only the context; setAccount must still be called before any provider write, and
	 * setColor before createCalendar if a color other than 0 is wanted.
	 */
	public CalendarContractHandler(Context context)
	{
		mContext = context;
	}
	
	/**
	 * Creates a new calendar for the given account.
	 *
	 * @param account the account to create a calendar for
	 * @return Uri for the newly created calendar
	 */
	public Uri createCalendar(Account account)
	{
		// The calendar is inserted through an adapter URI, owned by the account with owner access,
		// synced and visible. The returned Uri ends in the new row id, the segment that all,
		// delta, commit and insert read as the calendar id.
		ContentResolver resolver = mContext.getContentResolver();
		
		ContentValues values = new ContentValues();
		values.put(Calendars.ACCOUNT_NAME, account.name);
		values.put(Calendars.ACCOUNT_TYPE, account.type);
		values.put(Calendars.NAME, account.name);
		values.put(Calendars.CALENDAR_DISPLAY_NAME, account.name);
		values.put(Calendars.CALENDAR_COLOR, mColor);
		values.put(Calendars.OWNER_ACCOUNT, account.name);
		values.put(Calendars.SYNC_EVENTS, 1);
		values.put(Calendars.VISIBLE, 1);
		values.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER);
		
		return resolver.insert(adapter(Calendars.CONTENT_URI), values);
	}
	
	/**
	 * Setter for the account used in the sync adapter URIs.
	 *
	 * @param account an Account object set before calling any handler method
	 */
	public void setAccount(Account account)
	{
		// Read by adapter() on every write, so it must be set before the first write.
		mAccount = account;
	}
	
	/**
	 * {@inheritDoc}
	 *
	 * <p>
	 * @param account not used; the account set with {@link #setAccount(Account)} qualifies the delete
	 */
	public int delete(String id, Account account)
	{
		ContentResolver resolver = mContext.getContentResolver();
		// The event Uri is built from the given row id. With the sync-adapter flag from adapter(),
		// the provider removes the row instead of only flagging it deleted. Returns the provider's
		// row count.
		Uri eventUri = Uri.withAppendedPath(Events.CONTENT_URI, id);
		
		return resolver
				.delete(adapter(eventUri), null, null);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public int delete(Account account)
	{
		ContentResolver resolver = mContext.getContentResolver();
		// Removes every event of the account in one call and returns the number of rows the
		// provider reports.
		String[] args = new String[] {
				account.name, account.type};
		return resolver
				.delete(adapter(Events.CONTENT_URI), DELETE_SELECTION, args);
	}
	
	/**
	 * {@inheritDoc}
	 *
	 * <p>
	 * @param account the account the event must belong to
	 */
	public ArrayList<Row> get(String id, Account account) throws RemoteException
	{
		// Args follow GET_SELECTION: account name, account type, then event id.
		String[] args = new String[] {
				account.name, account.type, id};
		EntityIterator it = new CalendarContractEntityIterator(mContext, Events.CONTENT_URI, GET_SELECTION, args, null);
		try
		{
			// Only the first matching entity is returned, or null when none matches. The iterator
			// is closed in finally, so its cursor and provider client are released even when
			// next() throws.
			return it.hasNext() ? it.next() : null;
		}
		finally
		{
			it.close();
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public Long insert(ArrayList<Row> items, Account account, Uri calendarUri) throws RemoteException
	{
		// Stays null for an empty list; otherwise it becomes the id of the inserted event.
		Long id = null;
		if (!items.isEmpty())
		{
			ArrayList<ContentProviderOperation> cpos = new ArrayList<ContentProviderOperation>(items.size());
			Iterator<Row> it = items.iterator();
			
			// must commit the Event itself exactly once before inserting any related entities
			Row row = it.next();
			// The event row, which must come first in items, gets a fresh random sync id and the
			// id of the target calendar parsed from the last segment of calendarUri.
			String syncId = syncId();
			row.values.put(Events._SYNC_ID, syncId);
			row.values.put(Events.CALENDAR_ID, ContentUris.parseId(calendarUri));
			cpos.add(ContentProviderOperation.newInsert(adapter(row.uri)).withValues(row.values).build());
			
			// iterate over remaining entities and add using back references
			while (it.hasNext())
			{
				row = it.next();
				// withValueBackReference(row.foreignKey, 0) fills the foreign key with the id from
				// result 0, the event insert. Child rows therefore point at the new event even
				// though its id is unknown when the batch is built.
				cpos.add(ContentProviderOperation.newInsert(adapter(row.uri)).withValues(row.values)
					.withValueBackReference(row.foreignKey, 0).build());
			}
			
			try
			{
				// All operations apply in one batch. result[0] is the event insert, whose Uri ends
				// in the new event id, and a failed operation reaches the caller as
				// RemoteException.
				ContentProviderResult[] result = mContext.getContentResolver().applyBatch(
					CalendarContract.AUTHORITY, cpos);
				id = ContentUris.parseId(result[0].uri);
			}
			catch (OperationApplicationException e)
			{
				throw new RemoteException();
			}
		}
		return id;
	}
	
	/**
	 * {@inheritDoc}
	 */
	
	public CalendarEncoder getEncoder(String version, TimeZone tz)
	{
		// Only VCalendarConstants.MIME_TYPE_OBJ gets a real encoder, built with the given zone;
		// any other version, including null, yields CalendarEncoder.NO_ENCODER.
		CalendarEncoder localEncoder = CalendarEncoder.NO_ENCODER;
		if (VCalendarConstants.MIME_TYPE_OBJ.equals(version))
		{
			localEncoder = new VCalendarContractEncoder(tz);
		}
		
		return localEncoder;
	}
	
	/**
	 * {@inheritDoc}
	 */
	
	public CalendarDecoder getDecoder(String version, TimeZone tz)
	{
		// Same rule as getEncoder: only VCalendarConstants.MIME_TYPE_OBJ gets a decoder, and
		// anything else yields CalendarDecoder.NO_DECODER.
		CalendarDecoder localDecoder = CalendarDecoder.NO_DECODER;
		if (VCalendarConstants.MIME_TYPE_OBJ.equals(version))
		{
			localDecoder = new VCalendarContractDecoder(tz);
		}
		
		return localDecoder;
	}
	
	public EntityIterator all(Account account, Uri calendarUri, String anchor) throws RemoteException
	{
		// The anchor is stored first because mark writes mAnchor and commit later compares against
		// it.
		mAnchor = anchor;
		String calendarId = calendarUri.getLastPathSegment();
		String[] args = new String[] {
				calendarId};
		// Tagging runs before the query, so ALL_SELECTION, which filters on sync_data10 equal to
		// the anchor, sees the freshly tagged rows. Deleted rows are tagged with the reversed
		// anchor but not returned here, yet commit still removes them.
		mark(MARK_ALL_SELECTION, args, MARK_ALL_DELETED_SELECTION, args);
		
		// Events are returned in _id order; the caller owns the iterator and must close it.
		return new CalendarContractEntityIterator(getContext(), EventsEntity.CONTENT_URI,
				ALL_SELECTION, new String[] {
						calendarId, mAnchor}, Events._ID);
	}
	
	public boolean commit(Account account, Uri calendarUri, String anchor) throws RemoteException
	{
		boolean result = true;
		// The commit only proceeds for the anchor of the last all or delta call on this instance.
		// A null or different anchor changes nothing and returns false.
		if (anchor != null && anchor.equals(mAnchor))
		{
			String calendarId = calendarUri.getLastPathSegment();
			// Both steps run in one batch: first clear DIRTY on the rows tagged with the anchor,
			// then delete the deleted rows tagged with the reversed anchor.
			ArrayList<ContentProviderOperation> cpos = new ArrayList<ContentProviderOperation>(2);
			
			ContentValues values = new ContentValues();
			values.put(Events.DIRTY, 0);
			cpos.add(ContentProviderOperation.newUpdate(adapter(Events.CONTENT_URI))
				.withSelection(COMMIT_DIRTY_SELECTION, new String[] {
						calendarId, anchor}).withValues(values).build());
			// Deleted rows are removed for good through the adapter URI. Example: with anchor
			// "42a", only deleted rows tagged "a24" are deleted here.
			cpos.add(ContentProviderOperation.newDelete(adapter(Events.CONTENT_URI))
				.withSelection(COMMIT_DELETED_SELECTION, new String[] {
						calendarId, reverse(anchor)}).build());
			
			try
			{
				ContentProviderResult[] results = getContext().getContentResolver().applyBatch(
					CalendarContract.AUTHORITY, cpos);
				// results[0] is the count of cleared dirty flags and results[1] the count of
				// deleted rows; they are only logged.
				if (results != null && results.length == 2)
				{
					Log.debug(TAG, "Change log committed, # dirty = " + results[0].count + ", # deleted = " + results[1].count);
				}
			}
			catch (OperationApplicationException e)
			{
				Log.warn(TAG, "Error committing change log", e);
				// A batch failure is logged and rethrown as RemoteException, so the caller never
				// gets true for a commit that did not apply.
				throw new RemoteException();
			}
		}
		else
		{
			Log.warn(TAG, "Mismatched anchor, expected " + mAnchor + ", got " + anchor);
			result = false;
		}
		return result;
	}
	
	public EntityIterator delta(Account account, Uri calendarUri, String anchor) throws RemoteException
	{
		// Same order as in all: store the anchor, tag, then query.
		mAnchor = anchor;
		String calendarId = calendarUri.getLastPathSegment();
		String[] args = new String[] {
				calendarId};
		// Unlike all, only dirty live rows are tagged with the anchor, while every deleted row
		// gets the reversed anchor.
		mark(MARK_DELTA_SELECTION, args, MARK_DELTA_DELETED_SELECTION, args);
		
		// The iterator returns the dirty live rows and the deleted rows, so deletions are reported
		// as well; its args are calendar id, anchor and reversed anchor.
		return new CalendarContractEntityIterator(getContext(), EventsEntity.CONTENT_URI,
				DELTA_SELECTION, new String[] {
						calendarId, mAnchor, reverse(mAnchor)}, Events._ID);
	}
	
	public Uri getCalendar(Account account)
	{
		// Null for a null account, a null cursor, or an account without a calendar; if several
		// calendars match, the first row returned is used.
		Uri localUri = null;
		if (account != null)
		{
			// look up the calendar id of the account
			Cursor cursor = getContext().getContentResolver().query(Calendars.CONTENT_URI,
					new String[] {
							BaseColumns._ID}, ACCOUNT_SELECTION,
					new String[] {
							account.name, account.type}, null);
			
			if (cursor != null)
			{
				try
				{
					if (cursor.moveToFirst())
					{
						// Built on Calendars.CONTENT_URI with the row id, the form whose last
						// segment all, delta, commit and insert read as the calendar id.
						localUri = ContentUris.withAppendedId(Calendars.CONTENT_URI, cursor.getLong(0));
					}
				}
				finally
				{
					cursor.close();
				}
			}
		}
		return localUri;
	}
	
	public TimeZone getCalendarTimeZone(Uri calendarUri)
	{
		// Starts from the device's current zone, which is replaced by the calendar's
		// CALENDAR_TIME_ZONE when calendarUri is given and that column is not null.
		TimeZone localTimeZone = TimeZone.getTimeZone(Time.getCurrentTimezone());
		if (calendarUri != null)
		{
			// get the time zone of the calendar
			Cursor cursor = getContext().getContentResolver().query(calendarUri,
					new String[] {
						Calendars.CALENDAR_TIME_ZONE}, null, null, null);
			if (cursor != null)
			{
				try
				{
					if (cursor.moveToFirst() && !cursor.isNull(0))
					{
						// TimeZone.getTimeZone maps an id it does not know to GMT rather than
						// failing.
						localTimeZone = TimeZone.getTimeZone(cursor.getString(0));
					}
				}
				finally
				{
					cursor.close();
				}
			}
		}
		return localTimeZone;
	}
	
	public int getColor()
	{
		return mColor;
	}
	
	public Context getContext()
	{
		return mContext;
	}
	
	/**
	 * Prepares the calendar of the account for a sync: assigns missing sync ids to master events, assigns
	 * new sync ids to exceptions, cleans up cancelled exceptions and merges the EXDATE values of the master
	 * events.
	 *
	 * @param account the account whose calendar is prepared
	 */
	public void prepare(Account account)
	{
		ContentResolver resolver = getContext().getContentResolver();
		Uri uri = Events.CONTENT_URI;
		// Selects exceptions (original_sync_id set) whose sync_data10 is null or that are deleted,
		// plus masters that have an EXDATE or lack a sync id. The query is limited to the
		// account's calendar and ordered by DTSTART.
		final Cursor cursor = resolver.query(uri, PREPARE_EVENTS_PROJECTION,
				PREPARE_EVENTS_SELECTION, new String[] {
					getCalendar(account).getLastPathSegment()}, Events.DTSTART);
		if (cursor != null)
		{
			try
			{
				Log.debug(TAG, "Preparing calendar for account=" + account + ", assigning missing _sync_id and merging EXDATE values");
				
				// EXDATE values collected per master event sync id
				Map<String, StringBuilder> exdateMaps = new HashMap<String, StringBuilder>();
				// Every change goes into one batch applied at the end. Sync id updates are queued
				// before the EXDATE updates, so an EXDATE update keyed by a newly assigned sync id
				// finds its master.
				ArrayList<ContentProviderOperation> cpos = new ArrayList<ContentProviderOperation>();
				// master events assigned a sync id and exception events
				int updates = 0;
				// Each row is either a master (no original sync id) or an exception; cancelled can
				// only be true for an exception.
				while (cursor.moveToNext())
				{
					long id = cursor.getLong(PREPARE_ID_IDX);
					boolean exception = !cursor.isNull(PREPARE_ORIGINAL_EVENT_IDX);
					// check cancelled status
					boolean cancelled = exception && !cursor.isNull(PREPARE_STATUS_IDX)
						&& cursor.getInt(PREPARE_STATUS_IDX) == Events.STATUS_CANCELED;
					
					// EXDATE entries are formatted in the event's own zone, else the device zone,
					// since no calendar zone is passed; utc goes to asDateTime along with that
					// zone.
					TimeZone exdateTimeZone = timezone(cursor.getString(PREPARE_EVENT_TIMEZONE_IDX), null);
					boolean utc = Calendar2Util.isUTC(exdateTimeZone);
					
					if (!exception)
					{
						// master event: record EXDATE values into map and ensure _sync_id
						String syncId = null;
						// A master without a sync id gets a new UUID and is marked dirty so the
						// next sync sends it. The new id is also the key under which its EXDATE
						// entries are collected.
						if (cursor.isNull(PREPARE_SYNC_ID_IDX))
						{
							updates++;
							syncId = syncId();
							ContentProviderOperation cpo = ContentProviderOperation
								.newUpdate(adapter(ContentUris.withAppendedId(Events.CONTENT_URI, id)))
								.withValue(Events.DIRTY, 1).withValue(Events._SYNC_ID, syncId).build();
							cpos.add(cpo);
						}
						else
						{
							syncId = cursor.getString(PREPARE_SYNC_ID_IDX);
						}
						
						// The master's own EXDATE seeds its entry. If exceptions earlier in
						// DTSTART order already created the entry, the master's list is passed to
						// Calendar2Util.mergeExdate instead.
						if (!cursor.isNull(PREPARE_EXDATE_IDX))
						{
							String exdate = cursor.getString(PREPARE_EXDATE_IDX);
							if (!TextUtils.isEmpty(exdate))
							{
								StringBuilder builder = exdateMaps.get(syncId);
								if (builder == null)
								{
									exdateMaps.put(syncId, new StringBuilder(exdate));
								}
								else
								{
									Calendar2Util.mergeExdate(builder, exdate);
								}
							}
						}
					}
					else
					{
						// exception event: assign a new sync id or clean up a cancelled exception
						updates++;
						// A null DELETED column counts as not deleted.
						boolean deleted = !cursor.isNull(PREPARE_DELETED_IDX)
							&& cursor.getInt(PREPARE_DELETED_IDX) != 0;
						long instance = cursor.getLong(PREPARE_ORIGINAL_INSTANCETIME_IDX);
						// The exception's ORIGINAL_SYNC_ID is its master's sync id, the key into
						// exdateMaps and the value matched against _SYNC_ID later.
						String masterId = cursor.getString(PREPARE_ORIGINAL_EVENT_IDX);
						// Three outcomes. A non-cancelled exception gets a new sync id and the
						// dirty flag, so it is sent as its own event. A cancelled and deleted one
						// is removed through the adapter URI. A cancelled live one is tagged with
						// the master sync id in SYNC_DATA10, which keeps it out of later prepare
						// queries while it stays undeleted, and its dirty flag is cleared.
						if (!cancelled)
						{
							cpos.add(ContentProviderOperation
								.newUpdate(adapter(ContentUris.withAppendedId(Events.CONTENT_URI, id)))
								.withValue(Events.DIRTY, 1).withValue(Events._SYNC_ID, syncId()).build());
						}
						else if (deleted)
						{
							cpos.add(ContentProviderOperation
								.newDelete(adapter(ContentUris.withAppendedId(Events.CONTENT_URI, id))).build());
						}
						else
						{
							// cancelled exception: tag it with its master sync id and clear the dirty flag
							cpos.add(ContentProviderOperation
								.newUpdate(adapter(ContentUris.withAppendedId(Events.CONTENT_URI, id)))
								.withValue(Events.SYNC_DATA10, masterId).withValue(Events.DIRTY, 0).build());
						}
						
						// add the instance to the master EXDATE, or remove it for deleted exceptions
						String instanceDate = Calendar2Util.asDateTime(instance, exdateTimeZone, utc);
						// The entry is created empty when neither the master nor an earlier
						// exception added one. An exception whose master was not selected
						// therefore still yields an EXDATE update for that master.
						StringBuilder builder = exdateMaps.get(masterId);
						if (builder == null)
						{
							builder = new StringBuilder();
							exdateMaps.put(masterId, builder);
						}
						// indexOf finds the instance as a substring. It is added only when absent
						// and the exception is not deleted, and removed only when present and the
						// exception is deleted; otherwise the list is left as it is.
						int index = builder.indexOf(instanceDate);
						if (index == -1 && !deleted || index != -1 && deleted)
						{
							if (deleted)
							{
								int length = instanceDate.length();
								// also remove the following separator, or else the preceding one
								if (builder.length() > index + length)
								{
									length++;
								}
								else if (index > 0)
								{
									// At the end of the list the separator before the entry is
									// taken instead. A lone entry (index 0, nothing after it) is
									// removed by itself, leaving an empty list.
									index--;
									length++;
								}
								// Removal also takes the following comma when one follows.
								// Removing "B" from "A,B,C" (index 2, length 1, then 2) deletes
								// [2,4) and leaves "A,C"; removing "C" from "A,B,C" leaves "A,B".
								builder.delete(index, index + length);
							}
							else
							{
								// A comma goes in only after the first entry, e.g. "" then "A"
								// then "A,B".
								if (builder.length() > 0)
								{
									builder.append(',');
								}
								builder.append(instanceDate);
							}
						}
					}
				}
				
				Set<Entry<String, StringBuilder>> entries = exdateMaps.entrySet();
				for (Entry<String, StringBuilder> entry : entries)
				{
					// The key is a master sync id, so the update finds the master through _SYNC_ID
					// rather than through its row id.
					String syncId = entry.getKey();
					String exdate = entry.getValue().toString();
					// An emptied list clears EXDATE. The selection skips masters whose EXDATE
					// already equals the new value, so unchanged events are not marked dirty.
					boolean empty = TextUtils.isEmpty(exdate);
					// Example: a new list "A,B" against a stored "A" matches EXDATE!=? and writes
					// "A,B" with dirty 1. A stored "A,B" fails both conditions, and the row is
					// left alone.
					ContentProviderOperation cpo = ContentProviderOperation.newUpdate(adapter(Events.CONTENT_URI))
						.withValue(Events.EXDATE, empty ? null : exdate).withValue(Events.DIRTY, 1)
						.withSelection(empty ? Events.EXDATE + " IS NOT NULL AND " + Events._SYNC_ID + "=?"
							: "(" + Events.EXDATE + "!=? OR " + Events.EXDATE + " IS NULL) AND " + Events._SYNC_ID + "=?",
							empty ? new String[] {
									syncId} : new String[] {
									exdate, syncId}).build();
					cpos.add(cpo);
				}
				
				// failures are only logged
				if (!cpos.isEmpty() && updates > 0)
				{
					// The batch is applied only when a sync id or exception change was queued, so
					// a run that found only masters that already have sync ids applies nothing.
					// Errors are logged, not thrown, and the sync goes on.
					try
					{
						resolver.applyBatch(CalendarContract.AUTHORITY, cpos);
					}
					catch (RemoteException e)
					{
						Log.warn(TAG, "Event exception updates failed", e);
					}
					catch (OperationApplicationException e)
					{
						Log.warn(TAG, "Event exception updates failed", e);
					}
				}
			}
			finally
			{
				// The cursor is closed whatever happens above, including runtime errors.
				cursor.close();
			}
		}
	}
	
	public void setColor(int color)
	{
		mColor = color;
	}
	
	public boolean update(String id, ArrayList<Row> updateRows, Account account, Uri calendarUri)
			throws RemoteException
	{
		// False for an empty list or a failed batch; true only when the event update touched
		// exactly one row.
		boolean result = false;
		if (!updateRows.isEmpty())
		{
			// iterate over Event-Row and update
			ArrayList<ContentProviderOperation> cpos = new ArrayList<ContentProviderOperation>(updateRows.size());
			Iterator<Row> it = updateRows.iterator();
			// The first row is the event; appending id to its uri addresses the stored event.
			Row row = it.next();
			
			ContentResolver resolver = getContext().getContentResolver();
			Uri uri = Uri.withAppendedPath(row.uri, id);
			
			// recurring events are updated as a regular caller, then the dirty flag is cleared
			// with an extra operation as sync adapter
			if (row.values.containsKey(Events.RRULE))
			{
				// recurring event
				cpos.add(ContentProviderOperation.newUpdate(uri).withValues(row.values)
					.withExpectedCount(1).build());
				// This second operation, through the adapter URI, sets DIRTY back to 0 after the
				// plain update, so the next delta does not report the row as a local change.
				cpos.add(ContentProviderOperation.newUpdate(adapter(uri))
					.withValue(Events.DIRTY, 0).build());
			}
			else
			{
				// single event (or degenerate recurring without rrule)
				cpos.add(ContentProviderOperation.newUpdate(adapter(uri)).withValues(row.values)
					.withExpectedCount(1).build());
			}
			
			// delete any entities that already exist for this event
			String[] selectionArgs = new String[] {
					id};
			// The event's existing reminders, extended properties and attendees are deleted before
			// the new rows are inserted, so afterwards the child rows are exactly the ones passed
			// in. Doing the deletes after the inserts would wipe the new rows.
			cpos.add(ContentProviderOperation
				.newDelete(adapter(Reminders.CONTENT_URI)).withSelection("event_id=?", selectionArgs).build());
			cpos.add(ContentProviderOperation.newDelete(adapter(ExtendedProperties.CONTENT_URI))
				.withSelection("event_id=?", selectionArgs).build());
			cpos.add(ContentProviderOperation.newDelete(adapter(Attendees.CONTENT_URI))
				.withSelection("event_id=?", selectionArgs).build());
			
			// insert rest of related entities referencing the event id
			while (it.hasNext())
			{
				row = it.next();
				// Child rows get the known event id directly in their foreign key column; no back
				// reference is needed since the event already exists.
				cpos.add(ContentProviderOperation.newInsert(adapter(row.uri)).withValues(row.values)
					.withValue(row.foreignKey, id).build());
			}
			
			try
			{
				// results[0] is the event update. With withExpectedCount(1), any other count makes
				// the batch throw OperationApplicationException, which is logged and leaves result
				// false; RemoteException still propagates.
				ContentProviderResult[] results = resolver.applyBatch(CalendarContract.AUTHORITY, cpos);
				result = results[0].count == 1;
			}
			catch (OperationApplicationException e)
			{
				Log.warn(TAG, "Error updating entity in " + calendarUri + ", id=" + id, e);
			}
		}
		return result;
	}
	
	/**
	 * Returns the given URI marked as coming from a sync adapter, with the account name and account type
	 * set by the caller before any operations are performed.
	 *
	 * @param uri the raw content URI with no extra parameters, for example {@link Calendars#CONTENT_URI}
	 * @return a modifier URI that includes the flag that calendar updates come from a sync adapter as well
	 * as the account name and account type
	 */
	private Uri adapter(Uri uri)
	{
		// Any existing query string is dropped first, then the sync-adapter flag and the account
		// name and type are added. mAccount is dereferenced here, so setAccount must have run.
		return uri.buildUpon().encodedQuery(null)
			.appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
			.appendQueryParameter(Calendars.ACCOUNT_NAME, mAccount.name)
			.appendQueryParameter(Calendars.ACCOUNT_TYPE, mAccount.type).build();
	}
	
	private String syncId()
	{
		// A new random UUID string per call, used as _SYNC_ID for inserted events, masters lacking
		// one, and exceptions.
		return UUID.randomUUID().toString();
	}
	
	private void mark(String dirtySelection, String[] dirtySelectionArgs, String deletedSelection,
		String[] deletedSelectionArgs) throws RemoteException
	{
		// Both tagging updates run in one batch so the anchor and its reverse are written
		// together. Callers set mAnchor first, since both values come from it.
		ContentResolver resolver = getContext().getContentResolver();
		ArrayList<ContentProviderOperation> cpos = new ArrayList<ContentProviderOperation>(2);
		
		// tag the selected rows with the anchor and the selected deleted rows with the reversed anchor
		cpos
			.add(ContentProviderOperation.newUpdate(adapter(Events.CONTENT_URI))
				.withSelection(dirtySelection, dirtySelectionArgs).withValue(Events.SYNC_DATA10, mAnchor)
				.build());
		cpos.add(ContentProviderOperation.newUpdate(adapter(Events.CONTENT_URI))
			.withSelection(deletedSelection, deletedSelectionArgs)
			.withValue(Events.SYNC_DATA10, reverse(mAnchor)).build());
		
		try
		{
			ContentProviderResult[] results = resolver.applyBatch(CalendarContract.AUTHORITY, cpos);
			if (results != null && results.length == 2)
			{
				Log.debug(TAG, "Change-log marked, dirty = " + results[0].count + " rows, deleted = " +
					results[1].count + " rows");
			}
		}
		catch (OperationApplicationException e)
		{
			Log.warn(TAG, "Error applying batch", e);
			// A failure is logged and rethrown as RemoteException, so all and delta return no
			// iterator.
			throw new RemoteException();
		}
	}
	
	/**
	 * Reverses a string using a StringBuffer.
	 *
	 * @param text the string to reverse
	 * @return null for null input, blank for blank input, otherwise the reversed string
	 */
	private String reverse(final String text)
	{
		// Example: "abc" gives "cba"; the reversed anchor tells deleted rows apart from live rows
		// tagged by the same anchor.
		String reversed;
		if (text == null)
		{
			reversed = null;
		}
		else
		{
			StringBuffer buffer = new StringBuffer(text);
			reversed = buffer.reverse().toString();
		}
		return reversed;
	}
	
	private TimeZone timezone(String eventTz, String calendarTz)
	{
		// Preference order is the event zone, then the calendar zone, then the device zone, with
		// empty strings counting as missing.
		TimeZone tz = null;
		if (!TextUtils.isEmpty(eventTz))
		{
			tz = TimeZone.getTimeZone(eventTz);
		}
		else if (!TextUtils.isEmpty(calendarTz))
		{
			tz = TimeZone.getTimeZone(calendarTz);
		}
		
		if (tz == null)
		{
			// fall back to the device time zone
			tz = TimeZone.getTimeZone(Time.getCurrentTimezone());
		}
		
		if (tz == null)
		{
			tz = Calendar2Util.UTC;
		}
		return tz;
	}
	
	/**
	 * Iterates over the results of an EventsEntity query and builds event trees, with reminders, attendees
	 * and extended properties, for both <c>all</c> and <c>delta</c> synchronizations.
	 *
	 */
	static class CalendarContractEntityIterator extends AbstractEntityIterator
	{
		/**
		 * The URI this iterator was created for.
		 */
		final Uri mUri;
		
		/**
		 * Query result positioned on the next event to return; next() reads the current row and
		 * then advances it.
		 */
		final Cursor mCursor;
		/**
		 * Provider client acquired for EventsEntity. It runs the event query and the per-event
		 * child queries, and close() releases it.
		 */
		final ContentProviderClient mClient;
		
		/**
		 * mClosed guards close() against a second release and makes hasNext() false; the gather
		 * flags decide which child tables next() reads.
		 */
		@SuppressWarnings("unused")
		boolean mClosed, mGatherReminders, mGatherExtendedProperties, mGatherAttendees;
		
		/**
		 * Creates an {@link EntityIterator} on the given {@link Uri} using the given selection and sort-order (optional).
		 * @param context the Context whose ContentResolver is used to acquire the provider client
		 * @param uri the URI to query with 
		 * @param selection (optional) the selection clause for the query
		 * @param args (optional) the selection args for the query
		 * @param sortOrder (optional) the sort order for the query  
		 * @throws RemoteException if the provider query fails
		 */
		public CalendarContractEntityIterator(final Context context, final Uri uri, final String selection, final String[] args,
			final String sortOrder) throws RemoteException
		{
			// mUri is also the uri of the event Row that next() returns.
			mUri = uri;
			mClosed = false;
			// The client must be released by close(); callers close the iterator in a finally
			// block, as get() does. If construction fails, it is released at once.
			mClient = context.getContentResolver().acquireContentProviderClient(EventsEntity.CONTENT_URI);
			Cursor cursor = null;
			boolean constructed = false;
			try
			{
				// A null projection asks for every column of the given uri.
				cursor = mClient.query(mUri, null, selection, args, sortOrder);
				mCursor = cursor;
				mGatherReminders = mGatherExtendedProperties = mGatherAttendees = true;
			
				if (mCursor == null)
				{
					// A null cursor is turned into an SQLiteException so that the finally block
					// releases the client.
					throw new SQLiteException(new StringBuilder().append("Unable to query ").append(mUri).toString());
				}
				// The cursor is put on the first row up front, so hasNext() can test isAfterLast()
				// directly; for an empty result isAfterLast() is already true.
				mCursor.moveToFirst();
			
				// getColumnIndexOrThrow is used for _ID, DTSTART, DTEND and DURATION, so a result
				// lacking any of them fails construction. The other columns use getColumnIndex,
				// which gives -1 when a column is absent.
				ID_IDX = mCursor.getColumnIndexOrThrow(BaseColumns._ID);
				CALENDAR_ID_IDX = mCursor.getColumnIndex(Events.CALENDAR_ID);
				TITLE_IDX = mCursor.getColumnIndex(Events.TITLE);
				DESCRIPTION_IDX = mCursor.getColumnIndex(Events.DESCRIPTION);
				EVENT_LOCATION_IDX = mCursor.getColumnIndex(Events.EVENT_LOCATION);
				STATUS_IDX = mCursor.getColumnIndex(Events.STATUS);
				SELF_ATTENDEE_STATUS_IDX = mCursor.getColumnIndex(Events.SELF_ATTENDEE_STATUS);
				DTSTART_IDX = mCursor.getColumnIndexOrThrow(Events.DTSTART);
				DTEND_IDX = mCursor.getColumnIndexOrThrow(Events.DTEND);
				DURATION_IDX = mCursor.getColumnIndexOrThrow(Events.DURATION);
				EVENT_TIMEZONE_IDX = mCursor.getColumnIndex(Events.EVENT_TIMEZONE);
				EVENT_END_TIMEZONE_IDX = mCursor.getColumnIndex(Events.EVENT_END_TIMEZONE);
				EVENT_COLOR_IDX = mCursor.getColumnIndex(Events.EVENT_COLOR);
				ALL_DAY_IDX = mCursor.getColumnIndex(Events.ALL_DAY);
				HAS_ALARM_IDX = mCursor.getColumnIndex(Events.HAS_ALARM);
				HAS_EXTENDED_PROPERTIES_IDX = mCursor.getColumnIndex(Events.HAS_EXTENDED_PROPERTIES);
				RRULE_IDX = mCursor.getColumnIndex(Events.RRULE);
				RDATE_IDX = mCursor.getColumnIndex(Events.RDATE);
				EXRULE_IDX = mCursor.getColumnIndex(Events.EXRULE);
				EXDATE_IDX = mCursor.getColumnIndex(Events.EXDATE);
				ORIGINAL_EVENT_IDX = mCursor.getColumnIndex(Events.ORIGINAL_ID);
				ORIGINAL_SYNC_IDX = mCursor.getColumnIndex(Events.ORIGINAL_SYNC_ID);
				ORIGINAL_INSTANCE_TIME_IDX = mCursor.getColumnIndex(Events.ORIGINAL_INSTANCE_TIME);
				ORIGINAL_ALL_DAY_IDX = mCursor.getColumnIndex(Events.ORIGINAL_ALL_DAY);
				AVAILABILITY_IDX = mCursor.getColumnIndex(Events.AVAILABILITY);
				ACCESS_LEVEL_IDX = mCursor.getColumnIndex(Events.ACCESS_LEVEL);
				LAST_DATE_IDX = mCursor.getColumnIndex(Events.LAST_DATE);
				HAS_ATTENDEE_DATA_IDX = mCursor.getColumnIndex(Events.HAS_ATTENDEE_DATA);
				GUESTS_CAN_INVITE_OTHERS_IDX = mCursor.getColumnIndex(Events.GUESTS_CAN_INVITE_OTHERS);
				GUESTS_CAN_MODIFY_IDX = mCursor.getColumnIndex(Events.GUESTS_CAN_MODIFY);
				GUESTS_CAN_SEE_GUESTS_IDX = mCursor.getColumnIndex(Events.GUESTS_CAN_SEE_GUESTS);
				ORGANIZER_IDX = mCursor.getColumnIndex(Events.ORGANIZER);
				_SYNC_ID_IDX = mCursor.getColumnIndex(Events._SYNC_ID);
				_SYNC_DATA1_IDX = mCursor.getColumnIndex(Events.SYNC_DATA1);
				_SYNC_DATA2_IDX = mCursor.getColumnIndex(Events.SYNC_DATA2);
				_SYNC_DATA3_IDX = mCursor.getColumnIndex(Events.SYNC_DATA3);
				_SYNC_DATA4_IDX = mCursor.getColumnIndex(Events.SYNC_DATA4);
				_SYNC_DATA5_IDX = mCursor.getColumnIndex(Events.SYNC_DATA5);
				_SYNC_DATA6_IDX = mCursor.getColumnIndex(Events.SYNC_DATA6);
				_SYNC_DATA7_IDX = mCursor.getColumnIndex(Events.SYNC_DATA7);
				_SYNC_DATA8_IDX = mCursor.getColumnIndex(Events.SYNC_DATA8);
				_SYNC_DATA9_IDX = mCursor.getColumnIndex(Events.SYNC_DATA9);
				_SYNC_DATA10_IDX = mCursor.getColumnIndex(Events.SYNC_DATA10);
				_SYNC_DIRTY_IDX = mCursor.getColumnIndex(Events.DIRTY);
				DELETED_IDX = mCursor.getColumnIndex(Events.DELETED);
				// Set last, so any exception above leaves it false and triggers the cleanup below.
				constructed = true;
			}
			finally
			{
				// If construction fails, no iterator is returned to close, so the cursor and the
				// client are released here.
				if (!constructed)
				{
					try
					{
						if (cursor != null)
						{
							cursor.close();
						}
					}
					finally
					{
						if (mClient != null)
						{
							mClient.release();
						}
					}
				}
			}
		}
		
		public void close()
		{
			// The cursor is closed before the client is released, and the client is released even
			// if closing the cursor throws; later calls do nothing.
			if (!mClosed)
			{
				try
				{
					mCursor.close();
				}
				finally
				{
					mClient.release();
				}
			}
			mClosed = true;
		}
		
		public boolean hasNext()
		{
			// False after close(); otherwise true while the cursor still has a row to read.
			return mClosed ? false : !mCursor.isAfterLast();
		}
		
		public ArrayList<Row> next() throws RemoteException
		{
			// Calling next() past the end or after close() throws RemoteException rather than
			// returning null.
			if (mClosed || !hasNext())
			{
				throw new RemoteException();
			}
			
			long eventId = mCursor.getLong(ID_IDX);
			String entityId = String.valueOf(eventId);
			String[] args = new String[] {
					entityId};
			
			ContentValues eventValues = new ContentValues();
			// copyEvent copies the current event row into eventValues and returns its DELETED
			// flag.
			int deleted = copyEvent(eventValues, eventId);
			ArrayList<Row> entity = new ArrayList<Row>(1);
			// The event Row comes first, with the iterator's uri and no foreign key; insert() and
			// update() treat the first row as the event.
			entity.add(new Row(mUri, eventValues, null));
			// The cursor is advanced before the child queries, which use only eventId and do not
			// touch mCursor.
			mCursor.moveToNext();
			
			// Deleted events carry only the event row; child tables are read only for live events.
			if (deleted == 0)
			{
				if (mGatherReminders)
				{
					// Each reminder, attendee and extended property becomes its own Row with
					// foreign key event_id, the column that insert() and update() fill with the
					// event id.
					Cursor c = mClient.query(Reminders.CONTENT_URI, REMINDERS_PROJECTION, "event_id=?", args, null);
					if (c != null)
					{
						try
						{
							while (c.moveToNext())
							{
								ContentValues values = new ContentValues();
								copyLong(c, values, Reminders._ID, REMINDERS_ID_IDX);
								copyInt(c, values, Reminders.MINUTES, REMINDERS_MINUTES_IDX);
								copyInt(c, values, Reminders.METHOD, REMINDERS_METHOD_IDX);
								values.put(Reminders.EVENT_ID, eventId);
								entity.add(new Row(Reminders.CONTENT_URI, values, "event_id"));
							}
						}
						finally
						{
							c.close();
						}
					}
				}
				
				if (mGatherAttendees)
				{
					Cursor c = mClient.query(Attendees.CONTENT_URI, ATTENDEES_PROJECTION, "event_id=?", args, null);
					if (c != null)
					{
						try
						{
							while (c.moveToNext())
							{
								ContentValues values = new ContentValues();
								values.put(Attendees._ID, c.getLong(ATTENDEES_ID_IDX));
								copyString(c, values, Attendees.ATTENDEE_NAME, ATTENDEES_ATTENDEE_NAME_IDX);
								copyString(c, values, Attendees.ATTENDEE_EMAIL, ATTENDEES_ATTENDEE_EMAIL_IDX);
								copyInt(c, values, Attendees.ATTENDEE_RELATIONSHIP, ATTENDEES_ATTENDEE_RELATIONSHIP_IDX);
								copyInt(c, values, Attendees.ATTENDEE_TYPE, ATTENDEES_ATTENDEE_TYPE_IDX);
								copyInt(c, values, Attendees.ATTENDEE_STATUS, ATTENDEES_ATTENDEE_STATUS_IDX);
								values.put(Attendees.EVENT_ID, eventId);
								entity.add(new Row(Attendees.CONTENT_URI, values, "event_id"));
							}
						}
						finally
						{
							c.close();
						}
					}
				}
				
				if (mGatherExtendedProperties)
				{
					Cursor c = mClient.query(ExtendedProperties.CONTENT_URI, EXTENDED_PROJECTION, "event_id=?",
							args, null);
					if (c != null)
					{
						try
						{
							while (c.moveToNext())
							{
								ContentValues values = new ContentValues();
								values.put(ExtendedProperties._ID, c.getLong(EXTENDED_ID));
								copyString(c, values, ExtendedProperties.NAME, EXTENDED_NAME);
								copyString(c, values, ExtendedProperties.VALUE, EXTENDED_VALUE);
								values.put(ExtendedProperties.EVENT_ID, eventId);
								entity.add(new Row(ExtendedProperties.CONTENT_URI, values, "event_id"));
							}
						}
						finally
						{
							c.close();
						}
					}
				}
			}
			return entity;
		}
		
		private static final String WHERE_EVENT_ID = "event_id=?";
		
		/**
		 * The index constants below must match the order of their projection arrays.
		 */
		private static final String[] REMINDERS_PROJECTION = new String[] {
				Reminders._ID, Reminders.MINUTES, Reminders.METHOD};
		private static final int REMINDERS_ID_IDX = 0;
		private static final int REMINDERS_MINUTES_IDX = 1;
		private static final int REMINDERS_METHOD_IDX = 2;
		
		private static final String[] ATTENDEES_PROJECTION = new String[] {
				Attendees._ID, Attendees.ATTENDEE_NAME, Attendees.ATTENDEE_EMAIL, Attendees.ATTENDEE_RELATIONSHIP,
				Attendees.ATTENDEE_TYPE, Attendees.ATTENDEE_STATUS};
		private static final int ATTENDEES_ID_IDX = 0;
		private static final int ATTENDEES_ATTENDEE_NAME_IDX = 1;
		private static final int ATTENDEES_ATTENDEE_EMAIL_IDX = 2;
		private static final int ATTENDEES_ATTENDEE_RELATIONSHIP_IDX = 3;
		private static final int ATTENDEES_ATTENDEE_TYPE_IDX = 4;
		private static final int ATTENDEES_ATTENDEE_STATUS_IDX = 5;
		
		private static final String[] EXTENDED_PROJECTION = new String[] {
				ExtendedProperties._ID, ExtendedProperties.NAME, ExtendedProperties.VALUE};
		private static final int EXTENDED_ID = 0;
		private static final int EXTENDED_NAME = 1;
		private static final int EXTENDED_VALUE = 2;
		
		/**
		 * Column positions resolved once in the constructor from the query result.
		 */
		final int ID_IDX;
		final int CALENDAR_ID_IDX;
		final int TITLE_IDX;
		final int DESCRIPTION_IDX;
		final int EVENT_LOCATION_IDX;
		final int STATUS_IDX;
		final int SELF_ATTENDEE_STATUS_IDX;
		final int DTSTART_IDX;
		final int DTEND_IDX;
		final int DURATION_IDX;
		final int EVENT_TIMEZONE_IDX;
		final int EVENT_END_TIMEZONE_IDX;
		final int EVENT_COLOR_IDX;
		final int ALL_DAY_IDX;
		final int HAS_ALARM_IDX;
		final int HAS_EXTENDED_PROPERTIES_IDX;
		final int RRULE_IDX;
		final int RDATE_IDX;
		final int EXRULE_IDX;
		final int EXDATE_IDX;
		final int ORIGINAL_EVENT_IDX;
		final int ORIGINAL_SYNC_IDX;
		final int ORIGINAL_INSTANCE_TIME_IDX;
		final int ORIGINAL_ALL_DAY_IDX;
		final int AVAILABILITY_IDX;
		final int ACCESS_LEVEL_IDX;
		final int LAST_DATE_IDX;
		final int HAS_ATTENDEE_DATA_IDX;
		final int GUESTS_CAN_INVITE_OTHERS_IDX;
		final int GUESTS_CAN_MODIFY_IDX;
		final int GUESTS_CAN_SEE_GUESTS_IDX;
		final int ORGANIZER_IDX;
		final int _SYNC_ID_IDX;
		final int _SYNC_DATA1_IDX;
		final int _SYNC_DATA2_IDX;
		final int _SYNC_DATA3_IDX;
		final int _SYNC_DATA4_IDX;
		final int _SYNC_DATA5_IDX;
		final int _SYNC_DATA6_IDX;
		final int _SYNC_DATA7_IDX;
		final int _SYNC_DATA8_IDX;
		final int _SYNC_DATA9_IDX;
		final int _SYNC_DATA10_IDX;
		final int _SYNC_DIRTY_IDX;
		final int DELETED_IDX;
		
		/**
		 * Copies the mapped columns of the current row into values under the Events column names,
		 * with the given id as _ID.
		 */
		int copyEvent(final ContentValues values, final long eventId)
		{
			values.put(Events._ID, eventId);
			copyInt(mCursor, values, Events.CALENDAR_ID, CALENDAR_ID_IDX);
			copyString(mCursor, values, Events.TITLE, TITLE_IDX);
			copyString(mCursor, values, Events.DESCRIPTION, DESCRIPTION_IDX);
			copyString(mCursor, values, Events.EVENT_LOCATION, EVENT_LOCATION_IDX);
			copyInt(mCursor, values, Events.STATUS, STATUS_IDX);
			copyInt(mCursor, values, Events.SELF_ATTENDEE_STATUS, SELF_ATTENDEE_STATUS_IDX);
			copyLong(mCursor, values, Events.DTSTART, DTSTART_IDX);
			copyLong(mCursor, values, Events.DTEND, DTEND_IDX);
			copyString(mCursor, values, Events.DURATION, DURATION_IDX);
			copyString(mCursor, values, Events.EVENT_TIMEZONE, EVENT_TIMEZONE_IDX);
			copyString(mCursor, values, Events.EVENT_END_TIMEZONE, EVENT_END_TIMEZONE_IDX);
			copyString(mCursor, values, Events.EVENT_COLOR, EVENT_COLOR_IDX);
			copyString(mCursor, values, Events.ALL_DAY, ALL_DAY_IDX);
			copyString(mCursor, values, Events.HAS_ALARM, HAS_ALARM_IDX);
			copyString(mCursor, values, Events.HAS_EXTENDED_PROPERTIES, HAS_EXTENDED_PROPERTIES_IDX);
			copyString(mCursor, values, Events.RRULE, RRULE_IDX);
			copyString(mCursor, values, Events.RDATE, RDATE_IDX);
			copyString(mCursor, values, Events.EXRULE, EXRULE_IDX);
			copyString(mCursor, values, Events.EXDATE, EXDATE_IDX);
			copyInt(mCursor, values, Events.ORIGINAL_ID, ORIGINAL_EVENT_IDX);
			copyString(mCursor, values, Events.ORIGINAL_SYNC_ID, ORIGINAL_SYNC_IDX);
			copyLong(mCursor, values, Events.ORIGINAL_INSTANCE_TIME, ORIGINAL_INSTANCE_TIME_IDX);
			copyInt(mCursor, values, Events.ORIGINAL_ALL_DAY, ORIGINAL_ALL_DAY_IDX);
			copyInt(mCursor, values, Events.AVAILABILITY, AVAILABILITY_IDX);
			copyInt(mCursor, values, Events.ACCESS_LEVEL, ACCESS_LEVEL_IDX);
			copyLong(mCursor, values, Events.LAST_DATE, LAST_DATE_IDX);
			copyInt(mCursor, values, Events.HAS_ATTENDEE_DATA, HAS_ATTENDEE_DATA_IDX);
			copyInt(mCursor, values, Events.GUESTS_CAN_INVITE_OTHERS, GUESTS_CAN_INVITE_OTHERS_IDX);
			copyInt(mCursor, values, Events.GUESTS_CAN_MODIFY, GUESTS_CAN_MODIFY_IDX);
			copyInt(mCursor, values, Events.GUESTS_CAN_SEE_GUESTS, GUESTS_CAN_SEE_GUESTS_IDX);
			copyString(mCursor, values, Events.ORGANIZER, ORGANIZER_IDX);
			copyString(mCursor, values, Events._SYNC_ID, _SYNC_ID_IDX);
			copyString(mCursor, values, Events.SYNC_DATA1, _SYNC_DATA1_IDX);
			copyString(mCursor, values, Events.SYNC_DATA2, _SYNC_DATA2_IDX);
			copyString(mCursor, values, Events.SYNC_DATA3, _SYNC_DATA3_IDX);
			copyString(mCursor, values, Events.SYNC_DATA4, _SYNC_DATA4_IDX);
			copyString(mCursor, values, Events.SYNC_DATA5, _SYNC_DATA5_IDX);
			copyString(mCursor, values, Events.SYNC_DATA6, _SYNC_DATA6_IDX);
			copyString(mCursor, values, Events.SYNC_DATA7, _SYNC_DATA7_IDX);
			copyString(mCursor, values, Events.SYNC_DATA8, _SYNC_DATA8_IDX);
			copyString(mCursor, values, Events.SYNC_DATA9, _SYNC_DATA9_IDX);
			copyString(mCursor, values, Events.SYNC_DATA10, _SYNC_DATA10_IDX);
			copyLong(mCursor, values, Events.DIRTY, _SYNC_DIRTY_IDX);
			copyInt(mCursor, values, Events.DELETED, DELETED_IDX);
			// DELETED read as null counts as 0, meaning live.
			return mCursor.isNull(DELETED_IDX) ? 0 : mCursor.getInt(DELETED_IDX);
		}
	}
}
