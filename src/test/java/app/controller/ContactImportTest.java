package app.controller;

import android.app.Activity;
import android.app.ProgressDialog;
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
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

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

    public static final String APP_TYPE = "si.meldalio.rokovnik";

    public static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    static Uri syncAdapter(Uri uri) {
        return uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
    }

    /** A raw contact as another account's sync adapter writes it: rows of {mimetype, data1, data2, data3}. */
    public static long rawContact(String type, String name, String[]... rows) {
        ContentValues values = new ContentValues();
        values.put(RawContacts.ACCOUNT_TYPE, type);
        values.put(RawContacts.ACCOUNT_NAME, name);
        long id = ContentUris.parseId(resolver().insert(syncAdapter(RawContacts.CONTENT_URI), values));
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
        return new String[] { StructuredName.CONTENT_ITEM_TYPE, given + " " + family, given, family };
    }

    static String[] member(long group) {
        return new String[] { GroupMembership.CONTENT_ITEM_TYPE, String.valueOf(group) };
    }

    static long group(String type, String name) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Groups.ACCOUNT_TYPE, type);
        values.put(ContactsContract.Groups.ACCOUNT_NAME, name);
        values.put(ContactsContract.Groups.TITLE, "My Contacts");
        return ContentUris.parseId(resolver().insert(syncAdapter(ContactsContract.Groups.CONTENT_URI), values));
    }

    /** Each of the app account's raw contacts as "given family|data row|...", data rows sorted. */
    static List<String> appContacts() {
        List<String> contacts = new ArrayList<String>();
        try (Cursor raw = resolver().query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID },
                RawContacts.ACCOUNT_TYPE + "=? AND " + RawContacts.ACCOUNT_NAME + "=? AND deleted=0",
                new String[] { APP_TYPE, "Mobitel" }, RawContacts._ID)) {
            while (raw.moveToNext()) {
                StringBuilder sb = new StringBuilder();
                try (Cursor data = resolver().query(Data.CONTENT_URI,
                        new String[] { Data.MIMETYPE, "data1", "data2", "data3" }, Data.RAW_CONTACT_ID + "=?",
                        new String[] { raw.getString(0) }, Data.MIMETYPE + ", data1")) {
                    while (data.moveToNext()) {
                        String mime = data.getString(0);
                        sb.append(sb.length() == 0 ? "" : "|").append(mime.substring(mime.lastIndexOf('/') + 1))
                                .append(':').append(data.getString(1)).append(',').append(data.getString(2))
                                .append(',').append(data.getString(3));
                    }
                }
                contacts.add(sb.toString());
            }
        }
        return contacts;
    }

    @Test
    public void importCopiesTheLargestGoogleAccountAndThePhoneAccountIntoTheAppAccount() throws Exception {
        ContactsProvider.install();
        long big = group("com.google", "ana@gmail.com"), small = group("com.google", "old@gmail.com");
        long mine = group(APP_TYPE, "Mobitel");
        rawContact("com.google", "ana@gmail.com", name("Boris", "Kos"), member(big),
                new String[] { Phone.CONTENT_ITEM_TYPE, "+38641111111", String.valueOf(Phone.TYPE_MOBILE) },
                new String[] { Email.CONTENT_ITEM_TYPE, "boris@example.com", String.valueOf(Email.TYPE_WORK) });
        rawContact("com.google", "ana@gmail.com", name("Cene", "Lah"), member(big));
        // a Google contact outside every group is not imported
        rawContact("com.google", "ana@gmail.com", name("Dora", "Ban"));
        rawContact("com.google", "old@gmail.com", name("Ema", "Zor"), member(small));
        rawContact("vnd.sec.contact.phone", "vnd.sec.contact.phone", name("Fran", "Vid"),
                new String[] { Phone.CONTENT_ITEM_TYPE, "040222222", String.valueOf(Phone.TYPE_HOME) });
        long deleted = rawContact("vnd.sec.contact.phone", "vnd.sec.contact.phone", name("Gal", "Rep"));
        resolver().delete(ContentUris.withAppendedId(RawContacts.CONTENT_URI, deleted), null, null);
        rawContact("com.whatsapp", "ana", name("Hana", "Mak"));
        // the app's own contact, in a group since the last sync: not copied into its own account
        rawContact(APP_TYPE, "Mobitel", name("Ana", "Novak"), member(mine));

        Activity activity = Robolectric.buildActivity(ContactImportActivity.class).setup().get();
        long end = System.currentTimeMillis() + 20000;
        while (!activity.isFinishing() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // 3 of the 4 raw contacts counted: the total takes the Google account's group-less one too
        assertEquals(activity.getString(R.string.app_import_setting_up) + " (75%)",
                shadowOf(progress).getMessage().toString());
        assertEquals(java.util.Arrays.asList(
                "group_membership:" + mine + ",null,null|name:Ana Novak,Ana,Novak",
                "email_v2:boris@example.com,2,null|name:Boris Kos,Boris,Kos|phone_v2:+38641111111,2,null",
                "name:Cene Lah,Cene,Lah",
                "name:Fran Vid,Fran,Vid|phone_v2:040222222,1,null"), appContacts());
    }
}
