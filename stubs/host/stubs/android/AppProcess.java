package stubs.android;

import java.lang.reflect.Field;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Stands in for the start of a new app process. Android starts every app in a fresh process,
 * while Robolectric runs all tests in one JVM and keeps static fields from test to test; the app's
 * process-wide singletons would then keep the Application, the databases and the service context
 * of an earlier test. Before each test sets up its Application, this clears them, as a new process
 * would have them. Registered in src/test/resources/META-INF/services.
 */
public class AppProcess implements TestEnvironmentLifecyclePlugin {

    /** Class and static field of each singleton the app creates on first use. */
    private static final String[][] SINGLETONS = {
        { "sync.service.SyncApplication", "sSyncResources" },
        { "sync.service.AbstractSharedSyncService", "sManagerFactoryInstance" },
        { "sync.service.provider.AccountDatabaseHelper", "sInstance" },
        { "sync.manual.ManualSyncManager", "sManager" },
        { "core.account.AccountManager", "sInstance" },
        { "core.service.contactsimport.ImportSettings", "sInstance" },
    };

    @Override
    public void onSetupApplicationState() {
        for (String[] singleton : SINGLETONS) {
            try {
                Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
                field.setAccessible(true);
                field.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot reset " + singleton[0] + "." + singleton[1], e);
            }
        }
        ContentServiceShadow.forgetListeners();
    }
}
