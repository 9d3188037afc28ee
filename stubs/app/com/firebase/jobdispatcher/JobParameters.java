// Stand-in for com.firebase.jobdispatcher.JobParameters (Firebase JobDispatcher, served by no
// registry here): wraps Android's JobParameters.
package com.firebase.jobdispatcher;

/**
 * The parameters of a started job.
 */
public final class JobParameters {

    final android.app.job.JobParameters params;

    JobParameters(android.app.job.JobParameters params) {
        this.params = params;
    }

    /** The tag the job was built with. */
    public String getTag() {
        return params.getExtras().getString(GooglePlayDriver.EXTRA_TAG);
    }
}
