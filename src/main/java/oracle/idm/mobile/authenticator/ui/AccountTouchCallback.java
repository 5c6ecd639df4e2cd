/*
 * Sets up drag-and-drop for the account list. A long press starts a drag, swiping is turned off,
 * and each accepted move is passed as a pair of adapter positions to the ItemMoveListener given to
 * the constructor. Holders that implement SwipeViewHolder are told when a drag picks them up and
 * when it ends, so they can change their look and then restore it.
 */
package oracle.idm.mobile.authenticator.ui;

import android.graphics.Canvas;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

import touch.ItemMoveListener;
import touch.SwipeViewHolder;

public class AccountTouchCallback extends ItemTouchHelper.Callback {

    private final ItemMoveListener moveListener;

    public AccountTouchCallback(final ItemMoveListener moveListener) {
        this.moveListener = moveListener;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Non-idle states are skipped only here, so onItemSelected fires only when a holder is
        // picked up; the end of a drag is handled in clearView.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            if (viewHolder instanceof SwipeViewHolder) {
                final SwipeViewHolder swipeViewHolder = (SwipeViewHolder) viewHolder;
                swipeViewHolder.onItemSelected();
            }

        }

        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {

    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);

        // Full opacity is forced once the drag ends, whatever happened to the alpha while the item
        // was held.
        viewHolder.itemView.setAlpha(1.0F);

        if (viewHolder instanceof SwipeViewHolder) {
            final SwipeViewHolder swipeViewHolder = (SwipeViewHolder) viewHolder;
            swipeViewHolder.onItemClear();
        }
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {

        int dragFlags;

        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            // The cast assumes that every holder shown in a grid is an
            // OTPAdapter.AccountViewHolder.
            OTPAdapter.AccountViewHolder holder = (OTPAdapter.AccountViewHolder) viewHolder;
            boolean expanded = holder.expandedActions.getVisibility() == View.VISIBLE;
            // the item showing the add form stays in place; others move in all four directions
            dragFlags = expanded ? 0 : ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
        } else {
            // up and down only
            dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        }

        // Swipe flags are zero and swiping is disabled below, so onSwiped has nothing to handle
        // and stays empty.
        return ItemTouchHelper.Callback.makeMovementFlags(dragFlags, 0);
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {

        // Items of different view types never trade places; returning false leaves both where they
        // are.
        if (source.getItemViewType() != target.getItemViewType()) {
            return false;
        }

        // OTPAdapter's onItemMove does the list swaps and the notifyItemMoved calls, so returning
        // true simply confirms the move to ItemTouchHelper.
        moveListener.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }
}
