package com.garrotor.advert;

import android.support.annotation.NonNull;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

class HtmlSplitter {

    private final String html;

    HtmlSplitter(String html) {
        this.html = html;
    }

    /**
     * Finds data position providing best block split
     * @param userPosition where we want to place block
     * @return valid position in data suitable for splitting
     */
    int findSplitPoint(int userPosition) {
        // Short content is not split
        if (html.length() < 250) {
            return -1;
        }
        // Otherwise break the ad somewhere in the middle
        int split = findBestSplit(userPosition);
        // Shift the split to not cut through any tags
        split = advanceToClose("<a", "</a>", split);
        split = advanceToClose("<img", "</img>", split);
        split = advanceToClose("<", ">", split);
        split = advanceToClose("<blockquote", "</blockquote>", split);
        split = advanceToClose("<script", "</script>", split);
        split = advanceToClose("<video", "</video>", split);
        split = advanceToClose("<p", "</p>", split);
        split = advanceToClose("<script", "</script>", split);
        split = advanceToClose("<div", "</div>", split);
        return split;
    }

    /**
     * userPosition is a percentage of the html length; below 5 splits at the start and above 95 at
     * the end.
     */
    private int findBestSplit(int userPosition) {
        int length = html.length();
        if (length < 10 || userPosition < 5) {
            return 0;
        }
        if (userPosition > 95) {
            return length;
        }
        int step = 10;
        //Search for the </p> pattern closest to the user requested position
        for (int i = step; i <= 50; i += step) {
            Range r = findPattern(percentRange(userPosition, i), "<[/]p>");
            if (r != null) {
                return r.start + r.length;
            }
        }
        //Search for the <p> pattern closest to the user requested position
        for (int i = step; i <= 50; i += step) {
            Range r = findPattern(percentRange(userPosition, i), "<p");
            if (r != null) {
                return r.start;
            }
        }
        //Search for a TABLE pattern and pick the closest one to the user requested position
        Range r = findPattern(new Range(0, length), "<table.*<[/]table>");
        if (r != null) {
            // Picks whichever table boundary is nearer to the requested character index.
            int m = percentRange(userPosition, 0).start;
            //Need to make sure we know where the closest boundary of the TABLE is.
            if (Math.abs(m - r.start) < Math.abs(m - r.end)) {
                return r.start;
            }

            return r.end;
        }

        //Search for the <br> pattern closest to the user requested position
        for (int i = step; i <= 50; i += step) {
            r = findPattern(percentRange(userPosition, i), "<br\\s*[/]?>");
            if (r != null) {
                return r.start + r.length;
            }
        }
        //Search for a Space and pick the closest one to the user requested position.
        for (int i = step; i <= 50; i += step) {
            r = findPattern(percentRange(userPosition, i), " ");
            if (r != null) {
                return r.start + r.length;
            }
        }
        return percentRange(userPosition, 0).start;
    }

    private int advanceToClose(String open, String close, int position) {
        if (position == -1) {
            return position;
        }
        int startTag = html.indexOf(open, position);
        int endTag = html.indexOf(close, position);

        if (endTag != -1 && (endTag < startTag || startTag == -1)) {
            return endTag + close.length();
        }
        return position;
    }

    /**
     * Maps a centred percentage window to character indices; e.g. position 50, range 20 on 1000
     * characters gives 400 to 600. The end is capped at the length.
     */
    @NonNull
    private Range percentRange(int position, int range) {
        int r = Math.min(100, Math.max(0, range));
        // half of the range is subtracted from the position so the range is centered on it
        int start = Math.min(100, Math.max(0, position - r / 2));
        int length = html.length();
        int index = Math.min((int) ((start * (float) length) / 100f), length);
        int end = Math.min(length, index + (int) (((float) length * r) / 100f));
        return new Range(index, end);
    }

    private Range findPattern(Range range, String pattern) {
        Matcher m = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE)
                .matcher(html)
                .region(range.start, range.end);
        return m.find() ? new Range(m.start(), m.end()) : null;
    }

    private static class Range {
        public final int start;
        public final int length;
        private final int end;

        Range(int position, int endPosition) {
            start = position;
            end = endPosition;
            length = endPosition - position;
        }
    }
}
