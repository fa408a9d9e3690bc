package com.garrotor.advert.mediation;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.garrotor.advert.Category;

/**
 * What the app gives {@link VWDFPCustomEventBanner_Android} through the mediation's custom-event extras: the
 * partner keyword and the category of the ad to request.
 */
public final class DFPExtras {
    static final String PARTNER_KEYWORD = "partnerKeyword";
    static final String CATEGORY = "category";

    private String partnerKeyword;
    private Category category;

    /** The ad request's keywords; without it the request carries the SDK's stored partner keyword. */
    public void setPartnerKeyword(@Nullable String partnerKeyword) {
        this.partnerKeyword = partnerKeyword;
    }

    public void setCategory(@Nullable Category category) {
        this.category = category;
    }

    /** The extras bundle for {@code addCustomEventExtrasBundle}. */
    @NonNull
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        // The key is always written, null included, so the banner then sets null keywords on its
        // request.
        bundle.putString(PARTNER_KEYWORD, partnerKeyword);
        if (category != null) {
            // The category travels as its enum name and is read back with Category.valueOf.
            // Renaming a constant breaks bundles built with the old name.
            bundle.putString(CATEGORY, category.name());
        }
        return bundle;
    }
}
