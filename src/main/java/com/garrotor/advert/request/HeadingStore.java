package com.garrotor.advert.request;

/**
 * Names the store of the heading task's records (job 2003): the records themselves are lines in the task's file.
 */
public final class HeadingStore {
    /**
     * The class is not instantiable; the private constructor is its only one.
     */
    private HeadingStore() {
    }
}
