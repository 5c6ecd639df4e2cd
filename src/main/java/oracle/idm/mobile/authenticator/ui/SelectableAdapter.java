/*
 * Keeps at most one selected position, starting at RecyclerView.NO_POSITION, and notifies the
 * affected rows so their rebind can check isSelected.
 */
package oracle.idm.mobile.authenticator.ui;

import android.support.v7.widget.RecyclerView;
import android.util.Log;

public abstract class SelectableAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private static final String TAG = SelectableAdapter.class.getSimpleName();
    private int selectedPosition = RecyclerView.NO_POSITION;

    private void clearSelection() {
        selectedPosition = RecyclerView.NO_POSITION;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public boolean isSelected(int position) {
        return selectedPosition == position;
    }

    /**
     * Toggling the selected position again clears it; toggling another position selects it and
     * refreshes the old row. The toggled row is always refreshed, so with 2 selected, toggling 5
     * rebinds rows 2 and 5.
     */
    public void toggleSelection(int position) {
        Log.v(TAG, "toggleSelection");

        if (selectedPosition == position) {
            clearSelection();


        } else {
            int currentSelected = selectedPosition;
            selectedPosition = position;
            notifyItemChanged(currentSelected);
        }
        notifyItemChanged(position);

    }

    /**
     * The previous position is saved before clearing so that its row can be refreshed.
     */
    public void deselectAll() {
        int currentSelected = selectedPosition;
        clearSelection();
        notifyItemChanged(currentSelected);
    }

}
