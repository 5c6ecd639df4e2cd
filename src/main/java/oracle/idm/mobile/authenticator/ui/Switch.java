package oracle.idm.mobile.authenticator.ui;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * A switch whose state can be set without calling its listener.
 */
public class Switch extends SwitchCompat {

    private CompoundButton.OnCheckedChangeListener listener;

    public Switch(Context context) {
        super(context);
    }

    public Switch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        this.listener = listener;
        super.setOnCheckedChangeListener(listener);
    }

    /**
     * Sets the state without notifying the listener.
     *
     * @param animate whether the thumb slides to its new place
     */
    public void setCheckedSilently(boolean checked, boolean animate) {
        super.setOnCheckedChangeListener(null);
        setChecked(checked);
        if (!animate) {
            jumpDrawablesToCurrentState();
        }
        super.setOnCheckedChangeListener(listener);
    }
}
