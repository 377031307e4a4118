/*
 * Stand-in for the birbit android-priority-jobqueue library (not served by any registry), written
 * from the app's calls (application/MyJob): a unit of background work run by JobManager.
 */
package com.birbit.android.jobqueue;

import android.content.Context;

public abstract class Job {
    final Params params;
    private Context applicationContext;

    protected Job(Params params) {
        this.params = params;
    }

    /** Called on the JobManager's thread once the job is queued, before its first run. */
    public abstract void onAdded();

    /** Does the work; a throw is handed to shouldReRunOnThrowable. */
    public abstract void onRun() throws Throwable;

    /** Decides whether a failed run is retried, and after which delay. */
    protected abstract RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount);

    /** Called when the job is given up for good. */
    protected abstract void onCancel(int cancelReason, Throwable throwable);

    /** The application context of the JobManager that runs this job. */
    public final Context getApplicationContext() {
        return applicationContext;
    }

    final void setApplicationContext(Context context) {
        applicationContext = context;
    }
}
