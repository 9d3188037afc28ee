/*
 * Tests the contact import after the first login, on a contacts provider the test installs. The
 * first test seeds groups and raw contacts for several account types through sync-adapter inserts
 * and runs ContactImportActivity until it finishes. It then compares the app account's contacts,
 * rendered by appContacts as sorted strings of data columns, with what should have been copied.
 * The second test calls ContactsImporter.migrate directly with one batch that inserts and one that
 * the provider refuses. It checks the listener events, the toasts, and that only one raw contact
 * reached the app account.
 */
package app.controller;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import core.service.contactsimport.ContactsImporter;
import core.service.contactsimport.RawContactEntity;

import si.meldalio.rokovnik.R;
import stubs.provider.ContactsProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The import after the first login: raw contacts of the phone's other accounts (the largest Google
 * account, the phone's own account) are copied with their data into the app's account.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactImportTest {

    /**
     * The app's account type; appContacts also filters on the account name the tests use.
     */
    public static final String APP_TYPE = "si.meldalio.rokovnik";

    public static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    static Uri syncAdapter(Uri uri) {
        // Adds CALLER_IS_SYNCADAPTER=true, so each write made through it is made as an account's
        // own sync adapter would make it.
        return uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
    }

    /** A raw contact as another account's sync adapter writes it: rows of {mimetype, data1, data2, data3}. */
    public static long rawContact(String type, String name, String[]... rows) {
        ContentValues values = new ContentValues();
        values.put(RawContacts.ACCOUNT_TYPE, type);
        values.put(RawContacts.ACCOUNT_NAME, name);
        long id = ContentUris.parseId(resolver().insert(syncAdapter(RawContacts.CONTENT_URI), values));
        // Each row is {mimetype, data1, data2, ...}, and row[i] goes to column data{i}: name("A",
        // "B") fills data1 "A B", data2 "A" and data3 "B".
        for (String[] row : rows) {
            ContentValues data = new ContentValues();
            data.put(Data.RAW_CONTACT_ID, id);
            data.put(Data.MIMETYPE, row[0]);
            for (int i = 1; i < row.length; i++) {
                data.put("data" + i, row[i]);
            }
            resolver().insert(syncAdapter(Data.CONTENT_URI), data);
        }
        return id;
    }

    static String[] name(String given, String family) {
        // In StructuredName, data1 is the display name, data2 the given name and data3 the family
        // name.
        return new String[] { StructuredName.CONTENT_ITEM_TYPE, given + " " + family, given, family };
    }

    static String[] member(long group) {
        // data1 of a group membership row is the group's row id.
        return new String[] { GroupMembership.CONTENT_ITEM_TYPE, String.valueOf(group) };
    }

    static long group(String type, String name) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Groups.ACCOUNT_TYPE, type);
        values.put(ContactsContract.Groups.ACCOUNT_NAME, name);
        // Every group gets the same title, so groups differ only by account type and name.
        values.put(ContactsContract.Groups.TITLE, "My Contacts");
        return ContentUris.parseId(resolver().insert(syncAdapter(ContactsContract.Groups.CONTENT_URI), values));
    }

    /** The app account's raw contacts, each as its data rows "mimetype data1=.. data2=..", sorted. */
    public static List<List<String>> appContacts() {
        List<List<String>> contacts = new ArrayList<List<String>>();
        // deleted=0 leaves out raw contacts marked deleted, and ordering by _ID lists them in the
        // order they were created.
        try (Cursor raw = resolver().query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID },
                RawContacts.ACCOUNT_TYPE + "=? AND " + RawContacts.ACCOUNT_NAME + "=? AND deleted=0",
                new String[] { APP_TYPE, "Mobitel" }, RawContacts._ID)) {
            while (raw.moveToNext()) {
                List<String> rows = new ArrayList<String>();
                try (Cursor data = resolver().query(Data.CONTENT_URI, null, Data.RAW_CONTACT_ID + "=?",
                        new String[] { raw.getString(0) }, null)) {
                    while (data.moveToNext()) {
                        String mime = data.getString(data.getColumnIndex(Data.MIMETYPE));
                        // Keeps only the part of the mimetype after the last slash, so
                        // vnd.android.cursor.item/phone_v2 becomes phone_v2.
                        StringBuilder sb = new StringBuilder(mime.substring(mime.lastIndexOf('/') + 1));
                        // Only non-null columns data1 to data15 are shown; a blob is printed as
                        // the word blob so the line stays plain text.
                        for (int i = 1; i <= 15; i++) {
                            int c = data.getColumnIndex("data" + i);
                            if (!data.isNull(c)) {
                                sb.append(" data").append(i).append('=')
                                        .append(data.getType(c) == Cursor.FIELD_TYPE_BLOB ? "blob" : data.getString(c));
                            }
                        }
                        rows.add(sb.toString());
                    }
                }
                // Sorting makes the comparison independent of the order in which the provider
                // returns data rows.
                Collections.sort(rows);
                contacts.add(rows);
            }
        }
        return contacts;
    }

    @Test
    public void importCopiesTheLargestGoogleAccountAndThePhoneAccountIntoTheAppAccount() throws Exception {
        ContactsProvider.install();
        // One com.google account gets three raw contacts and the other gets one, so the first is
        // the larger; its group id also tags the contacts that are members.
        long big = group("com.google", "ana@gmail.com"), small = group("com.google", "old@gmail.com");
        long mine = group(APP_TYPE, "Mobitel");
        rawContact("com.google", "ana@gmail.com", name("Boris", "Kos"), member(big),
                new String[] { Phone.CONTENT_ITEM_TYPE, "+38641111111", String.valueOf(Phone.TYPE_MOBILE) },
                new String[] { Email.CONTENT_ITEM_TYPE, "boris@example.com", String.valueOf(Email.TYPE_WORK) });
        rawContact("com.google", "ana@gmail.com", name("Cene", "Lah"), member(big));
        // a Google contact outside every group is not imported
        rawContact("com.google", "ana@gmail.com", name("Dora", "Ban"));
        // A contact of the smaller com.google account; it is missing from the expected result.
        rawContact("com.google", "old@gmail.com", name("Ema", "Zor"), member(small));
        rawContact("vnd.sec.contact.phone", "vnd.sec.contact.phone", name("Fran", "Vid"),
                new String[] { Phone.CONTENT_ITEM_TYPE, "040222222", String.valueOf(Phone.TYPE_HOME) });
        // A phone-account contact that is deleted before the import; it is also missing from the
        // expected result.
        long deleted = rawContact("vnd.sec.contact.phone", "vnd.sec.contact.phone", name("Gal", "Rep"));
        resolver().delete(ContentUris.withAppendedId(RawContacts.CONTENT_URI, deleted), null, null);
        // An account of another type, which is left out as well.
        rawContact("com.whatsapp", "ana", name("Hana", "Mak"));
        // the app's own contact, in a group since the last sync: not copied into its own account
        rawContact(APP_TYPE, "Mobitel", name("Ana", "Novak"), member(mine));

        Activity activity = Robolectric.buildActivity(ContactImportActivity.class).setup().get();
        // The import works on other threads, so the main looper is pumped every 10 ms until the
        // activity finishes or 20 seconds pass.
        long end = System.currentTimeMillis() + 20000;
        while (!activity.isFinishing() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The latest dialog is the import's progress dialog, and its message is the last progress
        // it showed.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // 3 of the 4 raw contacts counted: the total takes the Google account's group-less one too
        assertEquals(activity.getString(R.string.app_import_setting_up) + " (75%)",
                shadowOf(progress).getMessage().toString());
        // The app's own contact comes first because it was created before the copies and the list
        // is ordered by _ID. Copies carry no group_membership row, and data2 holds the type codes:
        // 2 for Phone.TYPE_MOBILE and Email.TYPE_WORK, and 1 for Phone.TYPE_HOME.
        assertEquals(Arrays.asList(
                Arrays.asList("group_membership data1=" + mine, "name data1=Ana Novak data2=Ana data3=Novak"),
                Arrays.asList("email_v2 data1=boris@example.com data2=2", "name data1=Boris Kos data2=Boris data3=Kos",
                        "phone_v2 data1=+38641111111 data2=2"),
                Arrays.asList("name data1=Cene Lah data2=Cene data3=Lah"),
                Arrays.asList("name data1=Fran Vid data2=Fran data3=Vid", "phone_v2 data1=040222222 data2=1")),
                appContacts());
    }

    /**
     * A RawContactEntity whose insert operations form one batch for the importer.
     */
    static RawContactEntity entity(String name, ContentProviderOperation... ops) {
        RawContactEntity entity = new RawContactEntity();
        entity.setName(name);
        entity.setInsertOperations(new ArrayList<ContentProviderOperation>(Arrays.asList(ops)));
        return entity;
    }

    @Test
    public void failedBatchIsReportedAndTheWriterStillCompletes() throws Exception {
        ContactsProvider.install();
        // The listener may be called off the test thread, so events is a synchronized list.
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        ContactsImporter importer = new ContactsImporter(RuntimeEnvironment.getApplication(),
                new ContactsImporter.ContactsImportListener() {
                    public void onSearchComplete() {}
                    public void onContactFound(String name, String accountName, String accountType) {}
                    public void onContactImported() { events.add("imported"); }
                    public void onMigrationComplete() { events.add("complete"); }
                });
        // This batch only inserts a raw contact into the app account, so the provider accepts it.
        RawContactEntity written = entity("Boris Kos", ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_TYPE, APP_TYPE).withValue(RawContacts.ACCOUNT_NAME, "Mobitel").build());
        // the second batch expects a raw contact that is no longer there, so the provider refuses it
        RawContactEntity failing = entity("Cene Lah", ContentProviderOperation.newAssertQuery(RawContacts.CONTENT_URI)
                .withSelection(RawContacts._ID + "=?", new String[] { "999" }).withExpectedCount(1).build());
        importer.migrate(new Vector<RawContactEntity>(Arrays.asList(written, failing)), false);
        long end = System.currentTimeMillis() + 20000;
        // Pumps the main looper until the listener reports completion or 20 seconds pass.
        while (!events.contains("complete") && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        // Both entities report imported, the refused one too, and completion is reported once,
        // after them.
        assertEquals(Arrays.asList("imported", "imported", "complete"), events);
        assertTrue(ShadowToast.showedToast("Import failed"));
        // The last toast gives the count of imported contacts, 1, through
        // R.string.app_import_were_imported.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.app_import_were_imported, 1),
                ShadowToast.getTextOfLatestToast());
        // Only the accepted batch left a raw contact in the app account.
        assertEquals(1, appContacts().size());
    }
}
