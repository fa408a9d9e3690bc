package com.belronor.mapsdk.map;

/**
 * The times of the active raster layer's loop: its first and last frame times and the time between
 * two frames, in milliseconds. Equal loops have equal hash codes, so a new hash code means a new
 * loop.
 */
public class WSIRasterLayerLoopTimes {

    public final long startMilli;
    public final long endMilli;
    public final long stepMilli;

    public WSIRasterLayerLoopTimes(final long startMilli, final long endMilli, final long stepMilli) {
        this.startMilli = startMilli;
        this.endMilli = endMilli;
        this.stepMilli = stepMilli;
    }

    @Override
    public int hashCode() {
        // Different loops can share a hash code, so only equals settles whether two loops are the
        // same.
        int result = Long.valueOf(startMilli).hashCode();
        result = 31 * result + Long.valueOf(endMilli).hashCode();
        return 31 * result + Long.valueOf(stepMilli).hashCode();
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        final WSIRasterLayerLoopTimes other = (WSIRasterLayerLoopTimes) obj;
        // Compares the same three fields hashCode mixes; a new field belongs in both.
        return startMilli == other.startMilli && endMilli == other.endMilli && stepMilli == other.stepMilli;
    }

    @Override
    public String toString() {
        return "WSIRasterLayerLoopTimes start=" + startMilli + " end=" + endMilli + " step=" + stepMilli;
    }
}
