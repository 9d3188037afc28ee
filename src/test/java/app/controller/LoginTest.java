/*
 * Drives the start screen's sign-up and sign-in flows under Robolectric against StandInServers,
 * which answer account requests on a local port and expose captcha answers, passwords and tokens
 * for checking. The app's requests run on their own threads, so await and idle pump the main
 * looper between checks, and the flows wait on an outcome they can see: a toast, a finishing
 * activity or a server state. The two successful flows end by checking the stored sync account and
 * the start screen's import-then-main sequence. The last two tests check response parsing and the
 * device XML without any screen.
 */
package app.controller;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import core.account.AccountManager;
import core.net.mobical.request.CreateUserResponse;
import core.net.mobical.xml.XMLBuilder;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import se.melterel.httpclient.HttpVersion;
import se.melterel.httpclient.entity.StringEntity;
import se.melterel.httpclient.message.BasicHttpResponse;

import si.meldalio.rokovnik.R;

import stubs.server.StandInServers;

import sync.settings.SyncAccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Register, single sign-on and manual login from the start screen against the stand-in account server. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * The telephony shadow reports this as the device id, and assertAccount expects the server's
     * token for "IMEI:" followed by it.
     */
    private static final String IMEI = "356938035643809";
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServers servers;

    @Before
    public void phone() {
        // Granted before each test, with the device id set, so every screen starts on a phone that
        // has already allowed these permissions.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
    }

    @After
    public void stop() {
        // Tests that never start the servers leave the field null.
        if (servers != null) servers.stop();
    }

    /** Register (empty fields, a wrong captcha, then right), manual login (wrong password, then right), import offered, main. */
    @Test
    public void registerThenManualLogin() throws Exception {
        // Started before the first screen, so the captcha and account requests have a server to
        // reach.
        servers = StandInServers.start(StandInServers.DEFAULT_PORT);
        StartupActivity startup = startScreen();
        startup.findViewById(R.id.register_button).performClick();
        Intent createIntent = shadowOf(startup).getNextStartedActivity();
        CreateUserActivity create = Robolectric.buildActivity(CreateUserActivity.class, createIntent).setup().get();
        // The captcha is ready once the server holds an answer and the progress dialog has closed.
        await("captcha", () -> servers.accounts.captchaAnswer() != null && !dialogShowing());
        String firstCaptcha = servers.accounts.captchaAnswer();

        // With all fields still empty, there is one toast for each of the username, phone and
        // captcha checks, three in all.
        create.findViewById(R.id.register_button).performClick();
        idle();
        assertEquals(3, ShadowToast.shownToastCount());
        for (int id : new int[] {R.string.app_create_invalid_username, R.string.app_create_invalid_phone, R.string.app_create_invalid_captcha}) {
            assertTrue(ShadowToast.showedToast(app.getString(id)));
        }

        type(create, R.id.edit_username, "ana");
        type(create, R.id.edit_phonenumber, "+38640111222");
        type(create, R.id.edit_captcha, "wrong");
        // Kept so the test can show by identity that a refused captcha brings a new picture.
        Drawable firstPicture = ((ImageView) create.findViewById(R.id.captcha_image)).getDrawable();
        create.findViewById(R.id.register_button).performClick();
        // the main looper stays paused: the new captcha is fetched on the request's own thread
        for (int i = 0; i < 1000 && servers.accounts.captchaAnswer() == firstCaptcha; i++) Thread.sleep(10);
        assertNotSame("a new captcha, fetched off the main thread", firstCaptcha, servers.accounts.captchaAnswer());
        await("captcha refused", () -> app.getString(R.string.app_create_error_captcha).equals(ShadowToast.getTextOfLatestToast()));
        assertNotSame("the new picture shows", firstPicture, ((ImageView) create.findViewById(R.id.captcha_image)).getDrawable());
        // No password on the server means that the wrong captcha created no user.
        assertNull(servers.accounts.password("ana"));

        type(create, R.id.edit_captcha, servers.accounts.captchaAnswer());
        create.findViewById(R.id.register_button).performClick();
        await("user created", create::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        // The password the server made for the new user, used for the manual login below.
        String password = servers.accounts.password("ana");
        assertNotNull(password);

        // Hands the registration result to the start screen, which then starts the manual login.
        shadowOf(startup).receiveResult(createIntent, Activity.RESULT_OK, null);
        Intent loginIntent = shadowOf(startup).getNextStartedActivity();
        ManualLoginActivity login = Robolectric.buildActivity(ManualLoginActivity.class, loginIntent).setup().get();
        // After registering, the login screen shows its sms_hint view.
        assertEquals(View.VISIBLE, login.findViewById(R.id.sms_hint).getVisibility());

        type(login, R.id.edit_username, "ana");
        type(login, R.id.edit_password, "wrong");
        login.findViewById(R.id.use_button).performClick();
        // A wrong password ends in the credentials toast, with the dialog closed and the login
        // screen still open.
        await("login refused", () -> app.getString(R.string.app_login_error_wrong_credentials).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse("the progress dialog closes", dialogShowing());
        assertFalse(login.isFinishing());

        type(login, R.id.edit_password, password);
        login.findViewById(R.id.use_button).performClick();
        await("logged in", login::isFinishing);
        // Lets work posted to the main looper finish before the result and the dialogs are
        // checked.
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertFalse(dialogShowing());
        assertAccount("ana", IMEI);

        importThenMain(startup, loginIntent);
    }

    /** Login over the mobile route: the server makes the user, settings, device, local account; import offered, main. */
    @Test
    public void singleSignOnOverMobileRoute() throws Exception {
        servers = StandInServers.start(StandInServers.DEFAULT_PORT);
        // Wi-Fi is on, so the login asks for the cellular network
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // A completed supplicant state with Wi-Fi enabled makes the phone look connected over
        // Wi-Fi.
        shadowOf(wifi).setSupplicantState(SupplicantState.COMPLETED);
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(true);
        shadowOf(wifiManager).setConnectionInfo(wifi);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

        StartupActivity startup = startScreen();
        startup.findViewById(R.id.login_button).performClick();
        Intent ssoIntent = shadowOf(startup).getNextStartedActivity();
        SSOActivity sso = Robolectric.buildActivity(SSOActivity.class, ssoIntent).setup().get();
        // The login has registered a network callback once the set is no longer empty.
        await("cellular network requested", () -> !shadowOf(connectivity).getNetworkCallbacks().isEmpty());
        // the system brings the cellular network up and tells the request on its own thread
        Network cellular = ShadowNetwork.newInstance(7);
        shadowOf(connectivity).addNetwork(cellular, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        Thread system = new Thread(() -> shadowOf(connectivity).getNetworkCallbacks().iterator().next().onAvailable(cellular));
        system.start();
        await("logged in", sso::isFinishing);
        // A bounded wait, so a stuck callback thread cannot hang the test.
        system.join(10000);
        // After login, the process is unbound from the cellular network and its callback is
        // unregistered.
        assertNull("the route is released", connectivity.getBoundNetworkForProcess());
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
        assertEquals(Activity.RESULT_OK, shadowOf(sso).getResultCode());
        // The user name that the server generated for this device.
        assertAccount("auto1", IMEI);

        importThenMain(startup, ssoIntent);
    }

    /** No answer from the server: the login says so and the progress dialog closes. */
    @Test
    public void manualLoginWithoutConnection() throws Exception {
        // No servers start in this test, so the login request gets no answer.
        ManualLoginActivity login = Robolectric.buildActivity(ManualLoginActivity.class).setup().get();
        type(login, R.id.edit_username, "ana");
        type(login, R.id.edit_password, "secret");
        login.findViewById(R.id.use_button).performClick();
        // Waits for any toast, then checks that it is the no-connection message.
        await("login failed", () -> ShadowToast.shownToastCount() > 0);
        assertEquals(app.getString(R.string.app_login_error_no_connection), ShadowToast.getTextOfLatestToast());
        assertFalse(dialogShowing());
    }

    /** A plain-text refusal of one word, with no space after it, is read as its cause. */
    @Test
    public void oneWordRefusalIsTheCause() throws Exception {
        BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 400, "Bad Request");
        response.setHeader("Content-Type", "text/plain");
        // The body ends in a newline after the word, and the cause comes back without it.
        response.setEntity(new StringEntity("captcha\n"));
        assertEquals("captcha", new CreateUserResponse(response).getErrorCause());
    }

    /** The device sent without a software version (the manifest names none) is still a whole document. */
    @Test
    public void deviceWithoutSoftwareVersion() {
        // The software version is empty; the body must still hold an empty swv element and end
        // with the closing user-device tag.
        String body = XMLBuilder.generatePutDeviceBody("ana", IMEI, "", "", null, "15", "1", "Google", "Pixel", "Google", "ua");
        assertTrue(body, body.contains("<swv></swv>") && body.trim().endsWith("</user-device>"));
    }

    /** The start screen after the terms are accepted. */
    private StartupActivity startScreen() {
        // Builds the start screen, accepts the terms with the positive button of the dialog it
        // shows, and idles so the acceptance takes effect.
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return startup;
    }

    /** The local sync account with the token the server handed out for this device and the SyncML server's address. */
    private void assertAccount(String user, String imei) {
        // The sync account saved by the login; its password holds the token the server issued for
        // the user and device.
        SyncAccount account = AccountManager.getInstance(app).getDefaultSyncAccount();
        assertNotNull(account);
        assertEquals(user, account.getUsername());
        assertEquals(servers.accounts.token(user, "IMEI:" + imei), account.getPassword());
        // The account points at the SyncML server that the test servers run.
        assertEquals(servers.syncUrl(), account.getUrl());
    }

    /** After the first login the start screen offers the contact import, then opens main. */
    private void importThenMain(StartupActivity startup, Intent login) {
        // Delivering the login result makes the start screen start the contact import next.
        shadowOf(startup).receiveResult(login, Activity.RESULT_OK, null);
        Intent contactImport = shadowOf(startup).getNextStartedActivity();
        assertEquals(ContactImportActivity.class.getName(), contactImport.getComponent().getClassName());
        // Once the import returns OK, the start screen opens MainActivity and finishes.
        shadowOf(startup).receiveResult(contactImport, Activity.RESULT_OK, null);
        Intent main = shadowOf(startup).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(startup.isFinishing());
        // MainActivity stays open, so the newly stored account is enough for it.
        assertFalse(Robolectric.buildActivity(MainActivity.class, main).setup().get().isFinishing());
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static boolean dialogShowing() {
        // Returns true if any dialog shown so far is still on screen.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) return true;
        }
        return false;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (the app's workers run on their own threads). */
    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Runs up to 1000 rounds of idle plus a 10 ms sleep, about ten seconds plus the idle time,
        // before the test fails with the given description.
        for (int i = 0; i < 1000; i++) {
            idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("timed out waiting for: " + what);
    }
}
