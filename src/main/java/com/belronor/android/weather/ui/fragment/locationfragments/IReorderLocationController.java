package com.belronor.android.weather.ui.fragment.locationfragments;

/**
 * Reorders a location list while a row is dragged: {@link #onLocationMove} for each step,
 * {@link #onLocationMoved} with the final position once the row is dropped.
 */
public interface IReorderLocationController {

    /**
     * Called for each step of a drag, so it can come several times before a single drop.
     */
    void onLocationMove(int fromPosition, int toPosition);

    /**
     * Called once per drop, only when the row ended somewhere other than where it started.
     */
    void onLocationMoved(int toPosition);
}
