/*
 * Exercises the contact editor activity under Robolectric against a stub contacts provider, which
 * is installed before each test. The helpers first confirm the platform would route the intent to
 * the editor, then start it. insert answers the editor's account dialog, while edit passes the
 * arbitrator activity's result back to the editor as the system would. Views are then addressed by
 * section index, row and field position, values are typed and done is clicked. The data rows the
 * provider holds for the app's account type, as "mimetype column=value" strings from
 * ContactImportTest.appContacts, are then compared with the expected rows. The view helpers read
 * the editor field, so open must run first in each test.
 */
package editor.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.EditText;

import app.controller.ContactImportTest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import si.meldalio.rokovnik.R;
import stubs.provider.ContactsProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Android's INSERT and EDIT of a contact through the app's editor (EverdroidContactEditorActivity,
 * ContactArbitratorActivity, ContactDataModel) against the contacts provider.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactEditorTest {

    // sections below the photo, in the model's display order
    static final int NAME = 0, PHONE = 1, EMAIL = 2, POSTAL = 3, ORG = 4, WEBSITE = 5, NOTE = 6, NICKNAME = 7;

    /**
     * Set by open and read by every view helper; JUnit makes a new test instance per test method,
     * so nothing carries over between tests.
     */
    private EverdroidContactEditorActivity editor;

    @Before
    public void setUp() {
        // Installed before any activity is built, so the editor never starts without the stub
        // provider in place.
        ContactsProvider.install();
    }

    /** Starts the editor for the intent, once the platform finds it among the handlers of its data's type. */
    private EverdroidContactEditorActivity open(Intent intent) {
        // A copy, so adding a type for matching leaves unchanged the data-only intent the activity
        // is started with.
        Intent typed = new Intent(intent);
        // Intent filters match on MIME type, so an EDIT carrying only a contact URI gets its type
        // by asking the content resolver for that URI's type before the match is tried.
        if (intent.getType() == null) {
            typed.setDataAndType(intent.getData(), intent.resolveType(RuntimeEnvironment.getApplication()));
        }
        List<String> handlers = new ArrayList<String>();
        // MATCH_DEFAULT_ONLY keeps only activities whose filters include CATEGORY_DEFAULT, the
        // ones an implicit startActivity can reach.
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(
                typed, PackageManager.MATCH_DEFAULT_ONLY)) {
            handlers.add(info.activityInfo.name);
        }
        // On failure the message lists the handlers that were found.
        assertTrue(handlers.toString(), handlers.contains(EverdroidContactEditorActivity.class.getName()));
        // Built from the caller's intent, not the typed copy; setup drives it through create,
        // start, resume and visible.
        editor = Robolectric.buildActivity(EverdroidContactEditorActivity.class, intent).setup().get();
        return editor;
    }

    /** INSERT, answering the account question with this app or the other app. */
    private EverdroidContactEditorActivity insert(boolean thisApp, Intent intent) {
        // Sets the action and the contacts directory type on the caller's intent, keeping any
        // prefill extras it already carries.
        open(intent.setAction(Intent.ACTION_INSERT).setType(Contacts.CONTENT_TYPE));
        // The editor asks at start which account the new contact belongs to; checking the title
        // makes sure the latest dialog is that question.
        AlertDialog which = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(editor.getString(R.string.editor_add_contact_select_type_dialog_header), shadowOf(which).getTitle());
        // Positive means this app, negative the other app.
        which.getButton(thisApp ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        // Work the click posts to the main thread runs before the caller inspects the editor.
        shadowOf(Looper.getMainLooper()).idle();
        return editor;
    }

    /** EDIT of an aggregate contact: the editor asks the arbitrator, whose answer comes back. */
    private EverdroidContactEditorActivity edit(long contactId) {
        open(new Intent(Intent.ACTION_EDIT, ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId)));
        // Opening an EDIT of an aggregate makes the editor start the arbitrator for a result;
        // Robolectric only records that start, so the test builds the arbitrator from the recorded
        // intent.
        IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
        Activity arbitrator = Robolectric.buildActivity(ContactArbitratorActivity.class, pick.intent).setup().get();
        // The arbitrator decides during setup and finishes without showing anything.
        assertTrue(arbitrator.isFinishing());
        // Its result code and intent go back to the editor together with the original request
        // intent, the way the system delivers onActivityResult.
        shadowOf(editor).receiveResult(pick.intent, shadowOf(arbitrator).getResultCode(), shadowOf(arbitrator).getResultIntent());
        return editor;
    }

    private ViewGroup section(int section) {
        // sect_general has one child per section, in the order of the constants above; each
        // child's kind_editors has one row per entry.
        ViewGroup sections = editor.findViewById(R.id.sect_general);
        return sections.getChildAt(section).findViewById(R.id.kind_editors);
    }

    private EditText field(int section, int row, int field) {
        // Each row's edit_fields holds that row's EditTexts in column order; in the first test
        // NAME fields 1 and 3 are saved as data2 and data3.
        ViewGroup fields = section(section).getChildAt(row).findViewById(R.id.edit_fields);
        return (EditText) fields.getChildAt(field);
    }

    /** Clicks the section's add button and types the values into the new row's fields. */
    private void add(int section, String... values) {
        ((ViewGroup) editor.findViewById(R.id.sect_general)).getChildAt(section).findViewById(R.id.kind_header).performClick();
        // The header click appends the new row last, so the last child is the one to fill.
        int row = section(section).getChildCount() - 1;
        for (int i = 0; i < values.length; i++) {
            // A null skips a column, so later values keep their positions: the POSTAL call fills
            // fields 0, 3 and 5, which are saved as data4, data7 and data9.
            if (values[i] != null) {
                field(section, row, i).setText(values[i]);
            }
        }
    }

    private void done() {
        // Saving, or refusing to save, happens within the click.
        editor.findViewById(R.id.btn_done).performClick();
    }

    private static long onlyAppContact() {
        // Selects the raw contacts of the app's account type; try-with-resources closes the cursor
        // even when an assertion fails.
        try (Cursor raw = ContactImportTest.resolver().query(RawContacts.CONTENT_URI, new String[] { RawContacts.CONTACT_ID },
                RawContacts.ACCOUNT_TYPE + "=?", new String[] { ContactImportTest.APP_TYPE }, null)) {
            // Exactly one is expected; its CONTACT_ID is the aggregate id that edit puts into a
            // Contacts URI.
            assertEquals(1, raw.getCount());
            raw.moveToFirst();
            return raw.getLong(0);
        }
    }

    @Test
    public void insertWithSeveralFieldsThenEditThroughEdit() {
        // The PHONE extra prefills row 0 of the phone section. Phone.TYPE_WORK is 3 and is saved
        // below as data2=3, while the second, typed number, given no type, comes back as data2=2.
        insert(true, new Intent().putExtra(ContactsContract.Intents.Insert.PHONE, "+38640123456")
                .putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, Phone.TYPE_WORK));
        assertEquals("+38640123456", field(PHONE, 0, 0).getText().toString());
        field(NAME, 0, 1).setText("Ana");
        field(NAME, 0, 3).setText("Novak");
        add(PHONE, "041555666");
        add(EMAIL, "ana@example.com");
        add(POSTAL, "Slovenska 1", null, null, "Ljubljana", null, "1000");
        add(ORG, "Meldalio", "CTO");
        add(WEBSITE, "https://ana.example");
        add(NOTE, "Met at a conference");
        add(NICKNAME, "Anči");
        // The photo button asks for content; the result hands back a 96x96 bitmap in the "data"
        // extra, which is saved as the photo row's data15 blob.
        editor.findViewById(R.id.edit_photo).performClick();
        IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888)));
        done();

        assertEquals(editor.getString(R.string.editor_changes_saved_toast), ShadowToast.getTextOfLatestToast());
        assertTrue(editor.isFinishing());
        // One inner list per app contact, so a single inner list means exactly one contact was
        // written.
        List<String> saved = Arrays.asList(
                "email_v2 data1=ana@example.com data2=1",
                "name data2=Ana data3=Novak",
                "nickname data1=Anči",
                "note data1=Met at a conference",
                "organization data1=Meldalio data2=1 data4=CTO",
                "phone_v2 data1=+38640123456 data2=3",
                "phone_v2 data1=041555666 data2=2",
                "photo data15=blob",
                "postal-address_v2 data2=3 data4=Slovenska 1 data7=Ljubljana data9=1000",
                "website data1=https://ana.example");
        assertEquals(Arrays.asList(saved), ContactImportTest.appContacts());

        // EDIT of the aggregate: its only raw contact is the app's, picked without asking
        edit(onlyAppContact());
        assertEquals("Ana", field(NAME, 0, 1).getText().toString());
        // Both saved phone rows are loaded back into the section.
        assertEquals(2, section(PHONE).getChildCount());
        assertEquals("Meldalio", field(ORG, 0, 0).getText().toString());
        field(NAME, 0, 3).setText("Kos");
        field(PHONE, 1, 0).setText("041777888");
        // Deleting the email row and emptying the note both drop those rows from the saved data,
        // while the second phone row is rewritten in place and the photo row is kept.
        section(EMAIL).getChildAt(0).findViewById(R.id.edit_delete).performClick();
        field(NOTE, 0, 0).setText("");
        done();

        assertTrue(editor.isFinishing());
        assertEquals(Arrays.asList(Arrays.asList(
                "name data2=Ana data3=Kos",
                "nickname data1=Anči",
                "organization data1=Meldalio data2=1 data4=CTO",
                "phone_v2 data1=+38640123456 data2=3",
                "phone_v2 data1=041777888 data2=2",
                "photo data15=blob",
                "postal-address_v2 data2=3 data4=Slovenska 1 data7=Ljubljana data9=1000",
                "website data1=https://ana.example")), ContactImportTest.appContacts());
    }

    @Test
    public void everyFieldTakesText() {
        insert(true, new Intent());
        // NAME already has its row from the start, so one row is added to each later section and
        // row 0 of every section is then checked.
        for (int section = PHONE; section <= NICKNAME; section++) {
            add(section);
        }
        for (int section = NAME; section <= NICKNAME; section++) {
            ViewGroup fields = section(section).getChildAt(0).findViewById(R.id.edit_fields);
            for (int i = 0; i < fields.getChildCount(); i++) {
                EditText field = (EditText) fields.getChildAt(i);
                // Only the class bits matter: TYPE_NULL there would make the field refuse typed
                // text; the message names the section index and the hint.
                assertTrue(section + "/" + field.getHint(), (field.getInputType() & InputType.TYPE_MASK_CLASS) != InputType.TYPE_NULL);
            }
        }
    }

    @Test
    public void aContactWithoutANameIsNotSaved() {
        // A phone number is prefilled but no name is typed.
        insert(true, new Intent().putExtra(ContactsContract.Intents.Insert.PHONE, "+38640123456"));
        done();
        assertEquals(editor.getString(R.string.editor_cannot_save_without_name), ShadowToast.getTextOfLatestToast());
        // The editor stays open and the provider gets no row for the app's account.
        assertFalse(editor.isFinishing());
        assertTrue(ContactImportTest.appContacts().isEmpty());
    }

    /** "Other" on an insert, and an edit of another account's contact, go to the other contacts app if there is one. */
    @Test
    public void otherAccountsGoToTheOtherContactsAppIfAny() {
        // Choosing the other app while no other contacts app is registered finishes the editor
        // without starting anything.
        insert(false, new Intent());
        assertTrue(editor.isFinishing());
        assertNull(shadowOf(editor).getNextStartedActivity());

        // A raw contact of another account type, with a name row; the returned id also serves as
        // the aggregate id for the EDIT below.
        long google = ContactImportTest.rawContact("com.google", "ana@gmail.com",
                new String[] { ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, "Boris Kos", "Boris", "Kos" });
        // Registers an activity of another package with an EDIT filter on content URIs, so the
        // package manager now has another contacts app to find.
        ComponentName other = new ComponentName("com.example.contacts", "com.example.contacts.Editor");
        IntentFilter filter = new IntentFilter(Intent.ACTION_EDIT);
        filter.addDataScheme("content");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(other);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(other, filter);
        edit(google);
        assertTrue(editor.isFinishing());
        // The hand-over keeps the EDIT action and the Contacts URI and is pinned to the other
        // app's package.
        Intent handedOver = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, handedOver.getAction());
        assertEquals("com.example.contacts", handedOver.getPackage());
        assertEquals(ContentUris.withAppendedId(Contacts.CONTENT_URI, google), handedOver.getData());
    }
}
