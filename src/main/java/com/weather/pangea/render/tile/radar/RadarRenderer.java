package com.weather.pangea.render.tile.radar;

import android.graphics.Bitmap;

import com.weather.pangea.render.ShaderSource;
import com.weather.pangea.render.tile.TileRenderer;

/**
 * A {@link TileRenderer} for radar tiles, colored by looking the radar values up in a palette.
 */
public interface RadarRenderer extends TileRenderer {

    /**
     * Sets the palette image the radar values are looked up in.
     *
     * @param palette the palette image
     */
    void setPalette(Bitmap palette);

    /**
     * Sets the GLSL source of the shader that draws the radar tiles.
     *
     * @param radarShaderSource the shader source
     */
    void setRadarShader(ShaderSource radarShaderSource);
}
