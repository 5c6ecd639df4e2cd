package oracle.idm.mobile.authenticator.ui;

import android.content.Context;
import android.text.Layout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Class to display single line truncated account name.
 */
public class SingleLineTextView extends TextView {
    /** The size given in the layout or by setTextSize, which a shrink starts from. */
    private float textSize;

    public SingleLineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textSize = getTextSize();
        setSingleLine();
        setEllipsize(TextUtils.TruncateAt.END);
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        textSize = getTextSize();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Layout layout = getLayout();
        if (layout != null) {
            int lines = layout.getLineCount();
            if (lines > 0) {
                // Only the last line is checked; setSingleLine means it is the only line.
                int ellipsisCount = layout.getEllipsisCount(lines - 1);
                if (ellipsisCount > 0) {
                    // Shrinks to 10 px below the given size; repeated passes keep that size, and
                    // text that still does not fit stays ellipsized.
                    super.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize - 10);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
        }
    }
}
