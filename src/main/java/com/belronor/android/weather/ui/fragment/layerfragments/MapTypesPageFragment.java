/*
 * Fills a scrolling column with one text row per raster layer or per available geo overlay, read
 * from the map settings of one settings mode, depending on the map type kept in the fragment's
 * arguments. newInstance writes the type and mode into the arguments and onCreate reads them back,
 * so the page has to be made through newInstance. onCreateView builds the empty column and fills
 * it through updateItems. A row tap applies its choice, tells the listener, then rebuilds every
 * row so the highlight follows the settings.
 */
package com.belronor.android.weather.ui.fragment.layerfragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belronor.android.framework.app.WSIApp;
import com.belronor.android.framework.app.settings.WSIAppSettingsManager;
import com.belronor.android.weather.R;
import com.belronor.mapsdk.map.WSIMapType;
import com.belronor.wxlib.map.settings.geodata.GeoOverlay;
import com.belronor.wxlib.map.settings.geodata.WSIMapGeoDataOverlaySettings;
import com.belronor.wxlib.map.settings.rasterlayer.Layer;
import com.belronor.wxlib.map.settings.rasterlayer.WSIMapRasterLayerOverlaySettings;

/**
 * A page of the map settings panel: the raster layers or the geo overlays of the map settings of
 * a settings mode, one row each, the chosen ones highlighted. A tap on a layer makes it the current
 * layer; a tap on an overlay switches it on or off; either tells the map type changed listener.
 */
public class MapTypesPageFragment extends Fragment {

    /**
     * Hears a choice on a page of the given map type.
     */
    public interface OnMapTypeChangedListener {
        void onMapTypeChanged(WSIMapType mapType);
    }

    /**
     * The map type is stored by its enum name, so onCreate can turn it back with valueOf.
     */
    private static final String ARG_MAP_TYPE = "map_type";
    private static final String ARG_SETTINGS_MODE = "settings_mode";

    private WSIMapType mMapType;
    private int mSettingsMode;
    /**
     * Null while the page has no view; updateItems checks it, so a call from the pager adapter
     * then does nothing.
     */
    private LinearLayout mItems;
    private OnMapTypeChangedListener mOnMapTypeChangedListener;

    public static MapTypesPageFragment newInstance(WSIMapType mapType, int settingsMode) {
        final Bundle args = new Bundle(2);
        args.putString(ARG_MAP_TYPE, mapType.name());
        args.putInt(ARG_SETTINGS_MODE, settingsMode);
        final MapTypesPageFragment page = new MapTypesPageFragment();
        page.setArguments(args);
        return page;
    }

    void setOnMapTypeChangedListener(OnMapTypeChangedListener listener) {
        mOnMapTypeChangedListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is null unless newInstance set it, and valueOf throws if the stored name
        // matches no constant.
        mMapType = WSIMapType.valueOf(getArguments().getString(ARG_MAP_TYPE));
        mSettingsMode = getArguments().getInt(ARG_SETTINGS_MODE);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ScrollView scrollView = new ScrollView(inflater.getContext());
        mItems = new LinearLayout(inflater.getContext());
        mItems.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(mItems);
        // mItems is already set here, so updateItems does not return early and the first rows
        // appear with the view.
        updateItems();
        return scrollView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // From here until the next onCreateView, updateItems returns without drawing.
        mItems = null;
    }

    /**
     * Shows the rows again, with what the map settings have chosen now.
     */
    void updateItems() {
        if (mItems == null) {
            return;
        }
        // Clearing first keeps a rebuild from doubling the rows; each call leaves exactly one row
        // per layer or overlay.
        mItems.removeAllViews();
        final Context context = mItems.getContext();
        final WSIAppSettingsManager settingsManager = WSIApp.from(context).getSettingsManager();
        // Any type other than RASTER_LAYERS shows the geo overlays.
        if (mMapType == WSIMapType.RASTER_LAYERS) {
            final WSIMapRasterLayerOverlaySettings layerSettings =
                    settingsManager.getMapSettings(WSIMapRasterLayerOverlaySettings.class, mSettingsMode);
            for (final Layer layer : layerSettings.getLayers()) {
                // A layer is highlighted when it equals the current layer, so with no current
                // layer no row is highlighted.
                addRow(layer.getName(context), layer.equals(layerSettings.getCurrentLayer()), () -> {
                    layerSettings.setCurrentMapLayer(layer);
                    WSIApp.from(context).getAnalyticsProvider().onLayerSelection(layer.getName(context), true);
                });
            }
        } else {
            final WSIMapGeoDataOverlaySettings overlaySettings =
                    settingsManager.getMapSettings(WSIMapGeoDataOverlaySettings.class, mSettingsMode);
            for (final GeoOverlay overlay : overlaySettings.getGeoOverlays().getAvailableGeoOverlays()) {
                // The state is read when the row is built and the tap sets its opposite; because
                // every tap rebuilds the rows, the captured value matches what is shown. For
                // example, an overlay that is off is drawn grey, a tap calls
                // setGeoOverlayEnabled(overlay, true, null), and the rebuilt row is highlighted.
                final boolean enabled = overlaySettings.isGeoOverlayEnabled(overlay);
                addRow(overlay.getName(context), enabled,
                        () -> overlaySettings.setGeoOverlayEnabled(overlay, !enabled, null));
            }
        }
    }

    private void addRow(String name, boolean chosen, Runnable choice) {
        final Context context = mItems.getContext();
        final TextView row = new TextView(context);
        // The same padding on all four sides, twice the map control margin.
        final int padding = context.getResources().getDimensionPixelSize(R.dimen.map_control_margin) * 2;
        row.setPadding(padding, padding, padding, padding);
        row.setText(name);
        // Chosen rows get white text on the selected colour; the others get light grey on the
        // plain colour.
        row.setTextColor(ContextCompat.getColor(context, chosen ? R.color.white : R.color.standardLightGreyColor));
        row.setBackgroundColor(ContextCompat.getColor(context, chosen ? R.color.map_quick_pick_selected : R.color.map_quick_pick));
        row.setOnClickListener(v -> {
            // The choice runs first, so the listener and the rebuild both see the new settings.
            choice.run();
            if (mOnMapTypeChangedListener != null) {
                mOnMapTypeChangedListener.onMapTypeChanged(mMapType);
            }
            updateItems();
        });
        mItems.addView(row);
    }
}
