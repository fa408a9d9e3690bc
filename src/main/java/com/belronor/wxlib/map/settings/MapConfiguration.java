package com.belronor.wxlib.map.settings;

import android.content.Context;
import android.util.Xml;

import com.belronor.android.weather.R;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The map configuration the app ships ({@code res/raw/map_configuration.xml}): its raster layers
 * ({@code layer}), geo overlays ({@code overlay}), features ({@code feature}) and overlay data
 * providers ({@code overlayDataProvider}). Each is an element with attributes, data provider
 * parameters ({@code <param name value/>}) and localized names ({@code displayName} for any locale,
 * {@code <name locale>} for one). The classes of each kind read their elements from here.
 */
public final class MapConfiguration {

    /**
     * Kept for the process; get, which is synchronized, is the only writer.
     */
    private static MapConfiguration sConfiguration;

    private final List<Element> mElements;

    private MapConfiguration(final List<Element> elements) {
        mElements = elements;
    }

    /**
     * @return the configuration, read once
     */
    public static synchronized MapConfiguration get(final Context context) {
        // Read once; later calls ignore their context. A failed read leaves this null, so the next
        // call reads again.
        if (sConfiguration == null) {
            // try-with-resources closes the stream even when parsing fails.
            try (InputStream in = context.getResources().openRawResource(R.raw.map_configuration)) {
                sConfiguration = new MapConfiguration(read(in));
            } catch (IOException | XmlPullParserException e) {
                throw new IllegalStateException("map configuration unreadable", e);
            }
        }
        return sConfiguration;
    }

    /**
     * @return the elements with the tag, in the configuration's order
     */
    public List<Element> getElements(final String tag) {
        // A new list each call; an unknown tag gives an empty list, never null.
        final List<Element> elements = new ArrayList<>();
        for (final Element element : mElements) {
            if (element.mTag.equals(tag)) {
                elements.add(element);
            }
        }
        return elements;
    }

    private static List<Element> read(final InputStream in) throws IOException, XmlPullParserException {
        final XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, "UTF-8");
        final List<Element> elements = new ArrayList<>();
        // The last element with attributes. Param and name tags go to it even after its end tag,
        // since end tags are not tracked.
        Element element = null;
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                final String tag = parser.getName();
                if ("param".equals(tag) && element != null) {
                    // A repeated param name keeps the later value in the first one's place.
                    element.mParams.put(parser.getAttributeValue(null, "name"),
                            parser.getAttributeValue(null, "value"));
                } else if ("name".equals(tag) && element != null) {
                    // A name without a locale goes under null and replaces the displayName stored
                    // when the element was made.
                    final String locale = parser.getAttributeValue(null, "locale");
                    // nextText reads up to the name's end tag; surrounding whitespace is dropped.
                    element.mLocalizedNames.put(locale, parser.nextText().trim());
                } else if (parser.getAttributeCount() > 0) {
                    element = new Element(tag);
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        element.mAttributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                    }
                    if (element.mAttributes.containsKey("displayName")) {
                        // The null key marks the name for any locale.
                        element.mLocalizedNames.put(null, element.mAttributes.get("displayName"));
                    }
                    elements.add(element);
                }
            }
        }
        return elements;
    }

    /**
     * One configured layer, overlay, feature or data provider.
     */
    public static final class Element {
        private final String mTag;
        /**
         * Linked maps keep the document's order.
         */
        private final Map<String, String> mAttributes = new LinkedHashMap<>();
        private final Map<String, String> mParams = new LinkedHashMap<>();
        private final Map<String, String> mLocalizedNames = new LinkedHashMap<>();

        Element(final String tag) {
            mTag = tag;
        }

        /**
         * @return the attribute's value, null when it is not given
         */
        public String getAttribute(final String name) {
            return mAttributes.get(name);
        }

        /**
         * @return the data provider parameters, by name
         */
        public Map<String, String> getParams() {
            // Read-only views, so the parsed configuration cannot be changed by callers.
            return Collections.unmodifiableMap(mParams);
        }

        /**
         * @return the names keyed by locale, null for any locale
         */
        public Map<String, String> getLocalizedNames() {
            return Collections.unmodifiableMap(mLocalizedNames);
        }
    }
}
