/*
 * Runs an update fetch and record in the background every 12 hours once schedule() is called. The
 * job needs some network connection and persists across reboots. The system asks to retry the job
 * whenever the work throws.
 */
package com.quavarix.mikong;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

/** Periodically fetches update information and records it; reschedules on failure. */
public final class UpdateJob extends JobService {
    private Thread requestThread;

    @Override public boolean onStartJob(JobParameters params) {
        requestThread = new Thread(() -> {
            boolean retry = false;
            // Any exception from fetching or recording marks the run for retry instead of failing
            // silently as done.
            try { Updates.record(this, Updates.fetch()); }
            catch (Exception ignored) { retry = true; }
            jobFinished(params, retry);
        });
        requestThread.start();
        // Returning true tells the system the work continues on the thread until jobFinished is
        // called.
        return true;
    }

    @Override public boolean onStopJob(JobParameters params) {
        if (requestThread != null) requestThread.interrupt();
        // Interrupts the worker and asks for the job to be rescheduled.
        return true;
    }

    static void schedule(Context context) {
        // Scheduling with the same job id 71 replaces any existing job. The period is 12 × 60 × 60
        // × 1000 = 43,200,000 ms.
        JobInfo job = new JobInfo.Builder(71, new ComponentName(context, UpdateJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(12 * 60 * 60 * 1000L).setPersisted(true).build();
        context.getSystemService(JobScheduler.class).schedule(job);
    }
}
