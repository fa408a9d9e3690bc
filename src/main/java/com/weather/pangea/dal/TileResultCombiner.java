package com.weather.pangea.dal;

import com.weather.pangea.graphics.NativeBuffer;
import com.weather.pangea.internal.Preconditions;

import java.util.ArrayList;
import java.util.Collection;

import net.jcip.annotations.ThreadSafe;

/**
 * Combines the results of several products of one tile into the data the layer shows (for
 * instance wind speed and direction into one particle texture). Results of other products pass
 * through unchanged. Built by {@link TileResultCombinerBuilder}.
 */
@ThreadSafe
public class TileResultCombiner {
    private final TileCombineResultOrganizer organizer;
    private final DataCombiner dataCombiner;
    private final TileResultCombineStrategy<NativeBuffer> strategy;

    TileResultCombiner(TileCombineResultOrganizer organizer, DataCombiner dataCombiner,
                       TileResultCombineStrategy<NativeBuffer> strategy) {
        this.organizer = Preconditions.checkNotNull(organizer, "organizer cannot be null");
        this.dataCombiner = Preconditions.checkNotNull(dataCombiner, "dataCombiner cannot be null");
        this.strategy = Preconditions.checkNotNull(strategy, "strategy cannot be null");
    }

    /**
     * @param results the results of one batch (the products of a tile)
     * @return the combined results followed by those not combined
     */
    public Collection<TileResult<NativeBuffer>> combine(Collection<TileResult<NativeBuffer>> results) {
        TileCombineResultOrganizer.OrganizedResults organized = organizer.organize(results);
        // Nothing to combine: the same collection comes back, not a copy.
        if (!organized.isCombiningNeeded()) {
            return results;
        }
        Collection<TileResult<NativeBuffer>> combined = new ArrayList<>(results.size());
        // Checked in this order, so failure outranks filtered and filtered outranks no data when
        // more than one holds. Reordering the branches changes the status a batch gets.
        if (organized.isResultFailure()) {
            combined.addAll(strategy.combineWithoutData(TileResult.Status.FAILED, organized.getTypeToResultsMap()));
        } else if (organized.isResultFiltered()) {
            combined.addAll(strategy.combineWithoutData(TileResult.Status.FILTERED, organized.getTypeToResultsMap()));
        } else if (organized.isResultNoData()) {
            combined.addAll(strategy.combineWithoutData(TileResult.Status.NO_DATA, organized.getTypeToResultsMap()));
        } else {
            // The data combiner runs only when none of the three holds, and its result may be
            // null, which the strategy accepts.
            combined.addAll(strategy.combineWithData(dataCombiner.combineData(organized.getTypeToResultsMap()),
                organized.getTypeToResultsMap()));
        }
        // The uncombined results always come after the combined ones, as the method promises.
        combined.addAll(organized.getResultsNotToCombine());
        return combined;
    }
}
