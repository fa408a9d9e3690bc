/*
 * Renderer contract for timed rendering: read current and display times, remove a time, set times.
 */
package com.weather.pangea.render;

import net.jcip.annotations.NotThreadSafe;

@NotThreadSafe
public interface AnimatingRenderer extends Renderer {

    long getCurrentTime();

    long getDisplayTime();

    void removeTime(long time);
    
    void setCurrentTime(long displayTime, long renderTime);

}
