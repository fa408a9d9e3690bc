package com.garrotor.advert;

/**
 * The size, in dp, an ad view asks the ad server for and shows its ad at.
 */
public class AdSize {
    /** The phone banner. */
    public static final AdSize BANNER = new AdSize(320, 50);
    /** The medium rectangle, also the size of inline ads. */
    public static final AdSize RECTANGLE = new AdSize(300, 250);

    /**
     * Both values are in dp; AdView converts them to px when it lays out the web view.
     */
    final int width;
    final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        // This string is the request's size parameter, for example "300x250" for RECTANGLE.
        return width + "x" + height;
    }
}
