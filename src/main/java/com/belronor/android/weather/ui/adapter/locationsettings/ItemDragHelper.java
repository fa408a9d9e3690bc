package com.belronor.android.weather.ui.adapter.locationsettings;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

import com.belronor.android.weather.R;
import com.belronor.android.weather.ui.fragment.locationfragments.IReorderLocationController;

/**
 * Lets the user reorder locations by holding a row's reorder handle and dragging it up or down.
 * Only location rows whose handle is held move; the follow-me row (position 0) neither moves nor
 * takes a drop. Each step goes to {@link IReorderLocationController#onLocationMove}, the drop to
 * {@link IReorderLocationController#onLocationMoved} when the row ended at another position.
 */
public class ItemDragHelper extends ItemTouchHelper.Callback {

    private final IReorderLocationController mReorderController;

    /**
     * Position the current drag began at, or NO_POSITION when no drag is running; clearView always
     * resets it.
     */
    private int mDragStartPosition = RecyclerView.NO_POSITION;

    public ItemDragHelper(IReorderLocationController reorderController) {
        mReorderController = reorderController;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        View handle = viewHolder.itemView.findViewById(R.id.btn_reorder_handle);
        // Position 0 (the follow-me row) never moves. Other rows move only while their reorder
        // handle is pressed, so a long press on the rest of the row starts nothing.
        boolean handleHeld = viewHolder.getAdapterPosition() > 0 && handle != null && handle.isPressed();
        return handleHeld ? makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) : 0;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // A long press starts the drag, but getMovementFlags lets it through only when the handle
        // is held.
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public boolean canDropOver(RecyclerView recyclerView, RecyclerView.ViewHolder current,
                               RecyclerView.ViewHolder target) {
        // Nothing drops onto position 0, so the follow-me row stays first.
        return target.getAdapterPosition() > 0;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                          RecyclerView.ViewHolder target) {
        mReorderController.onLocationMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        // Returning true makes the helper treat the step as done, so the controller has to move
        // the row in the adapter.
        return true;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        super.onSelectedChanged(viewHolder, actionState);
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder != null) {
            mDragStartPosition = viewHolder.getAdapterPosition();
        }
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        int position = viewHolder.getAdapterPosition();
        // Reports only a real drop: a drag was started, the row is still in the adapter, and it
        // ended somewhere other than where it began.
        if (mDragStartPosition != RecyclerView.NO_POSITION && position != RecyclerView.NO_POSITION
                && position != mDragStartPosition) {
            mReorderController.onLocationMoved(position);
        }
        mDragStartPosition = RecyclerView.NO_POSITION;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // rows are not swiped away
    }
}
