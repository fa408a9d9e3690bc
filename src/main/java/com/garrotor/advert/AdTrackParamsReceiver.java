/*
 * Single callback that accepts string key-value tracking parameters for an ad result.
 */
package com.garrotor.advert;

import java.util.Map;

public interface AdTrackParamsReceiver {
    void setAdTrackParams(Map<String, String> params);
}
