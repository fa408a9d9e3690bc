/*
 * Requests tiles only for the current frame time and, when one is set, the next frame time. A
 * change to screen bounds or current time marks the requester stale and then immediately calls
 * requestNewDataIfStale. A product info update only marks it stale, so within this class its
 * request waits for the next bounds or time update. getDownloadTimes supplies the frame times to
 * download, and getTimesForRequest maps a requested time to the primary group's display time.
 */
package com.weather.pangea.layer.tile;

import com.weather.pangea.dal.DataProvider;
import com.weather.pangea.dal.TileDownloadCalculator;
import com.weather.pangea.dal.TileReceiver;
import com.weather.pangea.geom.LatLngBounds;
import com.weather.pangea.geom.ScreenBounds;
import com.weather.pangea.graphics.NativeBuffer;
import com.weather.pangea.layer.tile.internal.ProductTypeGroup;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import net.jcip.annotations.NotThreadSafe;

/**
 * Implementation of TileRequester that only needs to load data for the current time and the next
 * time.
 */
@NotThreadSafe
public class FrameBasedTileRequester extends AbstractTileRequester {
    public FrameBasedTileRequester(String id,
                                   TileManager tileManager,
                                   DataProvider<NativeBuffer> dataProvider,
                                   TileDownloadCalculator tileDownloadCalculator,
                                   ProductTypeGroup primaryProductTypeGroup,
                                   Collection<ProductTypeGroup> supportProductTypeGroups,
                                   TileReceiver<NativeBuffer, String> tileReceiver,
                                   LatLngBounds layerBounds) {
        super(id, tileManager, dataProvider, tileDownloadCalculator, primaryProductTypeGroup,
                supportProductTypeGroups, tileReceiver, layerBounds);
    }

    @Override
    public void onProductInfoUpdated() {
        super.onProductInfoUpdated();
        // Only marks stale; no request is issued here.
        markStale();
    }

    @Override
    public void updateScreenBounds(ScreenBounds screenBounds) {
        super.updateScreenBounds(screenBounds);
        // markStale must run before requestNewDataIfStale, so every bounds change reaches the
        // request step.
        markStale();
        requestNewDataIfStale();
    }

    @Override
    public void updateCurrentTime(long newTime, @Nullable Long newNextTime) {
        // Repeated calls with a time pair that isNewTime rejects return early, before the base
        // update, the stale mark and the request.
        if (!isNewTime(newTime, newNextTime)) {
            return;
        }
        super.updateCurrentTime(newTime, newNextTime);
        markStale();
        requestNewDataIfStale();
    }

    @Override
    protected List<Long> getTimesForRequest(long timeWithoutOffset) {
        // A null display time yields an empty list, so nothing is requested for that time;
        // otherwise exactly one time is returned.
        final Long loadTime = primaryProductGroup.getTileDisplayTime(timeWithoutOffset);
        return loadTime != null ? Collections.singletonList(loadTime) : Collections.emptyList();
    }

    @Override
    protected List<Long> getDownloadTimes() {
        // For example, currentTime 1000 with nextTime null gives [1000]; with nextTime 2000 it
        // gives [1000, 2000].
        return nextTime == null ? Collections.singletonList(currentTime) :
                Arrays.asList(currentTime, nextTime);
    }
}
