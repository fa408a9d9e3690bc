package com.garrotor.advert;

import android.support.annotation.Nullable;
import android.util.Xml;

import com.garrotor.advert.internal.HttpUtils;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.net.URLConnection;
import java.util.Map;

/**
 * The ad server's answer to an ad request. The body is XML: {@code <ad type="raw|regular|tracking">} with the
 * creative's HTML as its text (usually CDATA); an empty body or no {@code ad} element means no ad.
 */
public final class AdResponse implements AdTrackParamsReceiver {

    private Ad ad;

    /** Reads the response body of the connection. */
    void read(URLConnection connection) throws Exception {
        // Read and parse failures are thrown to the caller, and the ad stays null.
        String body = HttpUtils.read(connection.getInputStream());
        // A blank or whitespace-only body leaves ad null, so isEmpty is true without parsing.
        if (body.trim().isEmpty()) {
            return;
        }
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(body));
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            // Only the first ad element is read; any later ones are ignored.
            if (event == XmlPullParser.START_TAG && "ad".equals(parser.getName())) {
                String type = parser.getAttributeValue(null, "type");
                // nextText returns the element's text, CDATA included. Child elements inside the
                // ad element make it throw.
                ad = new Ad(type != null ? type : "raw", parser.nextText());
                return;
            }
        }
    }

    public boolean isEmpty() {
        return ad == null;
    }

    @Nullable
    Ad getAd() {
        return ad;
    }

    @Override
    public void setAdTrackParams(Map<String, String> params) {
        // nothing reads an answer's tracking parameters
    }
}
