/*
 * Measures an unexpanded and an optional expanded content view at most at a preferred size and
 * turns each view tree into nested JSON describing frames, fonts, backgrounds, images, alpha and
 * visibility. measureViews must run first: it stores both results in fields that
 * hasUnexpandedStyle checks and buildStylingMetadata wraps into one object. parseView and
 * parseViewGroup walk the tree recursively, dispatching on view class to per-type parsers that
 * share the frame, background, font and alpha helpers. An unsupported view anywhere in a tree
 * turns that whole tree into null.
 */
package com.garrotor.advert;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class StylingMetadataParser {

    /**
     * Each field holds the last parse of its view, or null when that view was absent or could not
     * be parsed.
     */
    private JSONObject unexpandedStyle;
    private JSONObject expandedStyle;

    /**
     * Both views get the same AT_MOST specs, so with a preferred size of 320 by 50 each view may
     * measure up to 320 wide and 50 high but may come out smaller. Success needs the unexpanded
     * style and, when an expanded view is given, its style too.
     */
    boolean measureViews(@NonNull View unexpandedContentView, @Nullable View expandedContentView, @NonNull Point preferredContentSize) {
        final int widthSpec = View.MeasureSpec.makeMeasureSpec(preferredContentSize.x, View.MeasureSpec.AT_MOST);
        final int heightSpec = View.MeasureSpec.makeMeasureSpec(preferredContentSize.y, View.MeasureSpec.AT_MOST);

        unexpandedContentView.measure(widthSpec, heightSpec);
        unexpandedStyle = parseView(unexpandedContentView);

        // A call without an expanded view leaves no expanded style from an earlier call.
        expandedStyle = null;
        if (expandedContentView != null) {
            expandedContentView.measure(widthSpec, heightSpec);
            expandedStyle = parseView(expandedContentView);
        }

        final boolean success;
        if (expandedContentView != null) {
            success = unexpandedStyle != null && expandedStyle != null;
        } else {
            success = unexpandedStyle != null;
        }
        return success;
    }

    boolean hasUnexpandedStyle() {
        return unexpandedStyle != null;
    }

    /**
     * JSONObject.put with a null value removes the key, so a failed unexpanded parse leaves
     * unexpandedStyle out entirely, while expandedStyle is always present, as an empty object when
     * there is none.
     */
    JSONObject buildStylingMetadata() {
        JSONObject rootStyle = new JSONObject();
        try {
            rootStyle.put("unexpandedStyle", unexpandedStyle);
            if (expandedStyle != null) {
                rootStyle.put("expandedStyle", expandedStyle);
            } else {
                rootStyle.put("expandedStyle", new JSONObject());
            }
        } catch (JSONException ignored) {
        }

        return rootStyle;
    }

    /**
     * Wraps the parsed view in an object keyed by its kind, such as button or label; Button is
     * tested before TextView because it is a subclass. Subclasses of LinearLayout or FrameLayout
     * also pass, while any other ViewGroup is unsupported. JSON, unsupported-view and null-pointer
     * failures all yield null, which measureViews reports as failure.
     */
    @Nullable
    private JSONObject parseView(View view) {
        try {
            JSONObject typeViewJson = new JSONObject();
            if (view instanceof Button) {
                typeViewJson.put("button", parseButton((Button) view));
            } else if (view instanceof TextView) {
                typeViewJson.put("label", parseTextView((TextView) view));
            } else if (view instanceof ImageView) {
                typeViewJson.put("imageView", parseImageView((ImageView) view));
            } else if (view instanceof ViewGroup && (view instanceof LinearLayout || view instanceof FrameLayout)) {
                typeViewJson.put("view", parseViewGroup((ViewGroup) view));
            } else {
                throw new UnsupportedViewException("View of type " + view.getClass().getSimpleName() + " is not supported by StylingMetadataParser");
            }
            return typeViewJson;
        } catch (JSONException ignored) {
            return null;
        } catch (UnsupportedViewException e) {
            return null;
        } catch (NullPointerException e) {
            return null;
        }
    }

    /**
     * Children are emitted in child order. One unsupported child throws out of the whole
     * recursion, so the root parse returns null rather than a partial result.
     */
    private JSONObject parseViewGroup(ViewGroup group) throws JSONException, UnsupportedViewException {
        JSONObject groupJson = parseGroupAttributes(group);

        JSONArray subviewsJson = new JSONArray();
        for (int i = 0; i < group.getChildCount(); i++) {
            View view = group.getChildAt(i);
            if (view instanceof Button) {
                JSONObject parsed = new JSONObject();
                parsed.put("button", parseButton((Button) view));
                subviewsJson.put(parsed);
            } else if (view instanceof TextView) { // Do this check after Button as Button is a subclass of TextView
                JSONObject parsed = new JSONObject();
                parsed.put("label", parseTextView((TextView) view));
                subviewsJson.put(parsed);
            } else if (view instanceof ImageView) {
                JSONObject parsed = new JSONObject();
                parsed.put("imageView", parseImageView((ImageView) view));
                subviewsJson.put(parsed);
            } else if (view instanceof ViewGroup && (view instanceof LinearLayout || view instanceof FrameLayout)) {
                JSONObject parsed = new JSONObject();
                parsed.put("view", parseViewGroup((ViewGroup) view));
                subviewsJson.put(parsed);
            } else {
                throw new UnsupportedViewException("View of type " + view.getClass().getSimpleName() + " is not supported by StylingMetadataParser");
            }
        }
        groupJson.put("subviews", subviewsJson);
        return groupJson;
    }

    private JSONObject parseGroupAttributes(ViewGroup group) throws JSONException {
        JSONObject groupJson = new JSONObject();
        groupJson.put("frame", parseFrame(group)); // frame
        // Only the two layouts that parseViewGroup accepts reach here, so type is always set;
        // FrameLayout has no orientation and reports N/A.
        if (group instanceof LinearLayout) {
            groupJson.put("type", "LinearLayout");
            groupJson.put("orientation", (((LinearLayout) group).getOrientation() == LinearLayout.HORIZONTAL) ? "horizontal" : "vertical");
        } else if (group instanceof FrameLayout) {
            groupJson.put("type", "FrameLayout");
            groupJson.put("orientation", "N/A");
        }

        groupJson.put("background", parseBackground(group)); // background

        return addAlphaAndVisibility(groupJson, group); // alpha and visibility
    }

    /**
     * Unlike a label, a button carries a background but no alignment or line count.
     */
    private JSONObject parseButton(Button button) throws JSONException {
        JSONObject buttonJson = new JSONObject();
        buttonJson.put("frame", parseFrame(button)); // frame
        buttonJson.put("font", parseFont(button)); // font
        buttonJson.put("background", parseBackground(button)); // background
        buttonJson.put("subviews", new JSONArray()); // subviews (although always empty)
        buttonJson.put("text", button.getText()); // text
        return addAlphaAndVisibility(buttonJson, button); // alpha and visibility
    }

    private JSONObject parseTextView(TextView textView) throws JSONException {
        JSONObject labelJson = new JSONObject();
        labelJson.put("frame", parseFrame(textView)); // frame
        labelJson.put("font", parseFont(textView)); // font
        labelJson.put("subviews", new JSONArray()); // subviews (although always empty)
        labelJson.put("text", textView.getText()); // text
        labelJson.put("alignment", alignmentOf(textView));
        // getLineCount reads the text layout built during measure, so it reflects the width the
        // view was measured at.
        labelJson.put("lines", textView.getLineCount());
        return addAlphaAndVisibility(labelJson, textView); // alpha and visibility
    }

    private JSONObject parseImageView(ImageView imageView) throws JSONException {
        JSONObject imageViewJson = new JSONObject();
        imageViewJson.put("frame", parseFrame(imageView)); // frame
        imageViewJson.put("background", parseBackground(imageView)); // background
        imageViewJson.put("image", imageOf(imageView)); // image
        imageViewJson.put("subviews", new JSONArray()); // subviews (although always empty)
        return addAlphaAndVisibility(imageViewJson, imageView); // alpha and visibility
    }

    private JSONObject parseBackground(View view) throws JSONException {
        JSONObject background = new JSONObject();
        background.put("color", backgroundColorOf(view));
        background.put("image", backgroundImageOf(view));
        return background;
    }

    private JSONObject parseFont(TextView textView) throws JSONException {
        JSONObject fontJson = new JSONObject();
        fontJson.put("color", toHexColor(textView.getCurrentTextColor()));
        fontJson.put("style", styleOf(textView));
        // getTextSize is in pixels, not scaled units.
        fontJson.put("size", textView.getTextSize());
        final Typeface typeface = textView.getTypeface();
        final Map<Typeface, String> names = systemFontNames();
        // Lookup is by Typeface equality against the reversed system font map; no match, or an
        // empty map after a reflection failure, gives N/A.
        fontJson.put("name", names.containsKey(typeface) ? names.get(typeface) : "N/A");
        return fontJson;
    }

    /**
     * Uses measured rather than laid-out size, so the values are 0 unless measure has run on this
     * view or on its parent.
     */
    private JSONObject parseFrame(View view) throws JSONException {
        JSONObject frameJson = new JSONObject();
        frameJson.put("width", view.getMeasuredWidth());
        frameJson.put("height", view.getMeasuredHeight());
        frameJson.put("padding", parsePadding(view)); // insets
        frameJson.put("margin", parseMargin(view)); // insets
        return addGravity(frameJson, view); // gravity
    }

    private JSONObject addGravity(@NonNull JSONObject frameJson, View view) throws JSONException {
        // Gravity is read only from a LinearLayout
        if (view instanceof LinearLayout) {
            final int gravity = gravityField((LinearLayout) view);
            frameJson.put("gravity", gravityName(gravity));
        } else if (view instanceof FrameLayout) {
            frameJson.put("gravity", "top|left");
        } else {
            frameJson.put("gravity", "N/A");
        }
        return frameJson;
    }

    private JSONObject parsePadding(View view) throws JSONException {
        JSONObject insets = new JSONObject();
        insets.put("left", view.getPaddingLeft());
        insets.put("top", view.getPaddingTop());
        insets.put("right", view.getPaddingRight());
        insets.put("bottom", view.getPaddingBottom());
        return insets;
    }

    private JSONObject parseMargin(View view) throws JSONException {
        final JSONObject marginJson = new JSONObject();
        // Null layout params give zero margins on all four sides.
        ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        if (margin != null) {
            // putInsets takes bottom before right, and the arguments follow that order.
            return putInsets(marginJson, margin.leftMargin, margin.topMargin, margin.bottomMargin, margin.rightMargin);
        } else {
            return putInsets(marginJson, 0, 0, 0, 0);
        }
    }

    private JSONObject addAlphaAndVisibility(JSONObject jsonObject, View view) throws JSONException {
        jsonObject.put("alpha", view.getAlpha()); // alpha
        jsonObject.put("visibility", visibilityOf(view)); // visibility
        return jsonObject;
    }

    /**
     * For example a half-transparent red 0x80FF0000 becomes #FF0000, and 0xFF00FF00 becomes
     * #00FF00.
     */
    private String toHexColor(int resolvedColor) {
        // Drop the alpha channel
        return String.format("#%06X", 0xFFFFFF & resolvedColor);
    }

    /**
     * From API 17 the view's text alignment decides; TEXT_ALIGNMENT_GRAVITY and older APIs fall
     * back to gravityName, so a TextView with gravity CENTER reports center. Start and end values
     * are mapped to left and right without checking layout direction.
     */
    private String alignmentOf(@NonNull TextView view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            switch (view.getTextAlignment()) {
                case View.TEXT_ALIGNMENT_CENTER:
                    return "center";
                case View.TEXT_ALIGNMENT_GRAVITY:
                    return gravityName(view.getGravity());
                case View.TEXT_ALIGNMENT_INHERIT:
                    return "inherit";
                case View.TEXT_ALIGNMENT_TEXT_END:
                case View.TEXT_ALIGNMENT_VIEW_END:
                    return "right";
                case View.TEXT_ALIGNMENT_TEXT_START:
                case View.TEXT_ALIGNMENT_VIEW_START:
                    return "left";
                default:
                    return "";
            }
        } else {
            return gravityName(view.getGravity());
        }
    }


    private JSONObject putInsets(@NonNull JSONObject jsonObject, int left, int top, int bottom, int right) throws JSONException {
        jsonObject.put("left", left);
        jsonObject.put("top", top);
        jsonObject.put("right", right);
        jsonObject.put("bottom", bottom);

        return jsonObject;
    }

    /**
     * Both flags give "bold italic", one flag gives just that word, and neither gives "normal".
     */
    private String styleOf(@NonNull TextView textView) {
        final String style;
        final boolean bold = textView.getTypeface().isBold();
        final boolean italic = textView.getTypeface().isItalic();
        if (!italic && !bold) {
            style = "normal";
        } else {
            String s = "";
            if (bold) {
                s = "bold";
            }
            if (italic) {
                if (s.isEmpty()) {
                    s = "italic";
                } else {
                    s = s + " italic";
                }
            }
            style = s;
        }
        return style;
    }

    /**
     * Any value other than the three visibility constants yields an empty string.
     */
    private String visibilityOf(@NonNull View view) {
        switch (view.getVisibility()) {
            case View.VISIBLE:
                return "visible";
            case View.INVISIBLE:
                return "invisible";
            case View.GONE:
                return "gone";
            default:
                return "";
        }
    }

    /**
     * Compressed as JPEG at quality 75, which loses transparency, then Base64-encoded without line
     * breaks so the image fits in one JSON string; a null bitmap gives N/A.
     */
    private String encodeBitmap(@Nullable Bitmap bitmap) {
        if (bitmap != null) {
            ByteArrayOutputStream bitmapBytes = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 75, bitmapBytes);
            byte[] imageBytes = bitmapBytes.toByteArray();
            return Base64.encodeToString(imageBytes, Base64.NO_WRAP);
        }
        return "N/A";
    }

    /**
     * The image field holds Base64 JPEG data for a bitmap, a hex colour for a solid colour
     * drawable, and N/A for anything else, including a bitmap drawable whose bitmap is null.
     */
    private String imageOf(@NonNull ImageView view) {
        try {
            if (view.getDrawable() instanceof BitmapDrawable) {
                return encodeBitmap(((BitmapDrawable) view.getDrawable()).getBitmap());
            } else if (view.getDrawable() instanceof ColorDrawable) {
                return toHexColor(((ColorDrawable) view.getDrawable()).getColor());
            }
        } catch (NullPointerException | ClassCastException ignore) {
        }
        return "N/A";
    }

    /**
     * Paired with backgroundColorOf: a bitmap background fills image and leaves color N/A, a
     * colour background does the reverse, and other drawables leave both N/A.
     */
    private String backgroundImageOf(@NonNull View view) {
        Bitmap bitmap = null;
        if (view.getBackground() instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) view.getBackground()).getBitmap();
        }
        return encodeBitmap(bitmap);
    }

    private String backgroundColorOf(@NonNull View view) {
        if (view.getBackground() instanceof ColorDrawable) {
            ColorDrawable colorDrawable = (ColorDrawable) view.getBackground();
            if (colorDrawable != null) {
                return toHexColor(colorDrawable.getColor());
            }
        }
        return "N/A";
    }

    /**
     * Reads Typeface's private static system font map by reflection and inverts it from
     * name-to-typeface into typeface-to-name; for a static field the object passed to get is
     * ignored. Any failure leaves the map empty. The map is rebuilt on every parseFont call, and
     * when several names share one typeface, the last name iterated wins.
     */
    private Map<Typeface, String> systemFontNames() {
        final Map<Typeface, String> systemFonts = new HashMap<Typeface, String>();

        try {
            final Typeface placeHolder = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
            final Field mFonts = Typeface.class.getDeclaredField("sSystemFontMap");
            mFonts.setAccessible(true);
            final Map<String, Typeface> fonts = (Map<String, Typeface>) mFonts.get(placeHolder);
            for (Map.Entry<String, Typeface> entry : fonts.entrySet()) {
                systemFonts.put(entry.getValue(), entry.getKey());
            }
        } catch (Exception ignored) {
        }

        return systemFonts;
    }

    /**
     * Reads LinearLayout's private gravity field by reflection; a failure returns 0, which
     * gravityName reports as N/A.
     */
    private int gravityField(@NonNull LinearLayout view) {
        try {
            final Field mGravity = LinearLayout.class.getDeclaredField("mGravity");
            mGravity.setAccessible(true);
            return (int) mGravity.get(view);
        } catch (Exception ignored) {
        }
        return 0;
    }

    /**
     * Matches whole gravity values only, not individual bits, so TOP | CENTER_HORIZONTAL maps to
     * top, but CENTER_HORIZONTAL alone, or any combination not listed, falls to the default N/A.
     */
    @SuppressLint("RtlHardcoded")
    private String gravityName(int gravity) {
        switch (gravity) {
            case Gravity.NO_GRAVITY:
                return "N/A";
            case Gravity.LEFT:
            case Gravity.START:
                return "left";
            case Gravity.RIGHT:
            case Gravity.END:
                return "right";
            case Gravity.CENTER:
                return "center";
            case Gravity.CENTER_VERTICAL | Gravity.LEFT:
            case Gravity.CENTER_VERTICAL | Gravity.START:
                return "left";
            case Gravity.CENTER_VERTICAL | Gravity.RIGHT:
            case Gravity.CENTER_VERTICAL | Gravity.END:
                return "right";
            case Gravity.TOP:
                return "top";
            case Gravity.TOP | Gravity.CENTER_HORIZONTAL:
                return "top";
            case Gravity.TOP | Gravity.LEFT:
            case Gravity.TOP | Gravity.START:
                return "top|left";
            case Gravity.TOP | Gravity.RIGHT:
            case Gravity.TOP | Gravity.END:
                return "top|right";
            case Gravity.BOTTOM:
                return "bottom";
            case Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL:
                return "bottom";
            case Gravity.BOTTOM | Gravity.LEFT:
            case Gravity.BOTTOM | Gravity.START:
                return "bottom|left";
            case Gravity.BOTTOM | Gravity.RIGHT:
            case Gravity.BOTTOM | Gravity.END:
                return "bottom|right";
            default:
                return "N/A";
        }
    }

    /**
     * A checked exception, so parseViewGroup can abandon a whole tree; parseView catches it and
     * returns null.
     */
    private static class UnsupportedViewException extends Exception {
        UnsupportedViewException(String message) {
            super(message);
        }
    }
}
