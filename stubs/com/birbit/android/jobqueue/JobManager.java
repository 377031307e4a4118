/*
 * Stand-in for the birbit android-priority-jobqueue library (not served by any registry), written
 * from the app's calls (application/MyApplication, activity/UploadPictrueActivity): runs the added
 * jobs one after another on a single background thread, in the order they were added; jobs live in
 * memory only.
 */
package com.birbit.android.jobqueue;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class JobManager {
    /** Runs after which a still failing job is given up. */
    static final int MAX_RUN_COUNT = 20;
    /** Cancel reasons passed to Job.onCancel. */
    static final int REACHED_RETRY_LIMIT = 1;
    static final int CANCELLED_VIA_SHOULD_RE_RUN = 2;

    private final Context context;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public JobManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Queues the job and returns at once. On the manager's thread the job gets onAdded, then onRun;
     * a run that throws is retried as shouldReRunOnThrowable answers (after its delay), up to
     * MAX_RUN_COUNT runs, or ends in onCancel.
     */
    public void addJobInBackground(final Job job) {
        job.setApplicationContext(context);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                job.onAdded();
                int runCount = 0;
                while (true) {
                    runCount++;
                    try {
                        job.onRun();
                        return;
                    } catch (Throwable t) {
                        Log.e("JobManager", "job run " + runCount + " failed", t);
                        if (runCount >= MAX_RUN_COUNT) {
                            job.onCancel(REACHED_RETRY_LIMIT, t);
                            return;
                        }
                        RetryConstraint constraint = job.shouldReRunOnThrowable(t, runCount, MAX_RUN_COUNT);
                        if (constraint == null || !constraint.shouldRetry()) {
                            job.onCancel(CANCELLED_VIA_SHOULD_RE_RUN, t);
                            return;
                        }
                        if (constraint.getNewDelayInMs() > 0) {
                            try {
                                Thread.sleep(constraint.getNewDelayInMs());
                            } catch (InterruptedException e) {
                                job.onCancel(CANCELLED_VIA_SHOULD_RE_RUN, e);
                                return;
                            }
                        }
                    }
                }
            }
        });
    }
}
