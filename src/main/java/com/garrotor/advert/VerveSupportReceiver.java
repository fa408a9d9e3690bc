/*
 * Turns an alarm broadcast into a job run: an intent failing either check is ignored, and the
 * broadcast stays pending until the job runner reports that it finished.
 */
package com.garrotor.advert;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garrotor.advert.internal.AppUtils;

/**
 * Runs the job of an alarm the {@link AdScheduler} set (action {@code verve_job_<id>}, signed by the scheduler).
 */
public class VerveSupportReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!AdScheduler.class.getCanonicalName().equals(intent.getStringExtra("sign"))) {
            return;
        }
        int jobId = AdScheduler.parseJobId(intent.getAction());
        // A job id of -1 ends the handling without running anything.
        if (jobId == -1) {
            return;
        }
        AppUtils.init(context);
        // goAsync keeps the broadcast open after onReceive returns; result.finish() in the
        // completion listener closes it.
        final PendingResult result = goAsync();
        new JobRunner(context.getApplicationContext(), new VerveJob.CompletionListener() {
            @Override
            public void onFinished(boolean success) {
                result.finish();
            }
        }).start(jobId);
    }
}
