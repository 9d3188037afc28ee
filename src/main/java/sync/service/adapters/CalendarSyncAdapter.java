/*
 * Supplies the "calendar" authority, the vCalendar 1.0 format and a calendar data source to the
 * data-source change check of its base class. Subclasses supply the calendar id. Before a sync, it
 * resolves that id; if the id is valid, the calendar's contents decide, and otherwise the
 * constructor flag decides.
 */
package sync.service.adapters;

import android.accounts.Account;
import android.content.ContentUris;
import android.content.Context;
import android.content.SyncResult;
import android.net.Uri;
import android.os.Bundle;

import sync.service.BasicOMADSListener;
import sync.service.BasicSyncManager;
import sync.service.BasicSyncOperation;
import sync.service.provider.Account.Database;
import sync.service.rpc.ICTType;

import zaldero.rpc.DataSource;
import zaldero.rpc.calendar.CalendarDataSource;

public abstract class CalendarSyncAdapter<
		ListenerType extends BasicOMADSListener,
		OpType extends BasicSyncOperation<ListenerType>,
		ManagerType extends BasicSyncManager<ListenerType, OpType>
	> extends DataSourceSyncAdapter<ListenerType, OpType, ManagerType> {
	/**
	 * Result used when no calendar can be resolved for the account.
	 */
	private final boolean mSyncOnNoCalendar;
	
	public CalendarSyncAdapter(Context context, ManagerType manager, boolean syncOnNoCalendar) {
		super(context, manager, "calendar");
		mSyncOnNoCalendar = syncOnNoCalendar;
	}
	
	@Override
	protected boolean onBeforeStartSync(Account account, Bundle extras, String authority, Uri sync2Id, long[] accountIds, SyncResult syncResult) {
		boolean sync = accountIds == null; // assume we want to sync when nothing has been specified
		if ("calendar".equals(authority)) {
			// The check runs only when exactly one account id is given; the id is appended to the
			// account database URI.
			if (accountIds != null && accountIds.length == 1) {
				Uri accountId = ContentUris.withAppendedId(Database.CONTENT_URI, accountIds[0]);
				long calendarId = getCalendarId(account, sync2Id, accountId);
				// An id of -1 or lower counts as no calendar, so the sync falls back to the
				// constructor flag.
				if (calendarId > -1) {
					sync = isDataSourceModified(account, accountId, calendarId);
				} else {
					sync = mSyncOnNoCalendar;
				}
			}
		}
		return sync;
	}
	
	@Override
	protected ICTType getICTType() {
		return new ICTType("text/x-vcalendar", "1.0");
	}
	
	@Override
	protected DataSource getDataSource(Account account, ICTType format, long calendarId) {
		// Receives the calendar id resolved in onBeforeStartSync through isDataSourceModified.
		return new CalendarDataSource(getContext(), format, calendarId);
	}
	
	protected abstract long getCalendarId(Account account, Uri sync2Id, Uri accountId);
}
