// Stand-in for com.firebase.jobdispatcher.FirebaseJobDispatcher (Firebase JobDispatcher, served by
// no registry here): only the members the app calls, scheduling on Android's JobScheduler.
package com.firebase.jobdispatcher;

/**
 * Builds jobs and hands them to its driver.
 */
public class FirebaseJobDispatcher {

    private final GooglePlayDriver mDriver;

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
        mDriver = driver;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    /**
     * @throws ScheduleFailedException when the scheduler refuses the job
     */
    public void mustSchedule(Job job) {
        if (!mDriver.schedule(job)) {
            throw new ScheduleFailedException("Failed to schedule job " + job.tag);
        }
    }

    public static final class ScheduleFailedException extends RuntimeException {
        ScheduleFailedException(String message) {
            super(message);
        }
    }
}
