package com.weather.pangea.layer;

import java.util.List;

import net.jcip.annotations.ThreadSafe;

/**
 * Allows interception and filtering of product times. This can be useful in situations where a
 * layer may wish to filter out certain times which shouldn't be displayed to a user in a given
 * context.
 */
@ThreadSafe
public interface ValidTimesFilterer {

    /**
     * Intercepts a list of times and returns a list of times to use for displaying the layer.
     * @param validTimes the sorted list of valid times to possibly filter
     * @param currentTime the current time the times are filtered against
     * @return the possibly filtered list
     */
    List<Long> filterValidTimes(List<Long> validTimes, long currentTime);
}
