package com.weather.pangea.layer.tile;

import android.annotation.SuppressLint;

import com.weather.pangea.PangeaConfig;
import com.weather.pangea.dal.DataProvider;
import com.weather.pangea.graphics.NativeBuffer;
import com.weather.pangea.internal.Preconditions;
import com.weather.pangea.layer.ValidTimesFilterer;
import com.weather.pangea.layer.tile.internal.ProductSettings;
import com.weather.pangea.layer.tile.internal.ProductTypeGroup;
import com.weather.pangea.model.tile.ProductIdentifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import net.jcip.annotations.NotThreadSafe;

/**
 * What the tile layer builders share: the map's configuration, the data provider, the products
 * shown (observed ones, and forecast ones that continue them) with the filterers their valid times
 * go through, and the primary product type whose times the layer shows.
 *
 * @param <BuilderT> the type of the concrete builder
 */
@NotThreadSafe
public abstract class AbstractTileLayerBuilder<BuilderT extends AbstractTileLayerBuilder<BuilderT>> {
    private final PangeaConfig pangeaConfig;
    private final List<ProductIdentifier> products = new ArrayList<>();
    private final List<ProductIdentifier> futureProducts = new ArrayList<>();
    @Nullable private DataProvider<NativeBuffer> dataProvider;
    @Nullable private String layerId;
    private ValidTimesFilterer pastValidTimeFilterer = IdentityValidTimeFilterer.getInstance();
    private ValidTimesFilterer futureValidTimeFilterer = IdentityValidTimeFilterer.getInstance();
    /**
     * Stays -1 until set; validateBuildState then fails unless some product has type -1.
     */
    private int primaryProductType = -1;

    protected AbstractTileLayerBuilder(PangeaConfig pangeaConfig) {
        this.pangeaConfig = Preconditions.checkNotNull(pangeaConfig, "pangeaConfig cannot be null");
    }

    /**
     * Mandatory: where the layer gets its product info and tiles.
     */
    public BuilderT setDataProvider(DataProvider<NativeBuffer> dataProvider) {
        this.dataProvider = Preconditions.checkNotNull(dataProvider, "dataProvider cannot be null");
        return getThis();
    }

    /**
     * @param layerId the id of the layer, or null for a generated one
     */
    public BuilderT setLayerId(@Nullable String layerId) {
        this.layerId = layerId;
        return getThis();
    }

    /**
     * Adds an observed (past) product; its type is its data slot in the layer's tiles.
     */
    public BuilderT addProduct(ProductIdentifier product) {
        products.add(Preconditions.checkNotNull(product, "product cannot be null"));
        return getThis();
    }

    /**
     * Adds a forecast (future) product; its times follow those of the observed product of its type.
     */
    public BuilderT addFutureProduct(ProductIdentifier product) {
        futureProducts.add(Preconditions.checkNotNull(product, "product cannot be null"));
        return getThis();
    }

    /**
     * Sets the filterer the valid times of the observed products go through (against the clock).
     */
    public BuilderT setPastValidTimeFilterer(ValidTimesFilterer filterer) {
        this.pastValidTimeFilterer = Preconditions.checkNotNull(filterer, "filterer cannot be null");
        return getThis();
    }

    /**
     * Sets the filterer the valid times of the forecast products go through (against the clock).
     */
    public BuilderT setFutureValidTimeFilterer(ValidTimesFilterer filterer) {
        this.futureValidTimeFilterer = Preconditions.checkNotNull(filterer, "filterer cannot be null");
        return getThis();
    }

    /**
     * Sets the type of the products whose times the layer shows.
     */
    public BuilderT setPrimaryProductType(int primaryProductType) {
        this.primaryProductType = primaryProductType;
        return getThis();
    }

    protected abstract BuilderT getThis();

    protected PangeaConfig getPangeaConfig() {
        return pangeaConfig;
    }

    protected int getPrimaryProductType() {
        return primaryProductType;
    }

    protected String getLayerId() {
        // When no id is set, each call makes a new random id, so it should be called once per
        // build.
        return layerId != null ? layerId : "Tile-" + UUID.randomUUID();
    }

    @CheckForNull
    protected DataProvider<NativeBuffer> getDataProvider() {
        return dataProvider;
    }

    /**
     * @return all products, observed first
     */
    protected List<ProductIdentifier> getProducts() {
        // A fresh list on every call; observed products come before forecast ones.
        final List<ProductIdentifier> all = new ArrayList<>(products);
        all.addAll(futureProducts);
        return Collections.unmodifiableList(all);
    }

    /**
     * Checks what every tile layer needs: a data provider, and a product of the primary type.
     */
    protected void validateBuildState() {
        Preconditions.checkState(dataProvider != null, "Cannot build a tile layer without a data provider.");
        boolean hasPrimary = false;
        for (ProductIdentifier product : getProducts()) {
            // The loop goes through every product; the flag turns true once any type matches and
            // stays true.
            hasPrimary |= product.getType() == primaryProductType;
        }
        Preconditions.checkState(hasPrimary, "Cannot build a tile layer without a product of the primary type %s.",
            primaryProductType);
    }

    /**
     * @return a group per product type, each picking the time nearest to the one asked
     */
    protected Map<Integer, ProductTypeGroup> createProductTypeGroups() {
        @SuppressLint("UseSparseArrays")
        final Map<Integer, ProductSettings> past = new HashMap<>();
        @SuppressLint("UseSparseArrays")
        final Map<Integer, ProductSettings> future = new HashMap<>();
        for (ProductIdentifier product : products) {
            // Settings are keyed by type, so a second observed product of the same type replaces
            // the first.
            past.put(product.getType(), new ProductSettings(product, pastValidTimeFilterer, null, null, false));
        }
        for (ProductIdentifier product : futureProducts) {
            future.put(product.getType(), new ProductSettings(product, futureValidTimeFilterer, null, null, true));
        }
        @SuppressLint("UseSparseArrays")
        final Map<Integer, ProductTypeGroup> groups = new LinkedHashMap<>();
        for (Map.Entry<Integer, ProductSettings> entry : past.entrySet()) {
            // remove pairs the forecast of the same type with the observed one and takes it out,
            // so the next loop only sees forecast-only types. It returns null when the type has no
            // forecast.
            groups.put(entry.getKey(), new ProductTypeGroup(entry.getValue(), future.remove(entry.getKey()),
                new NearestTimeRequestGenerator()));
        }
        for (Map.Entry<Integer, ProductSettings> entry : future.entrySet()) {
            // A forecast-only type gets its forecast settings as its only products.
            groups.put(entry.getKey(), new ProductTypeGroup(entry.getValue(), null, new NearestTimeRequestGenerator()));
        }
        return groups;
    }
}
