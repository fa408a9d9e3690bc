package com.weather.pangea.dal;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;

import javax.annotation.Nullable;

import net.jcip.annotations.ThreadSafe;

/**
 * Used to queue up and prioritize downloads.
 *
 */
@ThreadSafe
class BlockingDownloadQueue {

    /**
     * Ordering comes from DownloadJob's natural ordering, so take always returns the
     * highest-priority queued job.
     */
    private final BlockingQueue<DownloadJob> jobs = new PriorityBlockingQueue<>();

    /**
     * Adds all jobs to the queue.
     * @param layerGroup means jobs for only this layer group should be discarded and replaced
     * @param downloadJobs the jobs to add
     */
    void addAll(@Nullable String layerGroup, Collection<? extends DownloadJob> downloadJobs) {
        // Removal comes before adding, so the new jobs for the group replace the queued ones
        // rather than being removed with them. A null group keeps every existing job.
        if (layerGroup != null) {
            removeJobsFor(layerGroup);
        }
        jobs.addAll(downloadJobs);
    }

    /**
     * Retrieves a job. May block if none are available.
     * @return the next job
     * @throws InterruptedException if this call is interrupted
     */
    DownloadJob take() throws InterruptedException {
        return jobs.take();
    }

    /**
     * Removes through the iterator, which the concurrent queue supports while other threads keep
     * adding or taking; jobs added meanwhile may or may not be seen.
     */
    private void removeJobsFor(String layerGroup) {
        Iterator<DownloadJob> iterator = jobs.iterator();
        while (iterator.hasNext()) {
            DownloadJob job = iterator.next();
            if (job.isForLayer(layerGroup)) {
                iterator.remove();
            }
        }
    }
}
