package com.weather.pangea.dal;

import android.annotation.SuppressLint;
import android.support.annotation.RestrictTo;

import com.weather.pangea.graphics.NativeBuffer;
import com.weather.pangea.internal.Preconditions;
import com.weather.pangea.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.concurrent.Immutable;
import javax.annotation.concurrent.NotThreadSafe;

import net.jcip.annotations.ThreadSafe;

/**
 * Organizes the {@link TileResult}s for downstream processing, separating the results to combine from the others.
 */
@ThreadSafe
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class TileCombineResultOrganizer {

    private final int[] typesToBeCombined;
    private final int[] optionalTypes;


    /**
     * Constructor that takes the required types that will be combined and the optional types
     * @param typesToBeCombinedList types that will be combined.  Doesn't have to be sorted.
     * @param optionalTypesList types that are optional within those to be combined.
     */
    public TileCombineResultOrganizer(List<Integer> typesToBeCombinedList, List<Integer> optionalTypesList) {
        Preconditions.checkNotNull(typesToBeCombinedList, "typesToBeCombined cannot be null");
        Preconditions.checkNotNull(optionalTypesList, "optionalTypes cannot be null");

        this.typesToBeCombined = CollectionUtils.toIntArray(typesToBeCombinedList);
        this.optionalTypes = CollectionUtils.toIntArray(optionalTypesList);

        // Sorting is required because binarySearch is used on both arrays in organize.
        Arrays.sort(this.typesToBeCombined);
        Arrays.sort(this.optionalTypes);
    }

    /**
     * Will go through all the results provided and determine what results should be combined, and if all the needed data is still here.
     * @param resultsToOrganize the results to combine
     * @return The {@link OrganizedResults} of this action
     */
    OrganizedResults organize(Collection<TileResult<NativeBuffer>> resultsToOrganize) {
        Preconditions.checkNotNull(resultsToOrganize, "resultsToOrganize cannot be null");
        // Sized by the required types: a missing optional type does not make the results partial.
        OrganizedResultBuilder resultBuilder = new OrganizedResultBuilder(typesToBeCombined.length - optionalTypes.length, resultsToOrganize.size());

        for (TileResult<NativeBuffer> result : resultsToOrganize) {
            int type = result.getTileDownloaded().getProductDownloadUnit().getProduct().getType();

            // Results whose type is not among those to combine pass through untouched.
            if (Arrays.binarySearch(typesToBeCombined, type) >= 0) {
                // Only required types count against the combination: the data combiner does
                // without an optional type that failed, was filtered or has no data.
                final boolean optional = Arrays.binarySearch(optionalTypes, type) >= 0;
                switch (optional ? TileResult.Status.COMPLETE : result.getStatus()) {
                    case FAILED:
                        resultBuilder.markErrorFound();
                        break;
                    case NO_DATA:
                        resultBuilder.markRequiredTypeWithNoData();
                        break;
                    case FILTERED:
                        resultBuilder.markHasFiltered();
                        break;
                    default:
                        // do nothing
                        break;
                }

                resultBuilder.addCombiningResult(result);
                // A second result of the same type replaces the first in the map but stays in the
                // list, so the two collections can differ in size.
                resultBuilder.addResultToProcess(result, type, optional);
            } else {
                resultBuilder.addNonCombiningResult(result);
            }
        }

        return resultBuilder.build();
    }



    @NotThreadSafe
    static final class OrganizedResultBuilder {
        final Map<Integer, TileResult<NativeBuffer>> resultsToCombineMap;
        final Collection<TileResult<NativeBuffer>> resultsNotNeedingToBeCombined;
        final Collection<TileResult<NativeBuffer>> resultsToCombine;
        final int requiredTypeCount;

        boolean foundError;
        boolean requiredTypeMissingData;
        boolean hasFiltered;
        int requiredTypesFound;

        @SuppressLint("UseSparseArrays")
        OrganizedResultBuilder(final int requiredTypeCount, int resultsSize) {
            this.requiredTypeCount = requiredTypeCount;
            resultsNotNeedingToBeCombined = new ArrayList<>(resultsSize);
            resultsToCombine = new ArrayList<>(requiredTypeCount);
            resultsToCombineMap = new HashMap<>(requiredTypeCount);
        }

        void markErrorFound() {
            foundError = true;
        }

        void markRequiredTypeWithNoData() {
            requiredTypeMissingData = true;
        }

        void markHasFiltered() {
            hasFiltered = true;
        }

        void addNonCombiningResult(TileResult<NativeBuffer> result) {
            resultsNotNeedingToBeCombined.add(result);
        }

        void addCombiningResult(TileResult<NativeBuffer> result) {
            resultsToCombine.add(result);
        }

        void addResultToProcess(TileResult<NativeBuffer> result, int type, boolean optional) {
            if (resultsToCombineMap.put(type, result) == null && !optional) {
                requiredTypesFound++;
            }
        }

        OrganizedResults build() {
            return new OrganizedResults(this);
        }
    }

    @Immutable
    static final class OrganizedResults {
        private final Collection<TileResult<NativeBuffer>> resultsNotToCombine;
        private final Collection<TileResult<NativeBuffer>> resultsToCombine;
        private final Map<Integer, TileResult<NativeBuffer>> typeToResultsMap;

        private final boolean resultFailure;
        private final boolean resultNoData;
        private final boolean resultFiltered;

        OrganizedResults(final OrganizedResultBuilder resultBuilder) {
            resultsNotToCombine = Collections.unmodifiableCollection(resultBuilder.resultsNotNeedingToBeCombined);
            resultsToCombine = Collections.unmodifiableCollection(resultBuilder.resultsToCombine);
            typeToResultsMap = Collections.unmodifiableMap(resultBuilder.resultsToCombineMap);

            resultFailure = resultBuilder.foundError;
            resultNoData = resultBuilder.requiredTypeMissingData;


            // If we have a partial set of the required results, we should be filtering this result.
            boolean hasPartialResults = !typeToResultsMap.isEmpty() && resultBuilder.requiredTypesFound != resultBuilder.requiredTypeCount;
            resultFiltered = resultBuilder.hasFiltered || hasPartialResults;
        }

        public Collection<TileResult<NativeBuffer>> getResultsNotToCombine() {
            return resultsNotToCombine;
        }

        public Collection<TileResult<NativeBuffer>> getResultsToCombine() {
            return resultsToCombine;
        }

        public Map<Integer, TileResult<NativeBuffer>> getTypeToResultsMap() {
            return typeToResultsMap;
        }

        public boolean isResultFailure() {
            return resultFailure;
        }

        public boolean isResultNoData() {
            return resultNoData;
        }

        public boolean isResultFiltered() {
            return resultFiltered;
        }


        /**
         * True when at least one result has a type that is to be combined.
         */
        public boolean isCombiningNeeded() {
            return !typeToResultsMap.isEmpty();
        }

    }
}
