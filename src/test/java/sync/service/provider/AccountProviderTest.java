/*
 * Checks the account provider from the client side inside Robolectric. The first test fills the
 * registry as the account database's bootstrap does and creates an account through
 * SyncAccountManager. It then reads back, through the provider, the account's database rows and
 * the server's _valid flag. The second test inserts one registry row and one server row directly
 * and reads the server's databases through the protected URI.
 */
package sync.service.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sync.service.maintenance.StaticMaintenanceManager;
import sync.settings.SyncAccount;
import sync.settings.SyncAccountManager;
import sync.settings.databases.EverdroidCalendarDatabase;
import sync.settings.databases.EverdroidSmsDatabase;

/**
 * The registry holds the data services the manifest declares; a server row created through
 * AccountProvider20 as SyncAccountManager creates it gets one database row per registry entry,
 * which the first load enables.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountProviderTest {

    @Test
    public void serverRowGetsTheRegistryDatabases() {
        Application app = RuntimeEnvironment.getApplication();
        // the host's calendar and SMS providers, which the registry requires
        for (String authority : new String[] { "com.android.calendar", "sms" }) {
            ProviderInfo provider = new ProviderInfo();
            provider.authority = authority;
            provider.name = authority;
            provider.packageName = "android";
            shadowOf(app.getPackageManager()).addOrUpdateProvider(provider);
        }
        // the registry as the account database's bootstrap fills it from the manifest
        StaticMaintenanceManager maintenance = new StaticMaintenanceManager(app);
        // Data information is gathered from an empty component list and written into the writable
        // account database before any account exists, so the account created next finds both
        // registry entries.
        maintenance.updateRegistry(AccountDatabaseHelper.getInstance(app).getWritableDatabase(),
                maintenance.getIDataInformation(new ArrayList<ComponentName>()));

        // Returns a Vector of the created accounts; the last argument is read back below as the
        // minimum sync interval, 900000.
        Vector<SyncAccount> accounts = new SyncAccountManager(app)
                .createAccount("Mobitel", "ana", "secret", "http://127.0.0.1:1/sync", 900000L);

        assertEquals(1, accounts.size());
        SyncAccount account = accounts.get(0);
        assertEquals(900000L, account.getMinSyncInterval());
        // Two databases, one per registry entry, in calendar-then-SMS order.
        assertEquals(2, account.getDatabases().size());
        assertTrue(account.getDatabases().get(0) instanceof EverdroidCalendarDatabase);
        assertTrue(account.getDatabases().get(1) instanceof EverdroidSmsDatabase);

        Uri server = ContentUris.withAppendedId(Account.Server.CONTENT_URI, account.getId());
        // Rows are sorted by _clienturi, so Calendar comes before SMS; both are expected to show
        // _enabled 1.
        Cursor rows = app.getContentResolver().query(Account.DatabaseRegistryView.getUriForAccount(server),
                new String[] { "_clienturi", "_serveruri", "_enabled" }, null, null, "_clienturi");
        // Closed in finally so that a failed assertion does not leave the cursor open.
        try {
            assertEquals(2, rows.getCount());
            rows.moveToFirst();
            assertEquals("Calendar", rows.getString(0));
            assertEquals("cal", rows.getString(1));
            assertEquals(1, rows.getInt(2));
            rows.moveToNext();
            assertEquals("SMS", rows.getString(0));
            assertEquals("sms", rows.getString(1));
            assertEquals(1, rows.getInt(2));
        } finally {
            rows.close();
        }
        // The server row's own URI is queried for _valid, which is expected to be 1 once the
        // account exists.
        Cursor valid = app.getContentResolver().query(server, new String[] { "_valid" }, null, null, null);
        try {
            assertTrue(valid.moveToFirst());
            assertEquals(1, valid.getInt(0));
        } finally {
            valid.close();
        }
    }

    /** The databases of one account, read through the protected account-scoped URI. */
    @Test
    public void protectedAccountScopedDatabases() {
        Application app = RuntimeEnvironment.getApplication();
        ContentValues registry = new ContentValues();
        registry.put("_name", "Calendar");
        registry.put("_packagename", app.getPackageName());
        registry.put("_classname", "Calendar");
        registry.put("_clienturi", "Calendar");
        registry.put("_mimeType", "text/x-vcalendar");
        // A single registry row inserted directly, without the bootstrap used in the first test.
        app.getContentResolver().insert(Account.Registry.CONTENT_URI, registry);
        ContentValues server = new ContentValues();
        server.put("_name", "ana");
        server.put("_serveruri", "http://127.0.0.1:1/sync");
        // The server row has no user or password; the provider is expected to add one database row
        // for it per registry entry, which here means exactly one.
        long id = ContentUris.parseId(app.getContentResolver().insert(Account.Server.CONTENT_URI, server));

        // The protected server URI plus the id plus the database segment addresses only this
        // server's databases; the one row returned carries the id as _accountid.
        Uri databases = Uri.withAppendedPath(ContentUris.withAppendedId(Account.Server.PROTECTED_CONTENT_URI, id), "database");
        Cursor rows = app.getContentResolver().query(databases, new String[] { "_accountid" }, null, null, null);
        try {
            assertEquals(1, rows.getCount());
            rows.moveToFirst();
            assertEquals(id, rows.getLong(0));
        } finally {
            rows.close();
        }
    }
}
