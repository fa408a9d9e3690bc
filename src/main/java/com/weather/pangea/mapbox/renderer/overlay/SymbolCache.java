package com.weather.pangea.mapbox.renderer.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.weather.pangea.internal.Preconditions;
import com.weather.pangea.model.overlay.Icon;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.UUID;

import javax.annotation.CheckForNull;

import net.jcip.annotations.NotThreadSafe;

/**
 * This class maps {@link Icon}s to symbols.
 * <p>
 * This class uses weak references to the icons to determine when a symbol in the Mapbox api can be
 * cleaned up.
 */
@NotThreadSafe
class SymbolCache {
    /**
     * Each entry weakly holds an icon and keeps the map image id; once the icon is collected, the
     * image can be removed from the map.
     */
    private final Collection<CleanupReference> iconMappingReferences = new ArrayList<>();

    /**
     * Gets the id of a symbol for the given {@code icon}, adding the image to the map if needed.
     *
     * @param icon
     *     icon to get symbol id for.
     * @param mapbox
     *     map the image is registered with.
     * @return the id of symbol for a given icon that is known to the underlying rendering engine.
     */
    String getImage(Icon icon, MapboxMap mapbox) {
        // Images of collected icons are purged before each lookup, so the cache does not grow with
        // icons that are gone.
        cleanup(mapbox);

        String imageId = getId(icon, mapbox);
        if (imageId != null) {
            return imageId;
        }

        imageId = createNewImage(icon, mapbox);

        iconMappingReferences.add(new CleanupReference(icon, imageId));
        return imageId;
    }

    @CheckForNull
    private String getId(Icon icon, MapboxMap mapbox) {
        Iterator<CleanupReference> iterator = iconMappingReferences.iterator();
        while (iterator.hasNext()) {
            CleanupReference cleanupReference = iterator.next();
            Icon cachedIcon = cleanupReference.get();
            // An icon cleared between cleanup and this loop is purged here as well, which also
            // keeps equals from being called with null.
            if (cachedIcon == null) {
                mapbox.removeImage(cleanupReference.iconId);
                iterator.remove();
                continue;
            }

            // Matched by equals, not identity, so an equal but separate icon reuses the image that
            // already exists.
            if (icon.equals(cachedIcon)) {
                return cleanupReference.iconId;
            }
        }
        return null;
    }

    /**
     * Removes all images known by this cache from the provided mapbox instance and clears the cache.
     *
     * @param mapbox map to clean out.
     */
    void destroy(MapboxMap mapbox) {
        for (CleanupReference iconMapReference : iconMappingReferences) {
            mapbox.removeImage(iconMapReference.iconId);
        }
        // After destroy the cache is empty, and a later getImage adds images again.
        iconMappingReferences.clear();
    }

    private void cleanup(MapboxMap mapboxMap) {
        Iterator<CleanupReference> iterator = iconMappingReferences.iterator();
        while (iterator.hasNext()) {
            CleanupReference iconMapReference = iterator.next();
            if (iconMapReference.get() == null) {
                mapboxMap.removeImage(iconMapReference.iconId);
                iterator.remove();
            }
        }
    }

    /**
     * This simply resets the cache without removing the mappings from the map.
     */
    void reset() {
        // Use only when the map has already lost its images; otherwise they stay on the map with
        // nothing to remove them.
        iconMappingReferences.clear();
    }

    private String createNewImage(Icon icon, MapboxMap mapboxMap) {
        Drawable drawable = icon.getDrawable();
        Bitmap bitmap = null;
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
            // A bitmap whose size differs from the icon's size is redrawn at the icon's size
            // rather than scaled by the map.
            if (bitmap.getWidth() != icon.getWidth() || bitmap.getHeight() != icon.getHeight()) {
                bitmap = null;
            }
        }

        if (bitmap == null) {
            bitmap = drawableToBitmap(drawable, icon.getWidth(), icon.getHeight());
        }

        // A random UUID keeps names unique across caches sharing one map, e.g. "<uuid>_image".
        String symbolName = UUID.randomUUID() + "_image";
        mapboxMap.addImage(symbolName, bitmap);
        return symbolName;
    }

    private Bitmap drawableToBitmap(Drawable drawable, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Rect oldBounds = drawable.copyBounds();
        // The drawable's bounds are changed only while drawing and then restored, since callers
        // may rely on the old bounds.
        drawable.setBounds(new Rect(0, 0, width, height));
        drawable.draw(canvas);
        drawable.setBounds(oldBounds);
        return bitmap;
    }

    private static class CleanupReference extends WeakReference<Icon> {
        final String iconId;

        /**
         * Constructor.
         *
         * @param icon
         *     icon to use as a referent.
         * @param symbolName
         *     the name/id of the symbol in mapbox's internal cache.
         */
        CleanupReference(Icon icon, String symbolName) {
            super(icon);
            // The id is held strongly so the image can still be removed after the icon is
            // collected.
            this.iconId = Preconditions.checkNotNull(symbolName, "symbolName cannot be null");
        }
    }
}
