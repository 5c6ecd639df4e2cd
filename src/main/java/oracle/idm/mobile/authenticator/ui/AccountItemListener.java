package oracle.idm.mobile.authenticator.ui;

/**
 * Callback to handle move events and item clicks on the accounts adapter
 */
interface AccountItemListener {
    /**
     * Called on a long click on an item
     *
     * @param position selected item position
     */
    boolean onItemLongClick(int position);


    /**
     * Called while an item is dragged from one adapter position to another. Returns whether the
     * move was handled.
     */
    boolean onItemMove(int fromPosition, int toPosition);

    /**
     * Called on an item click
     *
     * @param position selected item
     */
    void onItemClick(int position);
}
