/*
 * Connects ItemTouchHelper gestures to an ItemActionListener. The helper's sideways drags become
 * onItemMoved calls, and swipes would become onItemSwiped calls.
 */
package kr.co.milaro.apm.mobile.SelectImages;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Sideways drags of the photo strip, started by the adapter's long click, reorder it.
 */
public class ItemTouchHelperCallback extends ItemTouchHelper.Callback {
    private final ItemActionListener listener;

    public ItemTouchHelperCallback(ItemActionListener listener) {
        this.listener = listener;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Left and right drags are allowed. The swipe flags are 0, so swiping never reaches
        // onSwiped.
        return makeMovementFlags(ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // Drags begin only through an explicit startDrag call.
        return false;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Returning true tells the helper that the move happened. The listener must move the data
        // and notify the adapter, or the list and the views disagree.
        listener.onItemMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        listener.onItemSwiped(viewHolder.getAdapterPosition());
    }
}
