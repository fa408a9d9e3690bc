package com.weather.pangea.animation;

import net.jcip.annotations.ThreadSafe;

/**
 * The clock: one place to read "now", so that tests can hand in another.
 */
@ThreadSafe
public class TimeProvider {

    /**
     * Not final, so a test can subclass it and return a fixed time.
     */
    public long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }
}
