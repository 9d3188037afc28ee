package stubs.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.OperationApplicationException;
import android.content.pm.ProviderInfo;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared plumbing of the host provider stand-ins (ContactsProvider, CalendarProvider, SmsProvider),
 * which Robolectric lacks: an in-memory SQLite database built from the subclass's schema, applyBatch
 * in one transaction (a failed operation rolls the whole batch back), and the WHERE clauses that let a
 * write use a selection over a view's columns.
 */
abstract class StandInProvider extends ContentProvider {

	protected SQLiteDatabase db;

	/** The CREATE statements of the tables and views. */
	protected abstract String[] schema();

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		for (String sql : schema()) {
			db.execSQL(sql);
		}
		return true;
	}

	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		db.beginTransaction();
		try {
			ContentProviderResult[] results = super.applyBatch(operations);
			db.setTransactionSuccessful();
			return results;
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Registers the provider under its authority with the content resolver, and with the package
	 * manager so that resolveContentProvider(authority) finds it.
	 */
	static <T extends StandInProvider> T install(Class<T> type, String authority) {
		T provider = Robolectric.setupContentProvider(type, authority);
		ProviderInfo info = new ProviderInfo();
		info.authority = authority;
		info.name = type.getName();
		info.packageName = RuntimeEnvironment.getApplication().getPackageName();
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateProvider(info);
		return provider;
	}

	/** Whether the URI carries the given flag as "true" or "1", as the platform's providers read it. */
	static boolean flag(Uri uri, String parameter) {
		String value = uri.getQueryParameter(parameter);
		return "true".equalsIgnoreCase(value) || "1".equals(value);
	}

	/** A WHERE clause and its arguments: the caller's selection, narrowed to the row of an item URI. */
	static final class Where {
		final String sql;
		final String[] args;

		Where(String id, String selection, String[] selectionArgs) {
			StringBuilder sb = new StringBuilder("1");
			ArrayList<String> list = new ArrayList<String>();
			if (id != null) {
				sb.append(" AND _id=?");
				list.add(id);
			}
			if (!TextUtils.isEmpty(selection)) {
				sb.append(" AND (").append(selection).append(')');
				if (selectionArgs != null) {
					list.addAll(Arrays.asList(selectionArgs));
				}
			}
			sql = sb.toString();
			args = list.toArray(new String[list.size()]);
		}

		/** "column IN (the ids of the view's rows that this clause selects)", for writes on a table. */
		String in(String column, String view) {
			return column + " IN (SELECT _id FROM " + view + " WHERE " + sql + ")";
		}
	}
}
