package com.weather.pangea.mapbox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.jcip.annotations.NotThreadSafe;

/**
 * The Mapbox style layers of a pangea renderer, in drawing order (the topmost last).
 */
@NotThreadSafe
public class LayerGroup {
    private final List<LayerGroupNode> children = new ArrayList<>();

    public void add(LayerGroupItem item) {
        children.add(item);
    }

    public void clearChildren() {
        children.clear();
    }

    public List<LayerGroupNode> getOrderedItems() {
        // A read-only view, so later adds and clears show through it.
        return Collections.unmodifiableList(children);
    }

    /**
     * @return the ids of the group's style layers, in drawing order
     */
    public List<String> getIds() {
        List<String> ids = new ArrayList<>(children.size());
        for (LayerGroupNode child : children) {
            // The cast holds because add only takes a LayerGroupItem.
            ids.add(((LayerGroupItem) child).getLayer().getId());
        }
        return ids;
    }
}
