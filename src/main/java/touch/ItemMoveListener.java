package touch;

/**
 * Receives the moves of a dragged list item.
 */
public interface ItemMoveListener {

    /**
     * @return true if the item was moved
     */
    boolean onItemMove(int fromPosition, int toPosition);
}
