/*
 * Checks under Robolectric that two ways the platform opens the app both reach MainActivity: the
 * account preferences intent declared in account_preferences, and the intent the authenticator
 * returns from addAccount. appAccount stores a server row and a platform account that points at it
 * by id. open insists that the intent resolves to MainActivity before building it, and Response
 * keeps the authenticator's callbacks in the order they came. The second test depends on order: it
 * first calls addAccount with no account, then adds one and reloads the app's account list before
 * asking again.
 */
package app.controller;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import si.meldalio.rokovnik.R;
import sync.service.SyncConstants;
import sync.service.accounts.SynchronizationAuthenticatorService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * MainActivity opened from Android's account settings: the account's preferences screen, and the
 * authenticator's add-account intent.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    /** The app account as after a login: the server row "Mobitel" and the platform account with its id. */
    public static Account appAccount(String serverUri) {
        Application app = RuntimeEnvironment.getApplication();
        ContentValues values = new ContentValues();
        values.put("_name", "Mobitel");
        values.put("_serveruser", "ana");
        values.put("_serverpassword", "secret");
        values.put("_serveruri", serverUri);
        // insert returns the new row's URI; parseId takes the id from its last segment, and that
        // id becomes the account's _accountid below.
        Uri server = app.getContentResolver().insert(sync.service.provider.Account.Server.CONTENT_URI, values);
        // added with its server row's id at once, as the app's authenticator adds it: the provider
        // drops server rows that no account names
        Bundle userData = new Bundle();
        userData.putString("_accountid", String.valueOf(ContentUris.parseId(server)));
        Account account = new Account("Mobitel", SyncConstants.ACCOUNT_TYPE);
        // The password and user data go in the same call, so the account never exists without its
        // link to the server row.
        AccountManager.get(app).addAccountExplicitly(account, "secret", userData);
        return account;
    }

    /** Starts MainActivity for the intent, once the platform resolves the intent to it. */
    static MainActivity open(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        // Resolving first makes the test fail when the manifest does not route the intent to
        // MainActivity; MATCH_DEFAULT_ONLY accepts only filters with the DEFAULT category, as
        // startActivity requires.
        assertEquals(MainActivity.class.getName(),
                app.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
        // setup() takes the activity through create, start and resume, so its views and intent can
        // be inspected right away.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Records what MainActivity answers the account manager. */
    static class Response extends IAccountAuthenticatorResponse.Stub {
        /**
         * Callback names in arrival order, with error codes appended; tests compare its toString,
         * such as "[result, continued]".
         */
        final List<String> calls = new ArrayList<String>();
        /**
         * The bundle from the latest onResult; tests read KEY_INTENT from it right after
         * addAccount returns.
         */
        Bundle result;

        @Override
        public void onResult(Bundle value) {
            calls.add("result");
            result = value;
        }

        @Override
        public void onRequestContinued() {
            calls.add("continued");
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            calls.add("error " + errorCode);
        }
    }

    @Test
    public void accountPreferencesOpenTheAccountsServer() throws Exception {
        Account account = appAccount("http://127.0.0.1:18080/sync");
        String action = null;
        Application app = RuntimeEnvironment.getApplication();
        XmlResourceParser xml = app.getResources().getXml(
                app.getResources().getIdentifier("account_preferences", "xml", app.getPackageName()));
        // Walks the whole XML and keeps the action of the last intent tag, so the test follows
        // whatever action the preferences declare.
        while (xml.next() != XmlResourceParser.END_DOCUMENT) {
            if (xml.getEventType() == XmlResourceParser.START_TAG && "intent".equals(xml.getName())) {
                action = xml.getAttributeValue("http://schemas.android.com/apk/res/android", "action");
            }
        }
        // Android's settings put the account into the preference's intent
        MainActivity main = open(new Intent(action).putExtra("account", account));
        String id = AccountManager.get(main).getUserData(account, "_accountid");
        // The activity's intent ends up carrying the server row's URI, which is the server
        // CONTENT_URI with the stored id appended, so the screen shown belongs to this account.
        assertEquals(Uri.withAppendedPath(sync.service.provider.Account.Server.CONTENT_URI, id), main.getIntent().getData());
        assertNotNull(main.findViewById(R.id.sync_button));
        assertEquals("Mobitel", main.getSyncAccount().getName());
    }

    @Test
    public void addAccountOpensMainActivityWithTheAuthenticatorsResponse() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.ACCOUNT_MANAGER");
        ServiceController<SynchronizationAuthenticatorService> service =
                Robolectric.buildService(SynchronizationAuthenticatorService.class).create();
        // Binding with the authenticator action returns its binder, and asInterface lets the test
        // call it in-process as the account manager would.
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
                service.get().onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));

        // before any login: the screen hands over to the start screen
        Response response = new Response();
        authenticator.addAccount(response, SyncConstants.ACCOUNT_TYPE, null, null, new Bundle());
        MainActivity main = open((Intent) response.result.getParcelable(AccountManager.KEY_INTENT));
        assertTrue(main.isFinishing());
        assertEquals(StartupActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // With no account yet, MainActivity answers with result and continued, then cancels the
        // request as it hands over and finishes.
        assertEquals("[result, continued, error " + AccountManager.ERROR_CODE_CANCELED + "]", response.calls.toString());

        // with the account: the account's screen, answered when it closes
        appAccount("http://127.0.0.1:18080/sync");
        // Reloads the app's account list so that the next addAccount sees the account just added.
        core.account.AccountManager.getInstance(app).loadAccounts();
        response = new Response();
        authenticator.addAccount(response, SyncConstants.ACCOUNT_TYPE, null, null, new Bundle());
        main = open((Intent) response.result.getParcelable(AccountManager.KEY_INTENT));
        // While the account's screen stays open, the request gets nothing beyond continued.
        assertEquals("[result, continued]", response.calls.toString());
        assertNotNull(main.findViewById(R.id.sync_button));
        main.onBackPressed();
        assertTrue(main.isFinishing());
        // Pressing back finishes the screen, and only then is the request canceled.
        assertEquals("[result, continued, error " + AccountManager.ERROR_CODE_CANCELED + "]", response.calls.toString());
        service.destroy();
    }
}
