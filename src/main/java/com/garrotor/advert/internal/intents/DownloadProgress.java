package com.garrotor.advert.internal.intents;

/**
 * How far a download is: bytes expected (-1 unknown) and read so far (-1 before a download of unknown size starts),
 * the host it comes from and the file it goes to.
 */
public final class DownloadProgress {
    /**
     * A fraction is meaningful only when total > 0. For example, 512 of 2048 bytes gives 0.25.
     */
    public final double total;
    public final double progress;
    public final String host;
    public final String file;

    public DownloadProgress(double total, double progress, String host, String file) {
        this.total = total;
        this.progress = progress;
        this.host = host;
        this.file = file;
    }
}
