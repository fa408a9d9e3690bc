/*
 * Resizes and moves an ad view to bounds given in dp, converting them to pixels first. For inline
 * ad views, or when no animation is asked for, it sets width and height on both the ad view and
 * its web view at once and moves the ad view by translation. Otherwise it starts a one-second
 * animation that blends size and turns the offset into margins. The last offsets are kept between
 * calls, so each animation starts from where the previous resize aimed.
 */
package com.garrotor.advert;

import android.content.Context;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.garrotor.advert.internal.AppUtils;
import com.garrotor.advert.vrvtypes.ResizeBounds;

class AdViewResizer {

    /**
     * Pixel offsets from the previous resize, used as the next animation's start position; both
     * start at 0, so the first animated resize moves from zero offset.
     */
    private int lastTranslationX = 0;
    private int lastTranslationY = 0;

    void resize(Context context, AdView adView, ResizeBounds bounds, boolean animate) {
        int width = AppUtils.dpToPx(context, bounds.getWidth());
        int height = AppUtils.dpToPx(context, bounds.getHeight());
        int offsetX = AppUtils.dpToPx(context, bounds.getX());
        int offsetY = AppUtils.dpToPx(context, bounds.getY());

        // Inline ad views are always resized immediately, even when animate is true.
        if(animate && !(adView instanceof InlineAdView)) {
            ResizeAnimation animation = new ResizeAnimation(adView, width, height, offsetX, offsetY, lastTranslationX, lastTranslationY);
            adView.getWebView().startAnimation(animation);
        } else {
            adView.getWebView().getLayoutParams().height = height;
            adView.getWebView().getLayoutParams().width = width;

            adView.getLayoutParams().height = height;
            adView.getLayoutParams().width = width;

            adView.getWebView().requestLayout();

            // This path positions the view by translation, while the animated path positions it
            // through margins.
            adView.setTranslationX(offsetX);
            adView.setTranslationY(offsetY);

            adView.requestLayout();
        }

        // Stored as soon as the animation is started, so they hold the target offset rather than
        // the view's current position.
        lastTranslationX = offsetX;
        lastTranslationY = offsetY;
    }

    private static class ResizeAnimation extends Animation {
        private final int startWidth, startHeight, startX, startY;
        private final int targetWidth, targetHeight, targetX, targetY;
        private final AdView adView;

        ResizeAnimation(AdView view, int targetWidth, int targetHeight, int targetX, int targetY, int startX, int startY) {
            this.adView = view;

            this.targetHeight = targetHeight;
            this.targetWidth = targetWidth;

            // Start size is the ad view's current size in pixels, while the start offset comes
            // from the offsets the caller saved last time.
            startHeight = view.getHeight();
            startWidth = view.getWidth();
            this.startX = startX;
            this.startY = startY;

            this.targetX = targetX;
            this.targetY = targetY;

            setDuration(1000);
            setRepeatCount(0);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // Linear blend from start to target: start height 100, target 250 and interpolatedTime
            // 0.4 give 100 + 150 * 0.4 = 160.
            int newHeight = (int) (startHeight + (targetHeight - startHeight) * interpolatedTime);
            int newWidth = (int) (startWidth + (targetWidth - startWidth) * interpolatedTime);
            int newX = (int) (startX + (targetX - startX) * interpolatedTime);
            int newY = (int) (startY + (targetY - startY) * interpolatedTime);

            // The ad view's layout params must be MarginLayoutParams for these casts to succeed. A
            // positive Y becomes a bottom margin, and a zero or negative Y becomes a top margin of
            // its absolute value: newY -30 gives topMargin 30 and bottomMargin 0.
            if (newY > 0){
                ((ViewGroup.MarginLayoutParams) adView.getLayoutParams()).topMargin = 0;
                ((ViewGroup.MarginLayoutParams) adView.getLayoutParams()).bottomMargin = newY;
            }
            else{
                ((ViewGroup.MarginLayoutParams) adView.getLayoutParams()).topMargin = newY * -1;
                ((ViewGroup.MarginLayoutParams) adView.getLayoutParams()).bottomMargin = 0;
            }

            // A positive X becomes a left margin, and a zero or negative X becomes a right margin
            // of its absolute value: newX -20 gives leftMargin 0 and rightMargin 20.
            if (newX > 0){
                ((ViewGroup.MarginLayoutParams) adView.getLayoutParams()).leftMargin = newX;
                ((ViewGroup.MarginLayoutParams) adView.getLayoutParams()).rightMargin = 0;
            }
            else{
                ((ViewGroup.MarginLayoutParams) adView.getLayoutParams()).leftMargin = 0;
                ((ViewGroup.MarginLayoutParams) adView.getLayoutParams()).rightMargin = newX * -1;
            }

            // Size is written only for a dimension that actually changes, so the other dimension
            // keeps its existing layout value.
            if(startHeight != targetHeight) {
                adView.getWebView().getLayoutParams().height = newHeight;
                adView.getLayoutParams().height = newHeight;
            }
            if(startWidth != targetWidth) {
                adView.getWebView().getLayoutParams().width = newWidth;
                adView.getLayoutParams().width = newWidth;
            }

            adView.getWebView().requestLayout();
            adView.requestLayout();
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }
}
