package com.weather.pangea.dal;

import com.weather.pangea.internal.Preconditions;

import java.util.concurrent.atomic.AtomicLong;

import net.jcip.annotations.ThreadSafe;

/**
 * A queued download for a layer group. Jobs order by weight, the lowest first; jobs of equal
 * weight keep the order they were made in.
 */
@ThreadSafe
abstract class DownloadJob implements Comparable<DownloadJob> {
    private static final AtomicLong SEQUENCE = new AtomicLong();

    private final String layerGroup;
    private final int weight;
    /**
     * Drawn from one shared counter when the job is made, so it breaks ties between equal weights
     * in creation order. The atomic counter keeps it unique across threads.
     */
    private final long sequence = SEQUENCE.getAndIncrement();

    DownloadJob(String layerGroup, int weight) {
        this.layerGroup = Preconditions.checkNotNull(layerGroup, "layerGroup cannot be null");
        this.weight = weight;
    }

    boolean isForLayer(String group) {
        return layerGroup.equals(group);
    }

    /**
     * Carries out the download; called by a worker thread once the job is taken from the queue.
     */
    abstract void run();

    @Override
    public int compareTo(DownloadJob other) {
        if (weight != other.weight) {
            // Compares directly rather than subtracting the weights, since the difference of two
            // ints can overflow and flip the sign.
            return weight < other.weight ? -1 : 1;
        }
        return Long.compare(sequence, other.sequence);
    }
}
