package com.weather.pangea.dal;

import com.weather.pangea.graphics.NativeBuffer;
import com.weather.pangea.internal.Preconditions;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.jcip.annotations.NotThreadSafe;

/**
 * Builds a {@link TileResultCombiner}. Required products must all be there for a combination;
 * optional ones are combined when present. With a replacement type the combined data comes out as
 * one result of that type, which stands in for the products combined; without it every product keeps
 * its result and the primary product carries the combined data.
 */
@NotThreadSafe
public class TileResultCombinerBuilder {
    private final List<Integer> requiredProducts = new ArrayList<>();
    private final List<Integer> optionalProducts = new ArrayList<>();
    @Nullable private Integer primaryProductType;
    @Nullable private Integer replacementType;
    @Nullable private DataCombiner dataCombiner;

    /**
     * Each call appends and types are not deduplicated, so a type given twice appears twice among
     * the types to combine.
     */
    public TileResultCombinerBuilder addRequiredProducts(int... types) {
        for (int type : types) {
            requiredProducts.add(type);
        }
        return this;
    }

    public TileResultCombinerBuilder addOptionalProducts(int... types) {
        for (int type : types) {
            optionalProducts.add(type);
        }
        return this;
    }

    public TileResultCombinerBuilder setPrimaryProductType(int primaryProductType) {
        this.primaryProductType = primaryProductType;
        return this;
    }

    public TileResultCombinerBuilder setReplacementType(int replacementType) {
        this.replacementType = replacementType;
        return this;
    }

    /**
     * A null combiner is rejected here, at once, rather than at build time.
     */
    public TileResultCombinerBuilder setDataCombiner(DataCombiner dataCombiner) {
        this.dataCombiner = Preconditions.checkNotNull(dataCombiner, "dataCombiner cannot be null");
        return this;
    }

    public TileResultCombiner build() {
        // The primary type and the data combiner are the only required settings; build fails when
        // either is missing.
        Preconditions.checkState(primaryProductType != null, "cannot build a combiner without a primary product type");
        Preconditions.checkState(dataCombiner != null, "cannot build a combiner without a data combiner");
        // Required types first, then optional ones. The organizer gets every type to combine and,
        // separately, which of them are optional.
        List<Integer> typesToCombine = new ArrayList<>(requiredProducts);
        typesToCombine.addAll(optionalProducts);
        // No replacement type: every product keeps its result and the primary carries the data.
        // With one, a single result of that type stands in for the products.
        TileResultCombineStrategy<NativeBuffer> strategy = replacementType == null
            ? new KeepProductsTileResultCombineStrategy(primaryProductType)
            : new NewProductTileResultCombineStrategy<NativeBuffer>(replacementType, primaryProductType);
        return new TileResultCombiner(new TileCombineResultOrganizer(typesToCombine, optionalProducts), dataCombiner,
            strategy);
    }
}
