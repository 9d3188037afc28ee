package sync.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.Trigger;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A maintenance job scheduled the way EverdroidMaintenanceReceiver schedules it reaches Android's
 * JobScheduler.
 */
@RunWith(RobolectricTestRunner.class)
public class MaintenanceJobTest {

    public static class MaintenanceService extends JobService {
        @Override
        public boolean onStartJob(JobParameters job) {
            return false;
        }

        @Override
        public boolean onStopJob(JobParameters job) {
            return false;
        }
    }

    private static void schedule(Application context, String tag) {
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
        Job job = dispatcher
                .newJobBuilder()
                .setService(MaintenanceService.class)
                .setTag(tag)
                .setRecurring(false)
                .setReplaceCurrent(true)
                .setLifetime(Lifetime.FOREVER)
                .setTrigger(Trigger.NOW)
                .build();
        dispatcher.mustSchedule(job);
    }

    @Test
    public void scheduledJobReachesJobScheduler() {
        Application context = RuntimeEnvironment.getApplication();
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);

        schedule(context, "maintenance-boot-completed");
        schedule(context, "maintenance-application-created");
        // The same tag again replaces the scheduled job.
        schedule(context, "maintenance-boot-completed");

        List<JobInfo> jobs = scheduler.getAllPendingJobs();
        assertEquals(2, jobs.size());
        JobInfo job = scheduler.getPendingJob("maintenance-boot-completed".hashCode());
        assertEquals("maintenance-boot-completed", job.getExtras().getString("com.firebase.jobdispatcher.tag"));
        assertEquals(MaintenanceService.class.getName(), job.getService().getClassName());
        assertEquals(context.getPackageName(), job.getService().getPackageName());
        // Trigger.NOW: due at once; Lifetime.FOREVER: kept across reboots.
        assertEquals(0, job.getMaxExecutionDelayMillis());
        assertTrue(job.isPersisted());

        // A refused job raises the unchecked exception the receiver catches.
        shadowOf(scheduler).failOnJob("maintenance-package-replaced".hashCode());
        try {
            schedule(context, "maintenance-package-replaced");
            fail();
        } catch (FirebaseJobDispatcher.ScheduleFailedException expected) {
        }
    }
}
