/*
 * Runs three 500 ms view animations: an alpha fade from 0 to 1, plus a slide-in and a slide-out
 * that move a view by rewriting its RelativeLayout bottom margin each frame. Each one first clears
 * any running animation on the view. The fade and the slide-in make the view VISIBLE when they
 * start, and the slide-out sets it GONE when it ends. The slide animations cast the view's layout
 * params, so the view must sit in a RelativeLayout.
 */
package com.garrotor.advert;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

class AnimationHelper {
    public void fadeIn(final View view) {
        view.clearAnimation();

        AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setAnimationListener(showOnStart(view));
        fadeIn.setDuration(500);

        view.startAnimation(fadeIn);
    }

    public void slideIn(final View view, int howFar) {
        view.clearAnimation();

        Animation slideIn = new SlideInAnimation(view, howFar);
        slideIn.setAnimationListener(showOnStart(view));
        slideIn.setDuration(500);

        view.startAnimation(slideIn);
    }

    public void slideOut(final View view, int howFar) {
        view.clearAnimation();

        Animation slideOut = new SlideOutAnimation(view, howFar);
        slideOut.setAnimationListener(hideOnEnd(view));
        slideOut.setDuration(500);

        view.startAnimation(slideOut);
    }

    private Animation.AnimationListener showOnStart(final View view) {
        return new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };
    }

    private Animation.AnimationListener hideOnEnd(final View view) {
        return new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };
    }

    /**
     * Shared base holding the view and the pixel distance; it reports bound changes because the
     * subclasses move the view through layout rather than a matrix.
     */
    private class SlideAnimation extends Animation {
        protected final View view;
        protected final int distance;

        public SlideAnimation(View view, int distance) {
            this.view = view;
            this.distance = distance;
        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }

    private class SlideInAnimation extends SlideAnimation {

        public SlideInAnimation(View view, int distance) {
            super(view, distance);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
            // The margin runs from -distance up to 0. For distance 90, time 0 gives -90, time 0.5
            // gives -45 and time 1 gives 0, ending at the view's normal position.
            params.bottomMargin = (int) (-1.0f * distance * (1 - interpolatedTime));
            // requestLayout is needed for the new margin to take effect on the next layout pass.
            view.requestLayout();
        }
    }

    private class SlideOutAnimation extends SlideAnimation {
        public SlideOutAnimation(View view, int distance) {
            super(view, distance);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
            // The reverse path: for distance 90, time 0 gives 0 and time 1 gives -90, after which
            // hideOnEnd sets the view GONE.
            params.bottomMargin = (int) (-1.0f * distance * interpolatedTime);
            view.requestLayout();
        }
    }
}
