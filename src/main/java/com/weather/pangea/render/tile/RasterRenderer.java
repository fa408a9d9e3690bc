package com.weather.pangea.render.tile;

import com.weather.pangea.geom.Tile;
import com.weather.pangea.graphics.MapGraphics;
import com.weather.pangea.graphics.MapRect;
import com.weather.pangea.graphics.MapTileLayer;
import com.weather.pangea.graphics.RasterShader;
import com.weather.pangea.graphics.RasterTile;
import com.weather.pangea.graphics.RasterTileLayer;
import com.weather.pangea.internal.Preconditions;
import com.weather.pangea.map.PangeaCoordProvider;
import com.weather.pangea.model.tile.ProductInfo;
import com.weather.pangea.model.tile.ProductMetaData;
import com.weather.pangea.render.ShaderSource;

import javax.annotation.Nullable;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * {@link TileRenderer} implementation that renders raster graphics for given data points.
 */
@ThreadSafe
public class RasterRenderer extends AbstractTileRenderer {
    private final Object lock = new Object();

    @GuardedBy("lock")
    @Nullable
    private RasterShader shader;

    @GuardedBy("lock")
    private ShaderSource shaderSource;

    /**
     * Constructs a {@link RasterRenderer} using the given shader source.
     *
     * @param coordProvider Provider that handles coordinate conversions
     * @param shaderSource Container for GLSL shader source code that will be compiled and used
     *                     to render the tile data
     */
    public RasterRenderer(final PangeaCoordProvider coordProvider,
                          final ShaderSource shaderSource) {
        super(coordProvider);
        this.shaderSource = Preconditions.checkNotNull(shaderSource, "shaderSource cannot be null");
    }

    /**
     * Unlike the public constructor, shaderSource is not null-checked here.
     */
    RasterRenderer(final PangeaCoordProvider coordProvider,
                   final GraphicsWrapper graphics,
                   final ShaderSource shaderSource) {
        super(coordProvider, graphics);
        this.shaderSource = shaderSource;
    }

    @Override
    public DataTile createTile(final ProductInfo productInfo,
                               final Tile tile,
                               final long dataTimeMillis) {
        Preconditions.checkNotNull(productInfo, "productInfo cannot be null");
        Preconditions.checkNotNull(tile, "tile cannot be null");

        final ProductMetaData metaData = productInfo.getMetaData();
        // Tile bounds are projected to map space, and the pixel size comes from the product
        // metadata rather than the tile.
        return new MapTileWrapper(
            createTile(projectBounds(tile.getBounds()),
                metaData.getTileWidth(), metaData.getTileHeight(),
                getProjectedScreenBounds(),
                tile.getX(), tile.getY(), tile.getZoom(), dataTimeMillis));
    }

    /**
     * The shader is registered with the map graphics before it is compiled, and the layer is built
     * around the compiled shader.
     */
    @Override
    protected MapTileLayer createLayer() {
        synchronized (lock) {
            final MapGraphics mapGraphics = getMapGraphics();
            this.shader = createShader();
            mapGraphics.addShader(shader);
            shader.compile(shaderSource.getVertexSource(), shaderSource.getFragmentSource());
            return createRasterLayer(shader);
        }
    }

    /**
     * The layer is torn down before its shader is destroyed; afterwards shader is null so a later
     * setShader only stores the source.
     */
    @Override
    protected void destroyLayer() {
        super.destroyLayer();
        synchronized (lock) {
            if (shader != null) {
                shader.destroy();
                shader = null;
            }
        }
    }

    /**
     * Sets the shader used to render tile data. If a shader is already in use, it is replaced
     * and the new one is compiled and applied to the layer.
     *
     * @param shaderSource Container for GLSL shader source code
     */
    public void setShader(final ShaderSource shaderSource) {
        Preconditions.checkNotNull(shaderSource, "shaderSource cannot be null");
        synchronized (lock) {
            this.shaderSource = shaderSource;
            if (shader != null) {
                shader.destroy();
                shader = createShader();
                getMapGraphics().addShader(shader);
                shader.compile(shaderSource.getVertexSource(), shaderSource.getFragmentSource());
                ((RasterTileLayer) getGraphicsLayer()).setShader(shader);
            }
        }
    }

    /**
     * Returns a new instance of {@link RasterTile} with the given configuration.
     *
     * @param bounds Bounds of the raster graphic
     * @param dataWidth Width of the data array
     * @param dataHeight Height of the data array
     * @param screenBounds Screen bounds for position calculations
     * @param x Tile x position
     * @param y Tile y position
     * @param z Tile zoom level
     * @param dataTimeMillis Time that the tile represents
     * @return New instance of {@link RasterTile}
     */
    protected RasterTile createTile(final MapRect bounds,
                                    final int dataWidth, final int dataHeight,
                                    final MapRect screenBounds,
                                    final int x, final int y, final int z,
                                    final long dataTimeMillis) {
        return new RasterTile(bounds, dataWidth, dataHeight,
            screenBounds, x, y, z, dataTimeMillis);
    }

    /**
     * Returns a new instance of {@link RasterTileLayer} with the given
     * {@link RasterShader}.
     *
     * @param shader Shader that will be used to render the tile data
     * @return New instance of {@link RasterTileLayer}
     */
    protected RasterTileLayer createRasterLayer(final RasterShader shader) {
        return new RasterTileLayer(shader);
    }

    /**
     * Returns a new instance of {@link RasterShader}.
     *
     * @return New instance of {@link RasterShader}.
     */
    protected RasterShader createShader() {
        return new RasterShader();
    }
}
