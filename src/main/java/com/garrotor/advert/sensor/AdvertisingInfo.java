package com.garrotor.advert.sensor;

/**
 * The advertising identity a job cycle runs with: the advertising id, whether the user limits ad tracking, and
 * whether the id was read from the SDK's cache rather than newly made.
 */
public final class AdvertisingInfo {
    public String advertisingId;
    public boolean limitAdTracking;
    public boolean cached;

    /**
     * The copy shares nothing mutable: the id is a String and the rest are primitives, so changing
     * either object leaves the other alone.
     */
    public AdvertisingInfo copy() {
        AdvertisingInfo copy = new AdvertisingInfo();
        copy.advertisingId = advertisingId;
        copy.limitAdTracking = limitAdTracking;
        copy.cached = cached;
        return copy;
    }
}
