/*
 * Stores client-id to server-id pairs for each database id in the "mappings" table of the helper
 * from AccountDatabaseHelper.getInstance. Single pairs can be inserted or deleted, a database's
 * whole set replaced in one transaction, and the set listed back as (client, server) pairs.
 */
package sync.service.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;

import se.melterel.keso.sync.util.Pair;

public class CachedMappings {

	private static final String CLIENTID = "_clientid";
	private static final String SERVERID = "_serverid";
	private static final String DATABASEID = "_databaseid";

	private static final String WHERE_DATABASEID_SERVERID_CLIENTID = 
			DATABASEID+"=? AND "+SERVERID+"=? AND "+CLIENTID+"=?";
	private static final String WHERE_DATABASE_ID = 
			DATABASEID+"=?";

	private final SQLiteOpenHelper mHelper;

	public CachedMappings(Context context) {

		if (context == null)
			throw new NullPointerException();

		mHelper = AccountDatabaseHelper.getInstance(context);
	}

	public void delete(long databaseId, String serverId, String clientId) {

		// Null ids make this a silent no-op, unlike insert, which throws.
		if (serverId == null || clientId == null) {
			return;
		}

		SQLiteDatabase db = mHelper.getWritableDatabase();

		// Bind order must follow the WHERE text: database id, then server id, then client id.
		db.delete("mappings",
				WHERE_DATABASEID_SERVERID_CLIENTID,
				new String[] { String.valueOf(databaseId),
				serverId, clientId });
	}

	public void delete(long databaseId) {

		SQLiteDatabase db = mHelper.getWritableDatabase();

		db.delete("mappings",
				WHERE_DATABASE_ID,
				new String[] { String.valueOf(databaseId) });
	}

	public void insert(long databaseId, String serverId, String clientId) {

		if (clientId == null || serverId == null) {
			throw new NullPointerException();
		}

		// Empty ids are rejected as well as null ones.
		if (TextUtils.isEmpty(clientId) || TextUtils.isEmpty(serverId)) {
			throw new IllegalArgumentException();
		}

		SQLiteDatabase db = mHelper.getWritableDatabase();

		db.beginTransaction();

		try {

			ContentValues values = new ContentValues();

			values.put(DATABASEID, databaseId);
			values.put(CLIENTID, clientId);
			values.put(SERVERID, serverId);

			// Uses INSERT OR REPLACE, so a row that conflicts on a table constraint is replaced
			// rather than failing.
			db.replace("mappings", "_id", values);
			db.setTransactionSuccessful();

		} finally {
			db.endTransaction();
		}
	}

	public void replace(long databaseId, Collection<Pair<String, String>> mappings) {

		if (mappings == null) {
			throw new NullPointerException();
		}

		SQLiteDatabase db = mHelper.getWritableDatabase();

		db.beginTransaction();

		try {

			// The delete and the inserts commit together; an exception before
			// setTransactionSuccessful rolls all of it back and leaves the old set.
			db.delete("mappings",
					DATABASEID+"=?", new String[] { String.valueOf(databaseId) });

			if (!mappings.isEmpty()) {

				ContentValues values = new ContentValues();

				// One ContentValues is reused: the database id stays, while the client and server
				// ids are overwritten for each pair.
				values.put(DATABASEID, databaseId);

				for (Pair<String, String> mapping : mappings) {

					// Null pairs or halves are skipped; empty strings are not rejected here,
					// unlike in insert.
					if (mapping == null
							|| mapping.first == null
							|| mapping.second == null) {

						continue;
					}

					// first is the client id and second the server id; list returns pairs in the
					// same order.
					values.put(CLIENTID, mapping.first);
					values.put(SERVERID, mapping.second);

					db.replace("mappings", DATABASEID, values);
				}
			}

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public ArrayList<Pair<String, String>> list(long databaseId) {

		ArrayList<Pair<String, String>> collection =
				new ArrayList<Pair<String, String>>();
		String[] columns = { CLIENTID, SERVERID };
		String[] args = { String.valueOf(databaseId) };
		SQLiteDatabase db = mHelper.getReadableDatabase();
		Cursor cursor = db.query("mappings",
				columns, DATABASEID+"=?", args, null, null, null);

		if (cursor == null) return collection;

		try {

			for (boolean more = cursor.moveToFirst(); more; 
					more = cursor.moveToNext()) {

				Pair<String, String> mapping = new Pair<String, String>(
						cursor.getString(0), cursor.getString(1));

				collection.add(mapping);
			}

		} finally {
			cursor.close();
		}

		return collection;
	}

	public void close() {
		// Closes the helper's database; later calls reopen it through getWritableDatabase or
		// getReadableDatabase.
		mHelper.close();
	}
}
