package com.garrotor.advert;

/**
 * Options an ad loader may take beyond the ad request.
 */
interface CustomOptions {
    void setScheme(String scheme);

    void setCustomQuery(String customQuery);
}
