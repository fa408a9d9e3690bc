/*
 * Holds the string keys used to read attributes from cards and card items, grouped as label types,
 * keys shared by cards and items, card-only keys and item-only keys. It also holds the lowercase
 * device-type keys. All members are constants and the class holds no state.
 */
package com.belronor.android.framework.app.ui.widget.cards;

/*
 * This is a collection of Attribute String Names
 * It is used to access attribute information from cards
 */
public final class CardAttributes {

    // --- Label constants

    public static final String LABEL_TYPE_TITLE= "Title";
    /**
     * Label type names that pick which text label of a card an attribute applies to.
     */
    public static final String LABEL_TYPE_SUBDESCRIPTION = "SubDescription";
    public static final String LABEL_TYPE_SUBTITLE = "SubTitle";
    public static final String LABEL_TYPE_SEEMORE = "SeeMore";

    // --- Cards and card item attributes

    public static final String FORMAT = "Format";
    /**
     * Format and Overlays are valid on both cards and their items.
     */
    public static final String OVERLAYS = "Overlays";

    // --- Card attributes

    public static final String BACKGROUND = "Background";
    public static final String WIDTH = "Width";
    public static final String HEIGHT = "Height";
    public static final String CONTEXT = "Context";
    public static final String FEEDTAG = "FeedTag";
    public static final String MAXITEMS = "MaxItems";
    public static final String STARTAT = "StartAt";
    public static final String TAGS = "Tags";
    public static final String EXCLUDE_TAGS = "ExcludeTags";
    public static final String INTERDAYLOWS = "InterdayLows";
    /**
     * Key for cards that carry no tag filter.
     */
    public static final String NO_TAG = "NoTag";
    public static final String SIZE = "Size";

    // --- Card Item attributes

    public static final String LAYER = "Layer";
    public static final String PRIORITY = "Priority";
    public static final String LOCATION = "Location";
    /**
     * The destination keys are stored as the short strings "URL", "Page" and "Map", not the
     * constant names, so any lookup must use these exact values.
     */
    public static final String DESTINATIONURL = "URL";
    public static final String DESTINATIONPAGE = "Page";
    public static final String DESTINATIONMAP = "Map";
    public static final String PADDING =      "Padding";
    public static final String MARGIN  =      "Margin";
    public static final String AUTOPLAY = "Autoplay";

    /**
     * Core device type key in attributes
     */
    public static final String DEVICE_PHONE = "phone";
    /**
     * Unlike the other keys, the device-type values are lowercase.
     */
    public static final String DEVICE_TABLET = "tablet";
}
