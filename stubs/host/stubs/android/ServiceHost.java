package stubs.android;

import android.app.Application;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stands in for the system's part in binding the app's services and running its scheduled jobs,
 * which Robolectric leaves to the test: bindService reaches no service by itself, and JobScheduler
 * only keeps the jobs. {@link #bind} creates each service that the manifest declares for an action
 * and hands its onBind binder to bindService for the intent the app binds it with (the action and
 * the component); {@link #runJobs} starts the pending jobs' services with their extras. Everything
 * else is the app's own code. A service created here lives until {@link #stop}: unbinding does not
 * end it, as Robolectric calls no onUnbind.
 */
public final class ServiceHost {

    private final List<ServiceController<? extends Service>> mServices = new ArrayList<ServiceController<? extends Service>>();
    private final List<JobService> mJobs = new ArrayList<JobService>();

    /**
     * Creates the services of the manifest that handle one of the actions, as the system does on
     * the first bind, and makes bindService connect to them (on the main looper).
     */
    public ServiceHost bind(String... actions) throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadow = shadowOf(app);
        for (String action : actions) {
            Intent query = new Intent(action).setPackage(app.getPackageName());
            for (ResolveInfo info : app.getPackageManager().queryIntentServices(query, 0)) {
                ComponentName component = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
                // The app binds with the action and the component (bindService matches the intent as a whole).
                Intent bind = new Intent(action).setComponent(component);
                ServiceController<? extends Service> controller = create(info.serviceInfo.name, bind);
                shadow.setComponentNameAndServiceForBindServiceForIntent(bind, component, controller.get().onBind(bind));
            }
        }
        return this;
    }

    /** Starts each pending job's service with the job's extras and drops the job, as JobScheduler does when it is due. */
    public ServiceHost runJobs() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            scheduler.cancel(job.getId());
            ServiceController<? extends Service> controller = create(job.getService().getClassName(), null);
            JobService service = (JobService) controller.get();
            mJobs.add(service);
            service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null,
                    null, 0, false, false, false, null, null, null));
        }
        return this;
    }

    /** True once every job started by {@link #runJobs} has called jobFinished. */
    public boolean jobsFinished() {
        for (JobService service : mJobs) {
            if (!shadowOf(service).getIsJobFinished()) {
                return false;
            }
        }
        return true;
    }

    /** Destroys the services created here. */
    public void stop() {
        for (ServiceController<? extends Service> controller : mServices) {
            controller.destroy();
        }
        mServices.clear();
    }

    private ServiceController<? extends Service> create(String className, Intent intent) throws ClassNotFoundException {
        Class<? extends Service> type = Class.forName(className).asSubclass(Service.class);
        ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
        mServices.add(controller);
        return controller;
    }
}
