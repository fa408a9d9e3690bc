/*
 * A RecyclerView adapter base over the list it is given; it keeps that same list object, so the
 * item count and getItem always read it directly. Binding hands each holder its position and
 * location through bindData, and subclasses supply the holders.
 */
package com.belronor.android.weather.ui.fragment.locationfragments;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.View;

import com.belronor.android.framework.app.settings.location.WSILocation;

import java.util.List;

/**
 * A list of locations; each row binds its location through {@link BaseLocationVH#bindData}.
 * Positions can be marked checked in {@link #mCheckedItems}.
 */
public abstract class BaseLocationAdapter extends RecyclerView.Adapter<BaseLocationAdapter.BaseLocationVH> {

    protected final List<WSILocation> mLocations;

    /**
     * Positions never set read as unchecked; keys are positions, and nothing in this class moves
     * them when items change place.
     */
    protected final SparseBooleanArray mCheckedItems = new SparseBooleanArray();

    public BaseLocationAdapter(List<WSILocation> locations) {
        mLocations = locations;
    }

    public WSILocation getItem(int position) {
        // A position outside the list throws from List.get.
        return mLocations.get(position);
    }

    public boolean isItemChecked(int position) {
        return mCheckedItems.get(position, false);
    }

    @Override
    public void onBindViewHolder(BaseLocationVH holder, int position) {
        holder.bindData(position, getItem(position));
    }

    @Override
    public int getItemCount() {
        return mLocations.size();
    }

    public abstract static class BaseLocationVH extends RecyclerView.ViewHolder {

        public BaseLocationVH(View itemView) {
            super(itemView);
        }

        public abstract void bindData(int position, WSILocation location);

        /**
         * Shortcuts so subclass holders can reach the row's context and resources.
         */
        public Context getContext() {
            return itemView.getContext();
        }

        public Resources getResources() {
            return itemView.getResources();
        }
    }
}
