package stubs.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;
import org.xmlpull.v1.XmlPullParser;

/**
 * Stands in for Android's account manager service in addAccount, which Robolectric answers by
 * itself without asking any authenticator. Once a test calls {@link #useAuthenticators(boolean)},
 * addAccount does what the system does: on the main thread it binds the service that the manifest
 * declares as the authenticator of the account type, calls its addAccount (as the system, which
 * holds ACCOUNT_MANAGER), unbinds it, and hands the result to the callback on the caller's
 * handler. Everything else is Robolectric's. Named in src/test/resources/robolectric.properties.
 */
@Implements(AccountManager.class)
public class AccountManagerServiceShadow extends ShadowAccountManager {

    private static volatile boolean sAuthenticators;

    /** Whether addAccount asks the app's authenticator; a test that turns it on turns it off in its end. */
    public static void useAuthenticators(boolean use) {
        sAuthenticators = use;
    }

    /**
     * With authenticators on, the activity argument is never used, and an intent the authenticator
     * returns stays in the result bundle. Android's AccountManager, when given an activity, starts
     * that intent itself and waits for the final result.
     */
    @Implementation
    @Override
    protected AccountManagerFuture<Bundle> addAccount(final String accountType, final String authTokenType,
            final String[] requiredFeatures, final Bundle options, Activity activity,
            final AccountManagerCallback<Bundle> callback, Handler handler) {
        if (!sAuthenticators) {
            return super.addAccount(accountType, authTokenType, requiredFeatures, options, activity, callback, handler);
        }
        final FutureTask<Bundle> task = new FutureTask<Bundle>(() -> authenticate(accountType, authTokenType,
                requiredFeatures, options));
        final Future future = new Future(task);
        final Handler reply = handler != null ? handler : new Handler(Looper.getMainLooper());
        new Handler(Looper.getMainLooper()).post(() -> {
            task.run();
            if (callback != null) {
                reply.post(() -> callback.run(future));
            }
        });
        return future;
    }

    private static Bundle authenticate(String accountType, String authTokenType, String[] requiredFeatures,
            Bundle options) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        Intent query = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(app.getPackageName());
        for (ResolveInfo info : pm.queryIntentServices(query, PackageManager.GET_META_DATA)) {
            if (!accountType.equals(declaredType(info, pm))) {
                continue;
            }
            Intent bind = new Intent(query).setClassName(info.serviceInfo.packageName, info.serviceInfo.name);
            ServiceController<? extends Service> service = Robolectric.buildService(
                    Class.forName(info.serviceInfo.name).asSubclass(Service.class), bind).create();
            final Bundle[] result = new Bundle[1];
            final String[] error = new String[1];
            shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
            try {
                IAccountAuthenticator.Stub.asInterface(service.get().onBind(bind)).addAccount(
                        new IAccountAuthenticatorResponse.Stub() {
                            @Override
                            public void onResult(Bundle value) {
                                result[0] = value;
                            }

                            @Override
                            public void onRequestContinued() {
                            }

                            @Override
                            public void onError(int code, String message) {
                                error[0] = code + " " + message;
                            }
                        }, accountType, authTokenType, requiredFeatures, options);
            } finally {
                shadowOf(app).denyPermissions(Manifest.permission.ACCOUNT_MANAGER);
                service.destroy();
            }
            // Only a result given before the authenticator's addAccount returns counts here, and
            // the service is already destroyed afterwards. Android's account manager also waits
            // for an onResult sent later, after onRequestContinued.
            if (result[0] == null) {
                throw new AuthenticatorException(String.valueOf(error[0]));
            }
            return result[0];
        }
        throw new AuthenticatorException("No authenticator for " + accountType);
    }

    /** The accountType of the service's account-authenticator meta-data. */
    private static String declaredType(ResolveInfo info, PackageManager pm) throws Exception {
        XmlResourceParser xml = info.serviceInfo.loadXmlMetaData(pm, AccountManager.AUTHENTICATOR_META_DATA_NAME);
        if (xml == null) {
            return null;
        }
        try {
            while (xml.next() != XmlPullParser.START_TAG) {
            }
            return xml.getAttributeValue("http://schemas.android.com/apk/res/android", "accountType");
        } finally {
            xml.close();
        }
    }

    private static final class Future implements AccountManagerFuture<Bundle> {
        private final FutureTask<Bundle> mTask;

        Future(FutureTask<Bundle> task) {
            mTask = task;
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return mTask.cancel(mayInterruptIfRunning);
        }

        @Override
        public boolean isCancelled() {
            return mTask.isCancelled();
        }

        @Override
        public boolean isDone() {
            return mTask.isDone();
        }

        @Override
        public Bundle getResult() throws AuthenticatorException {
            return getResult(0, null);
        }

        @Override
        public Bundle getResult(long timeout, TimeUnit unit) throws AuthenticatorException {
            try {
                return unit == null ? mTask.get() : mTask.get(timeout, unit);
            } catch (ExecutionException e) {
                throw new AuthenticatorException(e.getCause());
            } catch (Exception e) {
                throw new AuthenticatorException(e);
            }
        }
    }
}
