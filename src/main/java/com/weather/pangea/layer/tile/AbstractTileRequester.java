/*
 * Builds tile download requests from times chosen by subclasses and sends them through a
 * DataProvider. updateScreenBounds and updateCurrentTime supply the state, and requestNewData does
 * nothing until both bounds and a current time other than -1 are set. Each download time is then
 * mapped to a display time of the primary product group, repeated display times are dropped, and
 * every primary product unit is bundled with the support groups' units for its request time. A
 * filter backed by the tile manager skips tiles that are already loaded. createTileRequest builds
 * a similar request for given bounds and returns it without sending it.
 */
package com.weather.pangea.layer.tile;

import com.weather.pangea.dal.DataProvider;
import com.weather.pangea.dal.ProductDownloadUnit;
import com.weather.pangea.dal.RequestTime;
import com.weather.pangea.dal.TileDownloadCalculator;
import com.weather.pangea.dal.TileDownloadParameters;
import com.weather.pangea.dal.TileDownloadUnit;
import com.weather.pangea.dal.TileReceiver;
import com.weather.pangea.dal.TileRequest;
import com.weather.pangea.dal.TileRequestBuilder;
import com.weather.pangea.dal.TileRequestFilterer;
import com.weather.pangea.geom.LatLngBounds;
import com.weather.pangea.geom.ScreenBounds;
import com.weather.pangea.graphics.NativeBuffer;
import com.weather.pangea.internal.Preconditions;
import com.weather.pangea.layer.tile.internal.ProductTypeGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import javax.annotation.Nullable;

import net.jcip.annotations.NotThreadSafe;

/**
 * Requests tiles using the DataProvider API.
 * Subclasses supply the times for which tiles should be downloaded.
 */
@NotThreadSafe
public abstract class AbstractTileRequester implements RequestSupportTileRequester {
    private final String layerId;
    private final DataProvider<NativeBuffer> dataProvider;
    private final TileReceiver<NativeBuffer, String> receiver;
    private final TileRequestFilterer<String> filterer;
    private final TileDownloadCalculator downloadCalculator;
    private final Collection<ProductTypeGroup> supportProductGroups;
    private final LatLngBounds layerBounds;

    /**
     * The time after currentTime, if any; isNewTime compares new values against it.
     */
    @Nullable
    protected Long nextTime;

    /**
     * -1 means no time has been set yet, which makes hasInvalidState true.
     */
    protected long currentTime = -1;
    protected final ProductTypeGroup primaryProductGroup;

    private ScreenBounds currentScreenBounds;
    /**
     * Set by markStale. Cleared only when requestNewData actually has download units to send.
     */
    private boolean requestIsStale;

    protected AbstractTileRequester(final String layerId,
            final TileManager tileManager,
            final DataProvider<NativeBuffer> dataProvider,
            final TileDownloadCalculator downloadCalculator,
            final ProductTypeGroup primaryProductGroup,
            final Collection<ProductTypeGroup> supportProductGroups,
            final TileReceiver<NativeBuffer, String> receiver,
            final LatLngBounds layerBounds) {
        // Checked here but not stored directly: the groups are copied below, and tileManager is
        // only wrapped by the filter.
        Preconditions.checkNotNull(supportProductGroups, "supportProductGroups cannot be null");
        Preconditions.checkNotNull(tileManager, "tileManager cannot be null");
        this.receiver = Preconditions.checkNotNull(receiver, "receiver cannot be null");

        this.layerId = Preconditions.checkNotNull(layerId, "layerId cannot be null");
        this.dataProvider = Preconditions.checkNotNull(dataProvider, "dataProvider cannot be null");
        this.filterer = new TileLoadedRequestFilter(tileManager);
        this.primaryProductGroup = Preconditions.checkNotNull(primaryProductGroup, "primaryProductGroup cannot be null");
        this.downloadCalculator = Preconditions.checkNotNull(downloadCalculator, "downloadCalculator cannot be null");
        // Copied and wrapped read-only, so later changes to the caller's collection have no effect
        // here.
        this.supportProductGroups = Collections.unmodifiableCollection(new ArrayList<>(supportProductGroups));
        this.layerBounds = Preconditions.checkNotNull(layerBounds, "layerBounds cannot be null");
    }

    @Override
    public void updateScreenBounds(ScreenBounds bounds) {
        this.currentScreenBounds = Preconditions.checkNotNull(bounds, "bounds cannot be null");
    }

    @Override
    public void updateCurrentTime(final long currentTime, @Nullable Long nextTime) {
        this.currentTime = currentTime;
        this.nextTime = nextTime;
    }

    /**
     * A null newNextTime never counts as a change. Example: with current 100 and next 200,
     * isNewTime(100, null) is false, isNewTime(100, 300) is true and isNewTime(150, 200) is true.
     */
    protected boolean isNewTime(final long newTime, @Nullable Long newNextTime) {
        boolean hasNextTimeChanged = newNextTime != null && !newNextTime.equals(nextTime);

        return currentTime != newTime || hasNextTimeChanged;
    }

    @Override
    public void requestNewDataIfStale() {
        if (!requestIsStale) {
            return;
        }
        requestNewData();
    }

    @Override
    public void requestNewData() {
        if (hasInvalidState()) {
            return;
        }
        final List<TileDownloadUnit> downloadUnits = getDownloadUnits();
        // Returns before the stale flag is cleared, so a stale request is sent by a later call
        // once units exist.
        if( downloadUnits.isEmpty() ){
            return;
        }
        requestIsStale = false;

        final int targetLevelOfDetail = primaryProductGroup.getTargetLevelOfDetail(downloadCalculator, currentScreenBounds);
        final TileRequest request = new TileRequestBuilder(layerId, currentScreenBounds)
            .addAllTilesToDownload(downloadUnits)
            .setTargetLevelOfDetail(targetLevelOfDetail)
            .setLayerBounds(layerBounds)
            .build();
        dataProvider.downloadTiles(request, receiver, filterer, downloadCalculator, "");
    }

    /**
     * Example: the primary group yields 2 units for the display time, and 1 support group yields 1
     * unit per request time. The result is 2 TileDownloadUnits with 2 products each, at positions
     * 0 and 1.
     */
    private Collection<TileDownloadUnit> getDownloadUnitsForTime(final long displayTime) {
        List<ProductDownloadUnit> productDownloadRequestForPrimaryGroup = primaryProductGroup
            .createDownloadRequest(displayTime);
        Collection<TileDownloadUnit> tileDownloadUnits = new ArrayList<>(productDownloadRequestForPrimaryGroup.size());
        int position = 0;
        for (ProductDownloadUnit primaryToDownload : productDownloadRequestForPrimaryGroup) {
            final List<ProductDownloadUnit> downloadRequests = new ArrayList<>(supportProductGroups.size() + 1);
            downloadRequests.add(primaryToDownload);

            // Support groups are asked for the primary unit's request time, not for displayTime,
            // so their products line up with that primary product.
            long requestTime = primaryToDownload.getRequestTime().getTime();
            for (ProductTypeGroup productTypeGroup : supportProductGroups) {
                downloadRequests.addAll(productTypeGroup.createDownloadRequest(requestTime));
            }
            Long runTime = primaryToDownload.getRequestTime().getRunTime();

            // The run time is taken from the primary unit. Position counts from 0 within each
            // display time.
            tileDownloadUnits.add(new TileDownloadUnit(new RequestTime(requestTime, runTime), downloadRequests, position++));
        }
        return tileDownloadUnits;
    }

    private List<TileDownloadUnit> getDownloadUnits() {
        final List<TileDownloadUnit> downloadRequests = new ArrayList<>();
        final List<Long> timesToDownload = getDownloadTimes();
        // Tracks display times already handled. Example: download times 100 and 105 that both map
        // to display time 100 produce units only once.
        final Collection<Long> displayTimeCache = new HashSet<>(timesToDownload.size());
        for (final Long time : timesToDownload) {
            final Long tileDisplayTime = primaryProductGroup.getTileDisplayTime(time);
            // Times with no display time in the primary group are skipped.
            if (tileDisplayTime != null && displayTimeCache.add(tileDisplayTime)) {
                downloadRequests.addAll(getDownloadUnitsForTime(tileDisplayTime));
            }
        }
        return downloadRequests;
    }

    private boolean hasInvalidState() {
        return currentScreenBounds == null || currentTime == -1;
    }

    protected void markStale() {
        this.requestIsStale = true;
    }

    @Override
    public void onProductInfoUpdated() {
    }

    @Override
    public TileRequest createTileRequest(final ScreenBounds screenBounds, long maxTime) {
        final List<TileDownloadUnit> downloadRequests = new ArrayList<>();
        // Unlike requestNewData, these times go straight to getDownloadUnitsForTime, with no
        // display-time mapping and no duplicate check.
        final List<Long> times = getTimesForRequest(maxTime);
        for (final Long time : times) {
            downloadRequests.addAll(getDownloadUnitsForTime(time));
        }

        final int targetLevelOfDetail = primaryProductGroup.getTargetLevelOfDetail(downloadCalculator, screenBounds);

        // Returns null when there is nothing to download, or when the primary group gives -1 as
        // the level of detail.
        if (!downloadRequests.isEmpty() && targetLevelOfDetail != -1) {
            return new TileRequestBuilder(layerId, screenBounds)
                    .addAllTilesToDownload(downloadRequests)
                    .setTargetLevelOfDetail(targetLevelOfDetail)
                    .build();
        } else {
            return null;
        }
    }

    @Override
    public DataProvider<NativeBuffer> getDataProvider() {
        return dataProvider;
    }

    @Override
    public void register() {

    }

    @Override
    public void unregister() {

    }

    TileDownloadCalculator getDownloadCalculator() { return downloadCalculator; }
    TileReceiver<NativeBuffer, String> getReceiver() { return receiver; }
    LatLngBounds getLayerBounds() { return layerBounds; }

    /**
     * Computes the times for which tiles should be downloaded.
     *
     * @return the times to download
     */
    protected abstract List<Long> getDownloadTimes();

    /**
     * Computes the times to include in a tile request up to the given time.
     *
     * @return the times to request
     */
    protected abstract List<Long> getTimesForRequest(long maxInputTime);

    /**
     * A download is needed only when the tile manager reports the tile as not loaded for that
     * product type and request time.
     */
    private static class TileLoadedRequestFilter implements TileRequestFilterer<String> {
        private final TileManager tileManager;

        TileLoadedRequestFilter(TileManager tileManager) {
            this.tileManager = tileManager;
        }

        @Override
        public boolean isDownloadNeeded(final TileDownloadParameters parameters, final String layerId) {
            return !tileManager.isTileLoaded(
                    parameters.getTile(),
                    parameters.getProductDownloadUnit().getProduct().getType(),
                    parameters.getTileRequestTime().getTime()
            );
        }
    }
}
