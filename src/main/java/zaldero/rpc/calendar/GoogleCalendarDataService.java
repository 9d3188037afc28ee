/*
 * Selects the calendar to sync using the device's signed-in Google account name. onCreate gets the
 * name from a login helper, loaded by reflection, on a separate thread and waits at most five
 * seconds. hasCalendar also requires that name. getCalendar then tries the account name, the sync
 * account's owner name, and finally the calendar with the highest access level.
 */
package zaldero.rpc.calendar;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.lang.reflect.Constructor;

import sync.service.log.Log;

public class GoogleCalendarDataService extends CalendarDataService {

    private static final String sGoogleLoginService = "com.google.android.googlelogin.GoogleLoginServiceBlockingHelper";
    private static final String sGetAccount = "getAccount";
    private static final String sGetAuthToken = "getAuthToken";
    private static final String sClose = "close";
    private static final String sCl = "cl";

    /**
     * Written by the login thread and read on the service thread, hence volatile.
     */
    protected volatile String mName;

    @Override
    public void onCreate() {
        super.onCreate();
        // The name is fetched only once per instance.
        if (mName == null) {
            setGoogleAccountName();
        }
    }

    @Override
    protected long getCalendar(Uri accountUri) {
        long id = -1;
        if (!TextUtils.isEmpty(mName)) {
            id = getCalendarId(CALENDARS_SELECTION, new String[] { mName }, null);
            if (id == -1) {
                String ownerName = getAccountName(accountUri);
                if (!TextUtils.isEmpty(ownerName)) {
                    id = getCalendarId(CALENDARS_SELECTION, new String[] { ownerName }, null);
                    if (id == -1) {
                        id = getCalendarId(null, null, "access_level DESC");
                    }
                }
            }
        }
        return id;
    }

    @Override
    protected boolean hasCalendar() {
        return super.hasCalendar() && isSignedInToGoogle();
    }

    /** Returns true if the user is signed in to Google. */
    private boolean isSignedInToGoogle() {
        return !TextUtils.isEmpty(mName);
    }

    /** Sets the Google account name, waiting at most five seconds for the login helper. */
    private void setGoogleAccountName() {
        Thread t = new Thread(new AskGoogleLogin());
        t.start();
        try {
            // If the helper takes longer, onCreate continues with mName still null; the thread may
            // set it later.
            t.join(5000);
        } catch (InterruptedException e) {
            Log.warn(TAG, "Login attempt interrupted", e);
        }
    }

    class AskGoogleLogin implements Runnable {
        public void run() {
            try {
                // The login helper is only reachable through reflection
                Class<?> googleAccountHelper = Class.forName(sGoogleLoginService);
                Constructor<?> googleAccountHelperConstructor =
                        googleAccountHelper.getConstructor(Context.class);
                Object helper =
                        googleAccountHelperConstructor.newInstance(
                                GoogleCalendarDataService.this.getApplicationContext());
                try {
                    // Retrieve account name and auth token
                    String accountTemp =
                            (String) googleAccountHelper.getMethod(sGetAccount, boolean.class)
                                    .invoke(helper, true);
                    Object token =
                            googleAccountHelper.getMethod(sGetAuthToken, String.class, String.class)
                                    .invoke(helper, accountTemp, sCl);
                    // The name is kept only when both the account and an auth token came back.
                    if (accountTemp != null && token != null) {
                        Log.info(TAG, "Signed in to Google, name=" + accountTemp);
                        mName = accountTemp;
                    }
                } finally {
                    // The helper is closed even when a lookup fails.
                    googleAccountHelper.getMethod(sClose).invoke(helper);
                }
            } catch (Exception e) {
                Log.error(TAG, "Unable to connect to the Google log-in service, are you using an emulator?");
                Log.warn(TAG, "Exception caught:", e);
            }
        }
    }

}
