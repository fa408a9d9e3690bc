package com.garrotor.advert;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.garrotor.advert.internal.AppUtils;

/**
 * Runs the job the {@link AdScheduler} scheduled with the system's JobScheduler (the job id is the SDK's job id).
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class VerveSupportJobService extends JobService {

    @Override
    public boolean onStartJob(final JobParameters params) {
        AppUtils.init(this);
        new JobRunner(getApplicationContext(), new VerveJob.CompletionListener() {
            @Override
            public void onFinished(boolean result) {
                // false asks the system not to reschedule the job, whatever the result was.
                jobFinished(params, false);
            }
        }).start(params.getJobId());
        // Returning true keeps the job open until jobFinished is called from the runner's
        // completion.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
