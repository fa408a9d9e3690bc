package com.weather.pangea.util;

import android.support.annotation.RestrictTo;

import java.util.Iterator;

import net.jcip.annotations.NotThreadSafe;

/**
 * Lets an iterator be walked by a for-each loop, once.
 */
@NotThreadSafe
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class IteratorIterable<T> implements Iterable<T> {
    private final Iterator<T> iterator;

    public IteratorIterable(Iterator<T> iterator) {
        this.iterator = iterator;
    }

    @Override
    public Iterator<T> iterator() {
        // Always the same iterator, so a second for-each starts where the first one stopped.
        return iterator;
    }
}
