// Stand-in for com.firebase.jobdispatcher.GooglePlayDriver (Firebase JobDispatcher, served by no
// registry here): schedules on Android's JobScheduler instead of Google Play services.
package com.firebase.jobdispatcher;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;

/**
 * Turns a {@link Job} into a JobInfo. The job id is the tag's hash, so a job with the same tag
 * replaces the scheduled one (the app asks for that with setReplaceCurrent(true)); the tag travels
 * in the extras for {@link JobParameters#getTag()}.
 */
public class GooglePlayDriver {

    static final String EXTRA_TAG = "com.firebase.jobdispatcher.tag";

    private final Context mContext;

    public GooglePlayDriver(Context context) {
        mContext = context;
    }

    boolean schedule(Job job) {
        JobScheduler scheduler = (JobScheduler) mContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        int id = job.tag.hashCode();
        PersistableBundle extras = new PersistableBundle();
        extras.putString(EXTRA_TAG, job.tag);
        JobInfo.Builder builder = new JobInfo.Builder(id, new ComponentName(mContext, job.service))
                .setExtras(extras)
                .setPersisted(job.lifetime == Lifetime.FOREVER);
        job.trigger.applyTo(builder);
        return scheduler.schedule(builder.build()) == JobScheduler.RESULT_SUCCESS;
    }
}
