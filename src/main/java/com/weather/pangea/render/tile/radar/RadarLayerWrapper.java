package com.weather.pangea.render.tile.radar;

import android.graphics.Bitmap;

import com.weather.pangea.geom.Tile;
import com.weather.pangea.graphics.MapGraphics;
import com.weather.pangea.graphics.MapRect;
import com.weather.pangea.graphics.RadarShader;
import com.weather.pangea.graphics.RadarTile;
import com.weather.pangea.graphics.RadarTileLayer;
import com.weather.pangea.graphics.Texture;
import com.weather.pangea.internal.Preconditions;
import com.weather.pangea.model.tile.ProductInfo;
import com.weather.pangea.model.tile.ProductMetaData;
import com.weather.pangea.render.ShaderSource;

import java.nio.ByteBuffer;

import net.jcip.annotations.NotThreadSafe;

/**
 * The graphics of one radar layer: the compiled radar shader, the palette as a texture and the
 * {@link RadarTileLayer} drawing with them. The shader and palette can be swapped while the layer
 * lives; the layer itself is destroyed by its renderer.
 */
@NotThreadSafe
public class RadarLayerWrapper {

    /**
     * One byte each for red, green, blue and alpha.
     */
    private static final int BYTES_PER_PIXEL = 4;

    private final MapGraphics mapGraphics;
    private final RadarTileLayer tileLayer;
    private RadarShader radarShader;
    private Texture paletteTexture;

    /**
     * @param radarShaderSource GLSL source of the radar shader
     * @param palette the palette image the radar values are looked up in
     * @param mapGraphics the graphics the shader, texture and layer are made in
     */
    public RadarLayerWrapper(ShaderSource radarShaderSource, Bitmap palette, MapGraphics mapGraphics) {
        this.mapGraphics = Preconditions.checkNotNull(mapGraphics, "mapGraphics cannot be null");
        radarShader = createShader(radarShaderSource);
        paletteTexture = createPaletteTexture(palette);
        // Made last, since the layer draws with both the shader and the texture.
        tileLayer = new RadarTileLayer(radarShader, paletteTexture);
    }

    /**
     * Replaces the palette texture of the layer and frees the old one.
     */
    public void setPalette(Bitmap palette) {
        final Texture previous = paletteTexture;
        paletteTexture = createPaletteTexture(palette);
        // The layer gets the new texture before the old one is freed, so it never holds a freed
        // texture. If creation throws, the old texture stays in use.
        tileLayer.setPaletteTexture(paletteTexture);
        previous.destroy();
    }

    /**
     * Compiles the new shader, gives it to the layer and frees the old one.
     */
    public void setRadarShader(ShaderSource radarShaderSource) {
        final RadarShader previous = radarShader;
        radarShader = createShader(radarShaderSource);
        // Same order as setPalette: the old shader is freed only after the layer has the new one.
        tileLayer.setShader(radarShader);
        previous.destroy();
    }

    public RadarTileLayer getTileLayer() {
        return tileLayer;
    }

    /**
     * Makes a radar tile whose data size is the product's tile size.
     *
     * @param productInfo the product the tile shows
     * @param tile the tile's position
     * @param time the time of the tile's data
     * @param tileBounds the tile's projected bounds
     * @param screenBounds the projected screen bounds
     */
    public RadarTile createTile(ProductInfo productInfo, Tile tile, long time, MapRect tileBounds, MapRect screenBounds) {
        final ProductMetaData metaData = productInfo.getMetaData();
        return new RadarTile(tileBounds, metaData.getTileWidth(), metaData.getTileHeight(), screenBounds,
                tile.getX(), tile.getY(), tile.getZoom(), time);
    }

    /**
     * Frees the shader and the palette texture.
     */
    public void destroy() {
        // The tile layer is not destroyed here.
        radarShader.destroy();
        paletteTexture.destroy();
    }

    private RadarShader createShader(ShaderSource source) {
        final RadarShader shader = new RadarShader();
        mapGraphics.addShader(shader);
        shader.compile(source.getVertexSource(), source.getFragmentSource());
        return shader;
    }

    /**
     * Uploads the palette's pixels as RGBA bytes.
     */
    private Texture createPaletteTexture(Bitmap palette) {
        final int width = palette.getWidth();
        final int height = palette.getHeight();
        final int[] pixels = new int[width * height];
        // Fills the array row by row, with a stride of one row.
        palette.getPixels(pixels, 0, width, 0, 0, width, height);
        final ByteBuffer rgba = ByteBuffer.allocateDirect(pixels.length * BYTES_PER_PIXEL);
        for (int argb : pixels) {
            // Android's ARGB int becomes RGBA bytes. 0x80FF0000 gives FF 00 00 80. The unsigned
            // shift keeps the alpha from sign-extending.
            rgba.put((byte) (argb >> 16)).put((byte) (argb >> 8)).put((byte) argb).put((byte) (argb >>> 24));
        }
        // Back to position 0, so the whole buffer is read from the start.
        rgba.rewind();
        return mapGraphics.createTexture(width, height, rgba, null);
    }
}
