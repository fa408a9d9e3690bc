package com.belronor.android.weather.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belronor.android.framework.app.WSIApp;
import com.belronor.android.framework.map.quickpicks.QuickPick;
import com.belronor.android.framework.map.quickpicks.WSIMapQuickPicksSettings;
import com.belronor.android.weather.R;

/**
 * The quick picks editor of the map page. It shows the quick picks the map configuration offers;
 * the drop area container ({@link #setDropAreaContainer}) shows one drop area a position, holding
 * the quick pick at that position with a clear button, or an empty mark. Dragging an offered quick
 * pick onto a drop area, or the quick pick of one drop area onto another, tells the drag listener;
 * the clear button tells the clear listener. The drop areas then show the quick picks again.
 */
public class QuickPicksEditView extends QuickPicksBaseView {

    /** How many positions the quick picks have. */
    private static final int POSITIONS = 5;

    /**
     * Hears the clear button of a position.
     */
    public interface OnQuickPickClearListener {
        void onQuickPickClear(int position);
    }

    private LinearLayout mDropAreaContainer;
    private QuickPickOnDragListener mDragListener;
    private OnQuickPickClearListener mClearListener;

    public QuickPicksEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDropAreaContainer(LinearLayout dropAreaContainer) {
        mDropAreaContainer = dropAreaContainer;
    }

    public void setQuickPickDragListener(QuickPickOnDragListener listener) {
        mDragListener = listener;
    }

    public void setQuickPickClearListener(OnQuickPickClearListener listener) {
        mClearListener = listener;
    }

    @Override
    protected void showItems() {
        // Everything is rebuilt on each call. Old views and their touch listeners are dropped.
        removeAllViews();
        for (QuickPick quickPick : WSIApp.from(getContext()).getSettingsManager()
                .getSettings(WSIMapQuickPicksSettings.class).getAvailableQuickPicks()) {
            final TextView item = createItemView(quickPick);
            // A from of -1 marks an offered quick pick, so a drop on any position counts as a
            // move.
            item.setOnTouchListener(new DragTouchListener(quickPick, -1));
            addView(item);
        }
        // Without a drop area container, only the offered quick picks are shown.
        if (mDropAreaContainer == null) {
            return;
        }
        mDropAreaContainer.removeAllViews();
        // There are always POSITIONS drop areas. Items keyed outside 0 to POSITIONS - 1 are not
        // shown.
        for (int position = 0; position < POSITIONS; position++) {
            final QuickPick quickPick = mItems.get(position);
            final FrameLayout dropArea = new FrameLayout(getContext());
            // dropAreaAt reads the position back from this tag.
            dropArea.setTag(position);
            if (quickPick == null) {
                final TextView empty = createMark(R.string.map_quick_pick_empty, Gravity.CENTER);
                empty.setBackgroundResource(R.drawable.map_drop_area);
                dropArea.addView(empty);
            } else {
                final TextView item = createItemView(quickPick);
                // No offered quick pick, so a drop reports OnDrag(from, to).
                item.setOnTouchListener(new DragTouchListener(null, position));
                dropArea.addView(item);
                final TextView clear = createMark(R.string.map_quick_pick_clear, Gravity.TOP | Gravity.END);
                // A copy of the loop variable that the lambda can capture.
                final int clearPosition = position;
                clear.setOnClickListener(v -> {
                    if (mClearListener != null) {
                        mClearListener.onQuickPickClear(clearPosition);
                    }
                    // The redraw runs even without a listener. It shows the change the owner made
                    // to the shared array.
                    showItems();
                });
                dropArea.addView(clear);
            }
            mDropAreaContainer.addView(dropArea);
        }
    }

    private TextView createMark(int text, int gravity) {
        final int size = getResources().getDimensionPixelSize(R.dimen.map_quick_pick_size);
        // The empty mark fills the drop area. The clear button is a half-size square in the top
        // end corner; for example, a size of 48px gives a 24px button.
        final int side = gravity == Gravity.CENTER ? size : size / 2;
        return createTextView(getContext().getText(text), new FrameLayout.LayoutParams(side, side, gravity));
    }

    /**
     * The drop area at the point on screen, -1 when there is none.
     */
    private int dropAreaAt(int screenX, int screenY) {
        final int[] location = new int[2];
        // The children are the drop areas added by showItems, each tagged with its Integer
        // position.
        for (int i = 0; i < mDropAreaContainer.getChildCount(); i++) {
            final View dropArea = mDropAreaContainer.getChildAt(i);
            dropArea.getLocationOnScreen(location);
            // Both the view location and the touch point are screen coordinates, so they compare
            // directly.
            if (new Rect(location[0], location[1], location[0] + dropArea.getWidth(),
                    location[1] + dropArea.getHeight()).contains(screenX, screenY)) {
                return (Integer) dropArea.getTag();
            }
        }
        return -1;
    }

    /**
     * Drags an offered quick pick, or the quick pick of a position, from the touch to the lift of the finger.
     */
    private final class DragTouchListener implements OnTouchListener {

        private final QuickPick mOffered;
        private final int mFrom;

        DragTouchListener(QuickPick offered, int from) {
            mOffered = offered;
            mFrom = from;
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Every action is consumed, so this view gets the whole gesture. The item does not
            // follow the finger; only the lift point counts.
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    view.setAlpha(0.5f);
                    return true;
                case MotionEvent.ACTION_UP:
                    view.setAlpha(1f);
                    final int to = mDropAreaContainer == null ? -1
                            : dropAreaAt((int) event.getRawX(), (int) event.getRawY());
                    // A drop outside every area, or back on its own position, reports nothing and
                    // keeps the views as they are.
                    if (to >= 0 && to != mFrom && mDragListener != null) {
                        if (mOffered != null) {
                            mDragListener.OnDrag(mOffered, to);
                        } else {
                            mDragListener.OnDrag(mFrom, to);
                        }
                        // after the lift, as the touched view goes with the old items
                        post(QuickPicksEditView.this::showItems);
                    }
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    // A cancelled gesture only restores the look; nothing is dropped.
                    view.setAlpha(1f);
                    return true;
                default:
                    return true;
            }
        }
    }
}
