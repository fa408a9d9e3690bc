/*
 * Stand-in for the swipe layout library com.daimajia.swipe (no registry serves it): a small working
 * replacement written from this app's calls. Its last child is the surface; a horizontal drag slides
 * the surface and pulls in the bottom view added with addDrag from that edge; a release past half
 * the bottom view's width leaves it open, else it closes.
 */
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipeLayout extends FrameLayout {

    public enum ShowMode {
        /** The bottom view moves in together with the surface. */
        PullOut
    }

    public enum DragEdge {
        Right
    }

    private final int mTouchSlop;
    private View mBottomView;
    private int mOffset;
    private int mDownOffset;
    private float mDownX;
    private float mDownY;
    private boolean mDragging;

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * PullOut, the one mode used: the bottom view slides in beside the surface.
     */
    public void setShowMode(ShowMode showMode) {
        // The mode is ignored. The library also has LayDown, which this stub lacks.
        requestLayout();
    }

    /**
     * Makes {@code bottomView} the view revealed when the surface is dragged away from {@code edge}.
     */
    public void addDrag(DragEdge edge, View bottomView) {
        // The edge is ignored, so only a right drag exists here, while the library has four edges.
        mBottomView = bottomView;
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        layoutChildren();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (mBottomView == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                mDownOffset = mOffset;
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - mDownX;
                if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(event.getY() - mDownY)) {
                    mDragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            default:
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mBottomView == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return true;
            case MotionEvent.ACTION_MOVE:
                setOffset(mDownOffset + (int) (event.getX() - mDownX));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                setOffset(-mOffset > mBottomView.getWidth() / 2 ? -mBottomView.getWidth() : 0);
                return true;
            default:
                return true;
        }
    }

    /**
     * A row leaving the window (a list recycling it) comes back closed.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mOffset = 0;
    }

    private void setOffset(int offset) {
        mOffset = Math.max(-mBottomView.getWidth(), Math.min(0, offset));
        layoutChildren();
    }

    private View getSurfaceView() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    private void layoutChildren() {
        View surface = getSurfaceView();
        if (surface == null || mBottomView == null || surface == mBottomView) {
            return;
        }
        int width = getWidth() - getPaddingRight();
        surface.layout(getPaddingLeft() + mOffset, surface.getTop(), width + mOffset, surface.getBottom());
        int bottomLeft = width + mOffset;
        mBottomView.layout(bottomLeft, mBottomView.getTop(), bottomLeft + mBottomView.getMeasuredWidth(),
                mBottomView.getBottom());
    }
}
