/*
 * Builds ad HTML strings from raw resource templates by reading one resource and filling two
 * placeholders, the banner height and the body margin rule. Each getter only picks a template and
 * fixes the height flag and centring, so all text substitution happens in buildTemplate.
 */
package com.garrotor.advert;

import android.content.Context;
import android.support.annotation.RawRes;

import com.garrotor.advert.internal.AppUtils;

class AdTemplates {

    static String getRawTemplate(Context ctx, boolean centered) {
        return buildTemplate(ctx, R.raw.template_raw, true, centered);
    }

    static String getRegularTemplate(Context ctx, boolean centered) {
        return buildTemplate(ctx, R.raw.template_regular, true, centered);
    }

    static String getTrackingTemplate(Context ctx, boolean centered) {
        return buildTemplate(ctx, R.raw.template_tracking_ad, true, centered);
    }

    static String getFullscreenRawTemplate(Context ctx) {
        // Fullscreen templates always pass centered as false, so their body margin is always
        // "margin: 0px;".
        return buildTemplate(ctx, R.raw.template_fullscreen_raw, true, false);
    }

    /**
     * The Alt variants pass false for the height flag, so ###HEIGHT### becomes 90 instead of 50.
     */
    static String getRawTemplateAlt(Context ctx, boolean centered) {
        return buildTemplate(ctx, R.raw.template_raw, false, centered);
    }

    static String getRegularTemplateAlt(Context ctx, boolean centered) {
        return buildTemplate(ctx, R.raw.template_regular, false, centered);
    }

    static String getTrackingTemplateAlt(Context ctx, boolean centered) {
        return buildTemplate(ctx, R.raw.template_tracking_ad, false, centered);
    }

    static String getFullscreenTemplateAlt(Context ctx) {
        return buildTemplate(ctx, R.raw.template_fullscreen_raw, false, false);
    }

    static String getRectangleRawTemplate(Context ctx, boolean centered) {
        return buildTemplate(ctx, R.raw.template_rectangle_raw, true, centered);
    }

    static String getRectangleRegularTemplate(Context ctx, boolean centered) {
        return buildTemplate(ctx, R.raw.template_rectangle_regular, true, centered);
    }

    static String getRectangleTrackingTemplate(Context ctx, boolean centered) {
        return buildTemplate(ctx, R.raw.template_rectangle_tracking_ad, true, centered);
    }

    /**
     * String.replace swaps every occurrence of each placeholder. For example, normal true and
     * centered true give height 50 and "margin-left: auto; margin-right: auto;". A template
     * without a placeholder keeps that part unchanged.
     */
    private static String buildTemplate(Context ctx, @RawRes int template, boolean normal, boolean centered) {
        String html = AppUtils.readRawResource(ctx, template);
        return html.replace("###HEIGHT###", normal ? "50" : "90")
                .replace("###BODY-MARGIN###", centered ? "margin-left: auto; margin-right: auto;" : "margin: 0px;");
    }
}
