/*
 * Hook that InterstitialActivity.closeAd runs, then unsets, on close.
 */
package com.garrotor.advert;

interface CloseCallback {
    void close();
}
