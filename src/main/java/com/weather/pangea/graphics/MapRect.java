package com.weather.pangea.graphics;

import net.jcip.annotations.Immutable;

/**
 * A rectangle in projected map space (or in screen space), given by its edges in the order the
 * native engine takes them: top, right, bottom, left.
 */
@Immutable
public final class MapRect {

    private final float top;
    private final float right;
    private final float bottom;
    private final float left;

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
}
