package com.garrotor.advert.vrvtypes;

import android.support.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A size and offset, in dp, that a creative asks its ad view to take.
 */
public final class ResizeBounds {
    private final int x;
    private final int y;
    private final int width;
    private final int height;

    public ResizeBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** The bounds as the page scripts read them: {@code {"x","y","width","height"}}. */
    public String getJson() throws JSONException {
        // For example {"x":0,"y":50,"width":320,"height":250}.
        return new JSONObject().put("x", x).put("y", y).put("width", width).put("height", height).toString();
    }

    /** The bounds' JSON, or {@code null} when there are none. */
    public static String toJson(@Nullable ResizeBounds bounds) {
        try {
            // Gives the four-letter text "null", a JSON literal rather than a Java null, both
            // without bounds and when serialising fails, so the result can be put straight into
            // script source.
            return bounds != null ? bounds.getJson() : "null";
        } catch (JSONException e) {
            return "null";
        }
    }
}
