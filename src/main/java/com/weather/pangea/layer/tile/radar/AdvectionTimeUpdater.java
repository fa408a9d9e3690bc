package com.weather.pangea.layer.tile.radar;

import com.weather.pangea.geom.LatLngBounds;
import com.weather.pangea.geom.ScreenBounds;
import com.weather.pangea.internal.Preconditions;
import com.weather.pangea.layer.tile.TileTimeFinder;
import com.weather.pangea.layer.tile.internal.ProductTime;
import com.weather.pangea.layer.tile.internal.ProductTypeGroup;
import com.weather.pangea.util.ObjectUtils;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import net.jcip.annotations.NotThreadSafe;

/**
 * Works out the {@link AdvectionTime} of a time from the frames loaded in the radar and motion
 * caches over the screen bounds: the frame before is the radar product's frame of the time, once it
 * is loaded; the next frame is the first loaded one after it, when a frame delay is given no later
 * than the next animation frame (the time plus the delay). The updates return the advection time, or null while no time is set;
 * {@link #onDataChange(long)} returns null when nothing changed.
 */
@NotThreadSafe
class AdvectionTimeUpdater {
    private final TileTimeFinder timeFinder;
    private final ProductTypeGroup productTypeGroup;

    /**
     * -1 until a level of detail is set; no frames are looked up while the data level is below 0.
     */
    private int dataLod = -1;
    private int motionLod = -1;
    @Nullable private LatLngBounds bounds;
    private boolean hasTime;
    private long time;
    private long frameDelay;
    /**
     * Data changes are followed unless turned off.
     */
    private boolean refreshAfterDataChanges = true;
    @Nullable private AdvectionTime advectionTime;

    AdvectionTimeUpdater(TileTimeFinder timeFinder, ProductTypeGroup productTypeGroup) {
        this.timeFinder = Preconditions.checkNotNull(timeFinder, "timeFinder cannot be null");
        this.productTypeGroup = Preconditions.checkNotNull(productTypeGroup, "productTypeGroup cannot be null");
    }

    @CheckForNull
    AdvectionTime setDataLod(int lod) {
        dataLod = lod;
        return update();
    }

    @CheckForNull
    AdvectionTime setMotionLod(int lod) {
        motionLod = lod;
        return update();
    }

    int getDataLod() {
        return dataLod;
    }

    /**
     * @param time the time to show
     * @param frameDelay the time to the next animation frame, or 0
     */
    @CheckForNull
    AdvectionTime updateTime(long time, long frameDelay) {
        hasTime = true;
        this.time = time;
        this.frameDelay = frameDelay;
        return update();
    }

    @CheckForNull
    AdvectionTime updateTime() {
        return update();
    }

    @CheckForNull
    AdvectionTime updateScreenBounds(ScreenBounds screenBounds, int dataLod, int motionLod) {
        // Only the geographic bounds are kept from the screen bounds.
        bounds = screenBounds.getBounds();
        this.dataLod = dataLod;
        this.motionLod = motionLod;
        return update();
    }

    /**
     * @return the new advection time, or null when it is the same or data changes are not followed
     */
    @CheckForNull
    AdvectionTime onDataChange(long dataTime) {
        // Nothing is recomputed while data changes are not followed.
        if (!refreshAfterDataChanges) {
            return null;
        }
        final AdvectionTime previous = advectionTime;
        final AdvectionTime current = update();
        // Reports only a change. After invalidate the previous value is null, so any computed time
        // is reported.
        return ObjectUtils.equalsWithNull(previous, current) ? null : current;
    }

    /**
     * Forgets the last advection time, so the next data change reports one.
     */
    void invalidate() {
        advectionTime = null;
    }

    void setRefreshAfterDataChanges(boolean refreshAfterDataChanges) {
        this.refreshAfterDataChanges = refreshAfterDataChanges;
    }

    @CheckForNull
    private AdvectionTime update() {
        // Without a time set there is nothing to compute, and the stored value becomes null too.
        advectionTime = hasTime ? computeAdvectionTime() : null;
        return advectionTime;
    }

    private AdvectionTime computeAdvectionTime() {
        // No bounds or data level yet: the exact time is kept, with no frames.
        if (bounds == null || dataLod < 0) {
            return new AdvectionTime(-1, time, -1);
        }
        // Frames are looked up at the higher of the two levels, e.g. data 5 and motion 3 search
        // level 5.
        final int lod = Math.max(dataLod, motionLod);
        final Long before = timeFinder.findLoadedTimeAtOrBefore(bounds, lod, time);
        final Long frame = getFrameTime();
        // A loaded frame older than the product's own frame for the time is not shown. E.g. time
        // 100, product frames 60 and 90, only 60 loaded: 60 < 90, so nothing. With no product
        // frame, any loaded frame is taken.
        if (before == null || frame != null && before < frame) {
            return new AdvectionTime(-1, time, -1);
        }
        // Starting at before + 1 keeps the next frame strictly after the before frame.
        Long next = timeFinder.findLoadedTimeAtOrAfter(bounds, lod, before + 1);
        // With no delay (0), any later frame is kept. E.g. time 100 and delay 30 drop a next frame
        // at 140, since 140 > 130.
        if (next != null && frameDelay > 0 && next > time + frameDelay) {
            next = null;
        }
        return new AdvectionTime(before, time, next == null ? -1 : next);
    }

    /**
     * @return the last frame of the radar product at or before the time, or null
     */
    @CheckForNull
    private Long getFrameTime() {
        Long frame = null;
        // getAllTimes is sorted, so the first later time ends the search.
        for (ProductTime productTime : productTypeGroup.getAllTimes()) {
            if (productTime.getTime() > time) {
                break;
            }
            frame = productTime.getTime();
        }
        return frame;
    }
}
