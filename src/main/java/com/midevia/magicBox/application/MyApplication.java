package com.midevia.magicBox.application;

import android.app.Application;

import com.birbit.android.jobqueue.JobManager;

/**
 * The app's Application: reachable from anywhere through getInstance(), and the owner of the
 * JobManager that runs the background photo uploads (MyJob).
 */
public class MyApplication extends Application {

    private static MyApplication instance;
    private JobManager jobManager;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        jobManager = new JobManager(this);
    }

    public static MyApplication getInstance() {
        return instance;
    }

    public JobManager getJobManager() {
        return jobManager;
    }
}
