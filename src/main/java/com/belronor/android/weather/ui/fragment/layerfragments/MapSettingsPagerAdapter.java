package com.belronor.android.weather.ui.fragment.layerfragments;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.belronor.android.weather.R;
import com.belronor.mapsdk.map.WSIMapType;

/**
 * The pages of the map settings panel: one a map type ({@link WSIMapType}), titled by it, each
 * listing what that type offers for the map settings of the given settings mode.
 */
public class MapSettingsPagerAdapter extends FragmentStatePagerAdapter {

    private final Context mContext;
    private final int mSettingsMode;
    /**
     * Pages that exist now, by position. instantiateItem fills it and destroyItem empties it, so
     * broadcasts reach only live pages.
     */
    private final SparseArray<MapTypesPageFragment> mPages = new SparseArray<>();
    private MapTypesPageFragment.OnMapTypeChangedListener mOnMapTypeChangedListener;

    public MapSettingsPagerAdapter(FragmentManager fragmentManager, Context context, int settingsMode) {
        super(fragmentManager);
        // Holds the application context, so the adapter never keeps the activity.
        mContext = context.getApplicationContext();
        mSettingsMode = settingsMode;
    }

    /**
     * Sets the listener that hears a choice on any page.
     */
    public void setOnMapTypeChangedListener(MapTypesPageFragment.OnMapTypeChangedListener listener) {
        mOnMapTypeChangedListener = listener;
        for (int i = 0; i < mPages.size(); i++) {
            mPages.valueAt(i).setOnMapTypeChangedListener(listener);
        }
    }

    /**
     * Shows again on each page what is chosen in the map settings.
     */
    public void notifyItemsUpdate() {
        for (int i = 0; i < mPages.size(); i++) {
            mPages.valueAt(i).updateItems();
        }
    }

    @Override
    public Fragment getItem(int position) {
        // One page per WSIMapType in enum order; the position indexes values().
        return MapTypesPageFragment.newInstance(WSIMapType.values()[position], mSettingsMode);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final MapTypesPageFragment page = (MapTypesPageFragment) super.instantiateItem(container, position);
        // Set on every instantiation, not in getItem, so a page the adapter already held also gets
        // the current listener.
        page.setOnMapTypeChangedListener(mOnMapTypeChangedListener);
        mPages.put(position, page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        mPages.remove(position);
        super.destroyItem(container, position, object);
    }

    @Override
    public int getCount() {
        return WSIMapType.values().length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Every type other than RASTER_LAYERS takes the overlays title.
        return mContext.getString(WSIMapType.values()[position] == WSIMapType.RASTER_LAYERS
                ? R.string.map_type_layers : R.string.map_type_overlays);
    }
}
