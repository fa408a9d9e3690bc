package com.weather.pangea.model.overlay;

import android.graphics.drawable.Drawable;

import com.weather.pangea.internal.Preconditions;

import javax.annotation.Nullable;

import net.jcip.annotations.Immutable;

/**
 * An image drawn at a point of the map, at a size in pixels. Icons are equal when they draw the same
 * drawable at the same size, so renderers can share one image among them.
 */
@Immutable
public class Icon {
    private final Drawable drawable;
    private final int width;
    private final int height;

    public Icon(Drawable drawable, int width, int height) {
        this.drawable = Preconditions.checkNotNull(drawable, "drawable cannot be null");
        // Zero or negative sizes are rejected.
        Preconditions.checkArgument(width > 0 && height > 0, "icon size must be positive, was %sx%s", width, height);
        this.width = width;
        this.height = height;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Icon icon = (Icon) o;
        // Drawable does not define equals, so unless a subclass does, icons match only when they
        // share the same drawable object.
        return width == icon.width && height == icon.height && drawable.equals(icon.drawable);
    }

    @Override
    public int hashCode() {
        // The hash uses the same fields as equals.
        return 31 * (31 * drawable.hashCode() + width) + height;
    }
}
