// Stand-in for com.firebase.jobdispatcher.Lifetime (Firebase JobDispatcher, served by no registry
// here).
package com.firebase.jobdispatcher;

/**
 * How long a job stays scheduled; any other value than FOREVER ends it at the next boot.
 */
public final class Lifetime {

    /** Across reboots: the JobInfo is persisted. */
    public static final int FOREVER = 2;
}
