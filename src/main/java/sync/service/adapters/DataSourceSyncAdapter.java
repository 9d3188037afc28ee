/*
 * Base sync adapter that decides whether to sync by probing a data source for items. Subclasses
 * supply the exchange format and the data source. isDataSourceModified wraps the source in a
 * hashed source with an MD5-based HashStrategy and builds a sync store over it. A sync is wanted
 * when the store's first item is non-null. The store, the strategy and the data source are
 * released in nested finally blocks.
 */
package sync.service.adapters;

import android.accounts.Account;
import android.content.ContentUris;
import android.content.Context;
import android.content.SyncResult;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;

import java.security.NoSuchAlgorithmException;

import se.melterel.keso.sync.store.Item;
import se.melterel.keso.sync.store.StoreException;

import sync.service.BasicOMADSListener;
import sync.service.BasicSyncAdapter;
import sync.service.BasicSyncManager;
import sync.service.BasicSyncOperation;
import sync.service.log.Log;
import sync.service.provider.Account.Database;
import sync.service.provider.HashStrategy;
import sync.service.rpc.ICTType;
import sync.service.rpc.IDataInformation;

import zaldero.rpc.DataSource;
import zaldero.rpc.hash.HashedDataSource;
import zaldero.rpc.sync.SyncStore;

abstract class DataSourceSyncAdapter<
		ListenerType extends BasicOMADSListener,
		OpType extends BasicSyncOperation<ListenerType>,
		ManagerType extends BasicSyncManager<ListenerType, OpType>
	> extends BasicSyncAdapter<ListenerType, OpType, ManagerType> {
	protected static final String TAG = "SYNCML/SYNCADAPTER";
	
	/**
	 * Authority this adapter answers to; the constructor rejects null, so the equals call in
	 * onBeforeStartSync cannot fail.
	 */
	private final String mAuthority;
	
	public DataSourceSyncAdapter(Context context, ManagerType manager, String authority) {
		super(context, manager);
		if (authority == null) {
			throw new NullPointerException();
		}
		mAuthority = authority;
	}
	
	@Override
	protected boolean onBeforeStartSync(Account account, Bundle extras, String authority, Uri sync2Id, long[] accountIds, SyncResult syncResult) {
		boolean sync = accountIds == null; // assume we want to sync when nothing has been specified
		if (mAuthority.equals(authority)) {
			// Only a single account id triggers the check; -1 is passed because the base has no
			// calendar id.
			if (accountIds != null && accountIds.length == 1) {
				Uri accountId = ContentUris.withAppendedId(Database.CONTENT_URI, accountIds[0]);
				sync = isDataSourceModified(account, accountId, -1);
			}
		}
		return sync;
	}
	
	/**
	 * Declares one format for both receiving and sending, with no change-log support.
	 */
	protected IDataInformation getIDataInformation(String authority, ICTType format) {
		IDataInformation ret = new IDataInformation();
		ret.authority = authority;
		ret.receivable = new ICTType[] { format };
		ret.transmittable = ret.receivable;
		ret.supportsChangeLog = false;
		return ret;
	}
	
	protected boolean isDataSourceModified(Account account, Uri accountId, long calendarId) {
		// Stays true when there is no format, no data source or no MD5 support, so the sync goes
		// ahead in those cases.
		boolean modified = true;
		ICTType format = getICTType();
		if (format != null) {
			DataSource source = getDataSource(account, format, calendarId);
			if (source != null) {
				// Need to check actual contents
				HashedDataSource hashSource = null; 
				HashStrategy strategy = null;
				Item item = null;
				try {
					strategy = new HashStrategy(getContext());
					try {
						IDataInformation info = getIDataInformation(mAuthority, format);
						hashSource = new HashedDataSource(accountId, strategy, info, source);
						SyncStore store = new SyncStore(hashSource, info, getContentResolver(), strategy, accountId);
						try {
							// A null first item means the store has nothing to report, so the sync
							// is skipped.
							item = store.first(-1, true);
							if (item == null) {
								modified = false;
							}
							if (modified) {
								Log.debug(TAG, "Item returned from data source, start sync");
							} else {
								Log.debug(TAG, "No item returned from data source, sync unnecessary");
							}
						} catch (StoreException e) {
							// A store failure also marks the source unmodified, which suppresses
							// the sync.
							modified = false;
							Log.warn(TAG, "Error attempting to read item from data source", e);
						} finally {
							// The store is destroyed before the strategy it uses is closed.
							store.destroy();
						}
					} finally {
						strategy.close();
					}
				} catch (NoSuchAlgorithmException e) {
					Log.error(TAG, "MD5 not supported", e);
				} finally {
					try {
						// Only one object is destroyed: the hashed wrapper when it was built,
						// otherwise the raw source.
						if (hashSource != null) {
							hashSource.destroy();
						} else {
							source.destroy();
						}
					} catch (RemoteException e) {
						Log.warn(TAG, "Error destroying data source", e);
					}
				}
			}
		}
		return modified;
	}
	
	protected abstract ICTType getICTType();
	/**
	 * Receives -1 as calendarId from this class's own onBeforeStartSync; calendar subclasses pass
	 * a resolved id.
	 */
	protected abstract DataSource getDataSource(Account account, ICTType format, long calendarId);
}
