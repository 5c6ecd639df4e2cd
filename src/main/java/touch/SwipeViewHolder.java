package touch;

/**
 * A view holder that shows when its item is picked up for a drag or swipe, and let go.
 */
public interface SwipeViewHolder {

    void onItemSelected();

    void onItemClear();
}
