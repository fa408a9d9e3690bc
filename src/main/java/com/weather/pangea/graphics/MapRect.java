/*
 * Holds the four projected coordinates of a rectangle and gives it value equality, hashing and a
 * readable form.
 */
package com.weather.pangea.graphics;

import javax.annotation.Nullable;

import net.jcip.annotations.Immutable;

/**
 * A rectangle in the graphics engine's projected coordinates, in the order the native calls take
 * it: top, right, bottom, left.
 */
@Immutable
public class MapRect {
    private final float top;
    private final float right;
    private final float bottom;
    private final float left;

    /**
     * Values are stored as given; the constructor does not check that top lies above bottom or
     * right beyond left.
     */
    public MapRect(float top, float right, float bottom, float left) {
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.left = left;
    }

    public float getTop() {
        return top;
    }

    public float getRight() {
        return right;
    }

    public float getBottom() {
        return bottom;
    }

    public float getLeft() {
        return left;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        MapRect that = (MapRect) o;
        // Float.compare treats NaN as equal to itself and 0.0 as different from -0.0, matching the
        // bit patterns hashed below, so equal rectangles always hash alike.
        return Float.compare(that.top, top) == 0 && Float.compare(that.right, right) == 0
            && Float.compare(that.bottom, bottom) == 0 && Float.compare(that.left, left) == 0;
    }

    @Override
    public int hashCode() {
        int result = Float.floatToIntBits(top);
        result = 31 * result + Float.floatToIntBits(right);
        result = 31 * result + Float.floatToIntBits(bottom);
        return 31 * result + Float.floatToIntBits(left);
    }

    @Override
    public String toString() {
        return "MapRect{top=" + top + ", right=" + right + ", bottom=" + bottom + ", left=" + left + '}';
    }
}
