package com.belronor.android.framework.app.analytics;

import com.belronor.android.framework.log.ALog;

import java.util.Map;

/**
 * Receives the app's analytics events. This app sends them to no analytics service: each event is
 * written to the log with its parameters.
 */
public class AnalyticsProvider {

    /**
     * Reports an event with optional parameters (may be null).
     */
    public void onEvent(AnalyticEvent event, Map<String, String> params) {
        // With null parameters only the event name is logged; otherwise the map's text follows,
        // such as " {key=value}".
        ALog.i.tagMsg(this, "event ", event, params == null ? "" : " " + params);
    }

    /**
     * Reports that the user turned a map layer on or off.
     */
    public void onLayerSelection(String layerName, boolean selected) {
        // Only logged; no analytics service receives it.
        ALog.i.tagMsg(this, "layer ", layerName, selected ? " selected" : " deselected");
    }
}
