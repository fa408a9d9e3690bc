package com.weather.pangea.dal.tessera;

import com.weather.pangea.internal.Preconditions;
import com.weather.pangea.model.tile.ProductInfo;
import com.weather.pangea.model.tile.TimeRange;
import com.weather.pangea.util.ObjectUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import net.jcip.annotations.Immutable;

/**
 * The info of a Tessera layer: its latest model run (null for layers without runs) and, for that
 * run, the valid times with the cypher each one's tile URLs need. Tessera layers have no extra
 * dimensions and no time ranges.
 */
@Immutable
class TesseraProductInfo implements ProductInfo {
    private final TesseraProductMetaData metaData;
    @Nullable private final Long runTime;
    private final Map<Long, String> cyphersByValidTime;
    private final List<Long> validTimes;

    TesseraProductInfo(TesseraProductMetaData metaData, @Nullable Long runTime, Map<Long, String> cyphersByValidTime) {
        this.metaData = Preconditions.checkNotNull(metaData, "metaData cannot be null");
        this.runTime = runTime;
        // Copied into a TreeMap so valid times ascend and later changes to the caller's map do not
        // reach this info. A null valid time throws here.
        TreeMap<Long, String> sorted = new TreeMap<>(Preconditions.checkNotNull(cyphersByValidTime,
            "cyphersByValidTime cannot be null"));
        this.cyphersByValidTime = Collections.unmodifiableMap(sorted);
        // Taken from the sorted keys, so the list has the same ascending order as the map.
        this.validTimes = Collections.unmodifiableList(new ArrayList<>(sorted.keySet()));
    }

    @Override
    public TesseraProductMetaData getMetaData() {
        return metaData;
    }

    @Override
    public List<Long> getValidTimes(Map<String, String> dimensions) {
        // Dimensions are ignored; Tessera layers have none, so every call gets the same list.
        return validTimes;
    }

    @CheckForNull
    @Override
    public Long getLatestRunTime(Map<String, String> dimensions) {
        return runTime;
    }

    @Override
    public List<TimeRange> getValidRanges(Map<String, String> dimensions) {
        return Collections.emptyList();
    }

    /**
     * @return the cypher of the valid time in the given run, or null when this info does not hold
     * that run or time (for instance because a newer run replaced it)
     */
    @CheckForNull
    String getCypher(@Nullable Long requestedRunTime, long validTime) {
        // Cyphers belong to this info's run only; a request for any other run gets null even when
        // the valid time is listed.
        if (!ObjectUtils.equalsWithNull(requestedRunTime, runTime)) {
            return null;
        }
        // A valid time not in this run also gives null.
        return cyphersByValidTime.get(validTime);
    }

    @Override
    public String toString() {
        return "TesseraProductInfo{metaData=" + metaData + ", runTime=" + runTime + ", validTimes=" + validTimes + '}';
    }
}
