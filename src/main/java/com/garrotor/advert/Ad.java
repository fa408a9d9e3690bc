package com.garrotor.advert;

/**
 * One ad of an ad server response: its creative's HTML and the kind of template it goes in ({@code raw},
 * {@code regular} or {@code tracking}).
 */
public final class Ad {
    /**
     * Package-private and final: only this package reads them, and they never change after
     * construction.
     */
    final String type;
    final String html;

    Ad(String type, String html) {
        this.type = type;
        this.html = html;
    }
}
