package com.weather.pangea.render.tile.radar;

import com.weather.pangea.render.tile.TileRenderer;

/**
 * Draws radar between its frames by advecting it along motion fields: radar tiles (data types 1
 * and 2) come through {@link #getRadarRenderer()}, motion tiles (types 3 and 4) through
 * {@link #getRadarMotionRenderer()}, and {@link #setAdvectionTime(long, long, long)} says which
 * frames to advect between.
 */
public interface RadarAdvectionRenderer extends TileRenderer {

    /**
     * @return the renderer that takes the radar tiles
     */
    TileRenderer getRadarRenderer();

    /**
     * @return the renderer that takes the motion tiles
     */
    TileRenderer getRadarMotionRenderer();

    /**
     * Sets the time to show and the frames it lies between; all -1 when there is nothing to show.
     *
     * @param beforeTime the frame at or before the time shown
     * @param exactTime the time shown
     * @param nextTime the frame after the time shown
     */
    void setAdvectionTime(long beforeTime, long exactTime, long nextTime);
}
