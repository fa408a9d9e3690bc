/*
 * Drives a data feature layer from animation time. A time listener, registered on the event bus
 * alongside the base layer, calls requestNewDataIfStale on every time callback. Each call rebuilds
 * the loading bucket's current and loading requests, adds features, posts a LayerTimeChangeEvent,
 * and asks for tile downloads for the loading time plus any prefetch time. The loading bucket is
 * the one the builder created, used here as the animating variant.
 */
package com.weather.pangea.layer.overlay;

import com.weather.pangea.dal.RequestTime;
import com.weather.pangea.dal.TileDownloadUnit;
import com.weather.pangea.event.LayerTimeChangeEvent;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.annotation.CheckForNull;

/**
 * Animating {@link DataFeatureLayer}.
 */
public class AnimatingFeatureLayer extends DataFeatureLayer {

    /**
     * Passed to the bucket as the current request time when no request times cover the current
     * time.
     */
    private static final long NO_DATA_TIME = -1L;
    /**
     * The cast relies on AnimatingFeatureLayerBuilder.createLoadingBucket creating an
     * AnimatingFeatureLoadingBucket.
     */
    private final AnimatingFeatureLoadingBucket loadingBucket;
    private final AnimationTimeListener timeListener;

    AnimatingFeatureLayer(AnimatingFeatureLayerBuilder builder) {
        super(builder);
        loadingBucket = (AnimatingFeatureLoadingBucket) builder.getLoadingBucket();
        timeListener = new AnimationTimeListener(new AnimationTimeListener.OnTimeChangeListener() {
            @Override
            public void onTimeChange() {
                // Every callback from the listener recomputes all requests; it does not compare
                // against the previous times.
                requestNewDataIfStale();
            }
        });
    }

    @Override
    @CheckForNull
    public Long getCurrentTime() {
        // Before any time event arrives the listener returns -1.
        return timeListener.getCurrentTime();
    }

    @Override
    protected void requestNewDataIfStale() {
        long time = dataFeatureTimesCalculator.getCurrentTimeFromAnimatingTime(timeListener.getCurrentTime());
        Collection<RequestTime> requestTimes = dataFeatureTimesCalculator.generateRequestTimesFromTime(time);
        // With no request times the bucket gets NO_DATA_TIME; for example, an empty collection for
        // time 5000 stores -1 instead of 5000.
        loadingBucket.setCurrentRequest(requestTimes.isEmpty() ? NO_DATA_TIME : time, requestTimes);
        addFeatures();
        eventBus.post(new LayerTimeChangeEvent(this, time));

        // Equals the current time after a TimeChangedEvent, but during a frame change it is the
        // new frame's time.
        long loadingTime = timeListener.getLoadingTime();
        Collection<RequestTime> loadingRequestTimes = dataFeatureTimesCalculator.generateRequestTimesFromTime(loadingTime);
        List<TileDownloadUnit> tileDownloadUnits = dataFeatureTimesCalculator.getDownloadUnitsForTime(loadingTime, 0);
        loadingBucket.setLoadingRequest(loadingRequestTimes);

        Long prefetchTime = timeListener.getPrefetchTime();
        if (prefetchTime != null) {
            List<TileDownloadUnit> prefetchDownloadUnits = dataFeatureTimesCalculator.getDownloadUnitsForTime(prefetchTime, 1);
            // Prefetch units whose request time is already in the loading request times are
            // dropped, so a tile time is not asked for twice in one call.
            filterPrefetch(prefetchDownloadUnits, loadingRequestTimes);
            tileDownloadUnits.addAll(prefetchDownloadUnits);
        }
        // One request covers the loading units and the filtered prefetch units.
        requestData(tileDownloadUnits);
    }

    /**
     * Remove download units already requested for the loading time from the prefetch request.
     * @param downloadUnits The prefetch download units to be filtered
     * @param requestTimes The request times used by the current loading time
     */
    private void filterPrefetch(Iterable<TileDownloadUnit> downloadUnits, Collection<RequestTime> requestTimes) {
        // The iterator's remove is used so units can be dropped while walking; the iterable must
        // support removal.
        Iterator<TileDownloadUnit> prefetchDownloadUnitIterator = downloadUnits.iterator();
        while (prefetchDownloadUnitIterator.hasNext()) {
            TileDownloadUnit tileDownloadUnit = prefetchDownloadUnitIterator.next();
            if (requestTimes.contains(tileDownloadUnit.getTileRequestTime())) {
                prefetchDownloadUnitIterator.remove();
            }
        }
    }

    @Override
    public void register() {
        super.register();
        // The listener is registered after the base registration.
        eventBus.register(timeListener);
    }

    @Override
    public void unregister() {
        // Unregisters in the reverse order of register.
        eventBus.unregister(timeListener);
        super.unregister();
    }

    @Override
    public boolean isAnimating() {
        return true;
    }

}
