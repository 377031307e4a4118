/*
 * Stand-in for the birbit android-priority-jobqueue library (not served by any registry), written
 * from the app's calls (application/MyJob): a Job's answer to a failed run.
 */
package com.birbit.android.jobqueue;

public class RetryConstraint {
    private final boolean retry;
    private final long newDelayInMs;

    private RetryConstraint(boolean retry, long newDelayInMs) {
        this.retry = retry;
        this.newDelayInMs = newDelayInMs;
    }

    public boolean shouldRetry() {
        return retry;
    }

    public long getNewDelayInMs() {
        return newDelayInMs;
    }

    /**
     * A retry whose delay doubles with every run: initialBackOffInMs * 2^(runCount - 1).
     */
    public static RetryConstraint createExponentialBackoff(int runCount, long initialBackOffInMs) {
        return new RetryConstraint(true, initialBackOffInMs * (long) Math.pow(2, Math.max(0, runCount - 1)));
    }
}
