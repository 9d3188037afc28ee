package zaldero.rpc;

import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import sync.service.SyncConstants;
import sync.service.provider.Account;
import sync.service.provider.AccountDatabaseHelper;
import sync.service.provider.AccountProvider;
import sync.service.rpc.IDataService;
import sync.service.rpc.IDataSource;
import sync.service.rpc.IItem;

/**
 * Test plumbing: an account with one database in the account provider, and a data service bound
 * as the sync service binds it (action IDataService, then getDataSourceForCTType with the
 * database's protected URI and the first transmittable type).
 */
public final class DataServices {

	private DataServices() {
	}

	/**
	 * Registers the data service for clientUri, adds a server row (the provider adds its database
	 * rows) and the platform account carrying its _accountid; returns the database's protected URI.
	 */
	public static Uri database(String clientUri, String mimeType) {
		Context context = RuntimeEnvironment.getApplication();
		// The helper is a process-wide singleton; each test starts on a fresh database.
		ReflectionHelpers.setStaticField(AccountDatabaseHelper.class, "sInstance", null);
		Robolectric.setupContentProvider(AccountProvider.class, Account.AUTHORITY);
		ContentResolver resolver = context.getContentResolver();
		ContentValues registry = new ContentValues();
		registry.put("_name", clientUri);
		registry.put("_packagename", context.getPackageName());
		registry.put("_classname", clientUri);
		registry.put("_clienturi", clientUri);
		registry.put("_mimeType", mimeType);
		resolver.insert(Account.Registry.CONTENT_URI, registry);
		ContentValues server = new ContentValues();
		server.put("_name", "anna");
		server.put("_serveruri", "http://127.0.0.1:18080/sync");
		long serverId = ContentUris.parseId(resolver.insert(Account.Server.CONTENT_URI, server));

		android.accounts.Account account = new android.accounts.Account("anna", SyncConstants.ACCOUNT_TYPE);
		AccountManager.get(context).addAccountExplicitly(account, null, null);
		AccountManager.get(context).setUserData(account, "_accountid", String.valueOf(serverId));

		try (Cursor c = resolver.query(Account.Database.CONTENT_URI, new String[] { "_id" }, "_accountid=?",
				new String[] { String.valueOf(serverId) }, null)) {
			c.moveToFirst();
			return ContentUris.withAppendedId(Account.Database.PROTECTED_CONTENT_URI, c.getLong(0));
		}
	}

	public static IDataService bind(Class<? extends VDataService> type) {
		VDataService service = Robolectric.buildService(type).create().get();
		return IDataService.Stub.asInterface(service.onBind(new Intent(SyncConstants.ACTION_IDATASERVICE)));
	}

	public static IDataSource source(IDataService service, Uri database) throws Exception {
		return service.getDataSourceForCTType(database.toString(), 12, service.getDataInformation(12)[0].transmittable[0]);
	}

	/** Every item from first(.., delta) on through next. */
	public static List<IItem> export(IDataSource source, boolean delta) throws Exception {
		List<IItem> items = new ArrayList<IItem>();
		for (IItem item = source.first(null, -1, delta); item != null; item = source.next(null, -1)) {
			items.add(item);
		}
		return items;
	}

	/** The items' ids, a deletion's with a leading "-". */
	public static List<String> ids(List<IItem> items) {
		List<String> ids = new ArrayList<String>();
		for (IItem item : items) {
			ids.add((item.delete ? "-" : "") + item.id);
		}
		return ids;
	}

	/** An item as the server sends an addition: content and type, no local id. */
	public static IItem added(IItem exported) {
		IItem item = new IItem();
		item.contentType = exported.contentType;
		item.data = exported.data;
		item.first = true;
		return item;
	}
}
