/*
 * Maps a job id to a new AdJobRunner for that job. 1000 wraps a ConfigJob, 1001 comes from
 * LocationHelper, 2000 to 2008 come from ComponentRegistry with the same id, 4000 wraps an
 * AdLoadAdapter, and any other id gives null.
 */
package com.garrotor.advert;

import android.support.annotation.Nullable;

import com.garrotor.advert.location.LocationHelper;
import com.garrotor.advert.request.ConfigJob;
import com.garrotor.advert.sensor.ComponentRegistry;

final class JobRunnerFactory {
    /**
     * Each call builds a new runner. Callers must handle null for unlisted ids, such as the -1
     * that AdScheduler.parseJobId returns on failure.
     */
    @Nullable
    AdJobRunner<?, ?, ?, ?> create(int jobId) {
        switch (jobId) {
            case 1000:
                return new AdJobRunner<>(new ConfigJob());
            case 1001:
                return LocationHelper.createJobRunner();
            case 2000:
                return ComponentRegistry.createJobRunner(2000);
            case 2001:
                return ComponentRegistry.createJobRunner(2001);
            case 2002:
                return ComponentRegistry.createJobRunner(2002);
            case 2003:
                return ComponentRegistry.createJobRunner(2003);
            case 2004:
                return ComponentRegistry.createJobRunner(2004);
            case 2005:
                return ComponentRegistry.createJobRunner(2005);
            case 2006:
                return ComponentRegistry.createJobRunner(2006);
            case 2007:
                return ComponentRegistry.createJobRunner(2007);
            case 2008:
                return ComponentRegistry.createJobRunner(2008);
            // 4000 is not in AdScheduler.allJobIds, so cancelAllJobs and pickNextJob never cancel
            // or pick it.
            case 4000:
                return new AdJobRunner<>(new AdLoadAdapter());
            default:
                return null;
        }
    }
}
