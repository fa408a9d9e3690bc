package com.weather.pangea.lifecycle;

/**
 * Something of a map that follows the lifecycle of the screen showing it (see
 * {@link PangeaLifecycleCompositeObserver} for the events each call comes from).
 */
public interface PangeaLifecycleObserver {

    void start();

    void resume();

    void pause();

    void destroy();
}
