package com.belronor.android.weather.ui.widget;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belronor.android.framework.map.quickpicks.QuickPick;
import com.belronor.android.weather.R;

/**
 * Base of the views that show the map page's quick picks, by position ({@link #addItems}). Each
 * quick pick shows as a square with its title, coloured by whether it is selected.
 */
public abstract class QuickPicksBaseView extends LinearLayout {

    /**
     * Hears a quick pick dropped on a position of the quick picks.
     */
    public interface QuickPickOnDragListener {
        /**
         * A quick pick that was not among the quick picks was dropped on a position.
         */
        void OnDrag(QuickPick fromQuickPick, int toPos);

        /**
         * The quick pick at one position was dropped on another position.
         */
        void OnDrag(int from, int to);
    }

    /**
     * Keyed by position. It starts empty so showItems works before addItems.
     */
    protected SparseArray<QuickPick> mItems = new SparseArray<>();

    public QuickPicksBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the quick picks (the array itself: the changes its owner makes show at the next refresh).
     */
    public void addItems(SparseArray<QuickPick> quickPicks) {
        // The caller's array is kept, not copied.
        mItems = quickPicks;
        showItems();
    }

    /**
     * Builds the views of the items.
     */
    protected abstract void showItems();

    protected TextView createItemView(QuickPick quickPick) {
        // Each item is a fixed square of map_quick_pick_size with 10sp text.
        final int size = getResources().getDimensionPixelSize(R.dimen.map_quick_pick_size);
        final TextView item = createTextView(quickPick.getTitle(getContext()), new LayoutParams(size, size));
        item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        setItemBackground(item, quickPick.isSelected());
        return item;
    }

    /**
     * A white text centred in the given layout, with half a control margin around it.
     */
    protected TextView createTextView(CharSequence text, MarginLayoutParams params) {
        final TextView view = new TextView(getContext());
        // Half a margin on each side, so two neighbouring items are one full margin apart. For
        // example, a 16px margin gives 8px on each side and 16px between items.
        final int margin = getResources().getDimensionPixelSize(R.dimen.map_control_margin) / 2;
        // The given params are changed and attached to the view.
        params.setMargins(margin, margin, margin, margin);
        view.setLayoutParams(params);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
        view.setText(text);
        return view;
    }

    protected void setItemBackground(View item, boolean selected) {
        // The selected state is read when the item is built; later changes show only through
        // another call here.
        item.setBackgroundColor(ContextCompat.getColor(getContext(),
                selected ? R.color.map_quick_pick_selected : R.color.map_quick_pick));
    }
}
