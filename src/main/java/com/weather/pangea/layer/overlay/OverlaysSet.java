package com.weather.pangea.layer.overlay;

import com.weather.pangea.internal.Preconditions;
import com.weather.pangea.model.overlay.Overlay;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import net.jcip.annotations.NotThreadSafe;

import org.greenrobot.eventbus.EventBus;

/**
 * The overlays an {@link OverlayLayer} shows, each once, in the order they were added.
 */
@NotThreadSafe
class OverlaysSet {
    /**
     * The linked set keeps insertion order and drops duplicates, so re-adding an overlay already
     * present leaves it at its first position.
     */
    private final Set<Overlay> overlays = new LinkedHashSet<>();

    /**
     * @param eventBus the map's event bus (the set posts nothing on it)
     */
    OverlaysSet(EventBus eventBus) {
        Preconditions.checkNotNull(eventBus, "eventBus cannot be null");
    }

    /**
     * The set is cleared before adding, so an empty collection leaves no overlays.
     */
    void replaceOverlays(Collection<? extends Overlay> newOverlays) {
        overlays.clear();
        overlays.addAll(newOverlays);
    }

    void addOverlays(Collection<? extends Overlay> toAdd) {
        overlays.addAll(toAdd);
    }

    void removeOverlays(Collection<? extends Overlay> toRemove) {
        overlays.removeAll(toRemove);
    }
}
