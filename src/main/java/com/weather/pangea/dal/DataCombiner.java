package com.weather.pangea.dal;

import com.weather.pangea.graphics.NativeBuffer;

import java.util.Map;

import javax.annotation.CheckForNull;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public interface DataCombiner {
    /**
     * Combines the data of results keyed by product type.
     * @param mapOfResults The results where the data comes from
     * @return the combined data
     */
    @CheckForNull
    NativeBuffer combineData(Map<Integer, TileResult<NativeBuffer>> mapOfResults);
}
