package com.weather.pangea.util;

import android.support.annotation.RestrictTo;

import java.util.Iterator;
import java.util.NavigableSet;

import net.jcip.annotations.ThreadSafe;

/**
 * Walks a sorted set of times away from a start value, the start value included when present.
 */
@ThreadSafe
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class NavigableSetIterator {

    private NavigableSetIterator() {
    }

    /**
     * @return the values less than or equal to {@code start}, greatest first
     */
    public static Iterator<Long> forLowerValues(NavigableSet<Long> set, long start) {
        // With {10, 20, 30} and start 20, this gives 20 then 10. The view reads the set itself,
        // not a copy.
        return set.headSet(start, true).descendingIterator();
    }

    /**
     * @return the values greater than or equal to {@code start}, least first
     */
    public static Iterator<Long> forHigherValues(NavigableSet<Long> set, long start) {
        // With {10, 20, 30} and start 15, this gives 20 then 30.
        return set.tailSet(start, true).iterator();
    }
}
