/*
 * Stand-in for the birbit android-priority-jobqueue library (not served by any registry), written
 * from the app's calls (application/MyJob): the parameters a Job is built with.
 */
package com.birbit.android.jobqueue;

public class Params {
    final int priority;
    boolean persistent;

    public Params(int priority) {
        this.priority = priority;
    }

    /**
     * Marks the job as persistent. This stand-in keeps jobs in memory only, so the flag is just
     * recorded.
     */
    public Params persist() {
        persistent = true;
        return this;
    }
}
