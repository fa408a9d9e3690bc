/*
 * Renders radar tiles through a RadarLayerWrapper that it creates along with the map layer and
 * drops when that layer is destroyed. The current shader and palette are kept under one lock
 * together with the wrapper. The setters update the stored value and, when a layer exists, push it
 * to the wrapper, while createLayer builds the wrapper from whatever is stored at that moment.
 * createTile needs createLayer to have run, with no destroyLayer since; it projects the tile and
 * screen bounds and wraps the tile the wrapper returns.
 */
package com.weather.pangea.render.tile.radar;

import android.graphics.Bitmap;

import com.weather.pangea.geom.Tile;
import com.weather.pangea.graphics.MapGraphics;
import com.weather.pangea.graphics.MapRect;
import com.weather.pangea.graphics.MapTileLayer;
import com.weather.pangea.graphics.RadarTile;
import com.weather.pangea.internal.Preconditions;
import com.weather.pangea.map.PangeaCoordProvider;
import com.weather.pangea.model.tile.ProductInfo;
import com.weather.pangea.render.ShaderSource;
import com.weather.pangea.render.tile.AbstractTileRenderer;
import com.weather.pangea.render.tile.DataTile;
import com.weather.pangea.render.tile.GraphicsWrapper;
import com.weather.pangea.render.tile.MapTileWrapper;

import javax.annotation.Nullable;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * A thread-safe radar renderer.
 */

@ThreadSafe
public class SimpleRadarRenderer extends AbstractTileRenderer implements RadarRenderer {
    /**
     * A single monitor guards the shader, palette and wrapper, so a setter cannot run between
     * createLayer reading them and assigning the wrapper.
     */
    private final Object lock = new Object();
    @GuardedBy("lock")
    private ShaderSource radarShaderSource;
    @GuardedBy("lock")
    private Bitmap paletteImage;
    @Nullable
    @GuardedBy("lock")
    private RadarLayerWrapper layerWrapper;

    /**
     * @param coordProvider a coordinate provider that converts between latLon and mapPt
     * @param radarShaderSource see {@link #setRadarShader(ShaderSource)}
     * @param paletteImage see {@link #setPalette(Bitmap)} 
     */
    public SimpleRadarRenderer(PangeaCoordProvider coordProvider, ShaderSource radarShaderSource, Bitmap paletteImage) {
        super(coordProvider);
        this.radarShaderSource = Preconditions.checkNotNull(radarShaderSource, "radarShaderSource cannot be null");
        this.paletteImage = Preconditions.checkNotNull(paletteImage, "palette cannot be null");
    }
    
    /**
     * Passes a GraphicsWrapper to the base class and, unlike the public constructor, does not
     * null-check the shader or palette.
     */
    SimpleRadarRenderer(PangeaCoordProvider coordProvider, GraphicsWrapper graphicsWrapper,
                        ShaderSource radarShaderSource, Bitmap palette) {
        super(coordProvider, graphicsWrapper);
        this.radarShaderSource = radarShaderSource;
        this.paletteImage = palette;
    }
    
    @Override
    public void setPalette(Bitmap palette) {
        Preconditions.checkNotNull(palette, "cannot set palette to a null image");
        
        synchronized (lock) {
            this.paletteImage = palette;
            // With a live layer the new palette applies at once; otherwise the next createLayer
            // picks it up.
            if (layerWrapper != null) {
                layerWrapper.setPalette(palette);
            }
        }
    }

    Bitmap getPaletteImage() {
        synchronized (lock) {
            return paletteImage;
        }
    }
    
    @Override
    public void setRadarShader(ShaderSource radarShaderSource) {
        Preconditions.checkNotNull(radarShaderSource, "shaderSource cannot be null");
        
        synchronized (lock) {
            this.radarShaderSource = radarShaderSource;
            if (layerWrapper != null) {
                layerWrapper.setRadarShader(this.radarShaderSource);
            }
        }
    }
    
    ShaderSource getRadarShader() {
        synchronized (lock) {
            return radarShaderSource;
        }
    }
    
    @Override
    protected void destroyLayer() {
        // Base teardown runs before the wrapper is destroyed; after that, createTile fails its
        // state check until a new layer exists.
        super.destroyLayer();
        synchronized (lock) {
            if (layerWrapper != null) {
                layerWrapper.destroy();
                layerWrapper = null;
            }
        }
    }

    /**
     * Create a radar tile
     *
     * @param productInfo the product information
     * @param tile the tile to use
     * @param dataTimeMillis the time of the tile's data
     * @return a radar data tile
     */
    @Override
    public DataTile createTile(ProductInfo productInfo, Tile tile, long dataTimeMillis) {
        Preconditions.checkNotNull(productInfo, "productInfo cannot be null");
        Preconditions.checkNotNull(tile, "tile cannot be null");

        // Projection runs before the lock is taken, so only the wrapper call is serialized with
        // the setters.
        MapRect tileBounds = projectBounds(tile.getBounds());
        MapRect screenBounds = getProjectedScreenBounds();
        
        RadarTile radarTile;
        synchronized (lock) {
            // Fails with this message if called before createLayer or after destroyLayer.
            Preconditions.checkState(layerWrapper != null, "cannot create tile before layer is created");
            radarTile = layerWrapper.createTile(productInfo, tile, dataTimeMillis, tileBounds, screenBounds);
        }
        
        // The radar tile is wrapped so that it is returned as the DataTile type that callers
        // expect.
        return new MapTileWrapper(radarTile);
    }

    @Override
    protected MapTileLayer createLayer() {
        synchronized (lock) {
            MapGraphics mapGraphics = getMapGraphics();
            // The wrapper is stored under the lock, so later setters and createTile reach this
            // wrapper.
            layerWrapper = createLayerWrapper(radarShaderSource, paletteImage, mapGraphics);
            return layerWrapper.getTileLayer();
        }
    }
    
    /**
     * Overridable factory for the wrapper; createLayer calls it while holding the lock.
     */
    protected RadarLayerWrapper createLayerWrapper(ShaderSource sourceCode, Bitmap palette, MapGraphics mapGraphics) {
        return new RadarLayerWrapper(sourceCode, palette, mapGraphics);
    }
}
