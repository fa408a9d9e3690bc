/*
 * Receives a tapped location together with its position.
 */
package com.belronor.android.weather.ui.fragment.locationfragments;

import com.belronor.android.framework.app.settings.location.WSILocation;

public interface ILocationClickListener {

    void onLocationClick(int position, WSILocation location);
}
