// Stand-in for com.firebase.jobdispatcher.Trigger (Firebase JobDispatcher, served by no registry
// here): only the immediate trigger the app uses.
package com.firebase.jobdispatcher;

import android.app.job.JobInfo;

/**
 * When a job runs.
 */
public final class Trigger {

    /** As soon as possible: a deadline of zero. */
    public static final Trigger NOW = new Trigger(0);

    private final long mOverrideDeadlineMillis;

    private Trigger(long overrideDeadlineMillis) {
        mOverrideDeadlineMillis = overrideDeadlineMillis;
    }

    void applyTo(JobInfo.Builder builder) {
        builder.setOverrideDeadline(mOverrideDeadlineMillis);
    }
}
