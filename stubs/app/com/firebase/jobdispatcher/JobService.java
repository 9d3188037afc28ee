// Stand-in for com.firebase.jobdispatcher.JobService (Firebase JobDispatcher, served by no
// registry here): an Android JobService that hands its calls on with the wrapped parameters.
package com.firebase.jobdispatcher;

/**
 * Base of the services that run jobs. The manifest declares a subclass with the
 * android.permission.BIND_JOB_SERVICE permission.
 */
public abstract class JobService extends android.app.job.JobService {

    /**
     * @return whether work goes on in the background; it then ends with
     *         {@link #jobFinished(JobParameters, boolean)}
     */
    public abstract boolean onStartJob(JobParameters job);

    /**
     * @return whether the job is to run again
     */
    public abstract boolean onStopJob(JobParameters job);

    @Override
    public final boolean onStartJob(android.app.job.JobParameters params) {
        return onStartJob(new JobParameters(params));
    }

    @Override
    public final boolean onStopJob(android.app.job.JobParameters params) {
        return onStopJob(new JobParameters(params));
    }

    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        jobFinished(job.params, needsReschedule);
    }
}
