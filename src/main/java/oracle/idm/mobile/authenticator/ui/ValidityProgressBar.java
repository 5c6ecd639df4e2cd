/*
 * Stores a period length and a clamped percentage, and each setter invalidates the view so that
 * onDraw repaints it. onDraw sizes everything from the view's current width and height: a grey
 * full circle as the track, an accent-coloured arc for the part still left that starts at the top
 * and runs clockwise, and, once a period length is known, the whole seconds left in the centre.
 */
package oracle.idm.mobile.authenticator.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * Ring showing the time left of an OTP's validity period, with the seconds left in its middle.
 */
public class ValidityProgressBar extends View {

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int maxTime;
    private int progress;

    public ValidityProgressBar(Context context) {
        this(context, null);
    }

    public ValidityProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedValue accent = new TypedValue();
        // Uses the theme's colorAccent for the arc and the text, and falls back to a fixed colour
        // when the theme does not define it.
        int color = context.getTheme().resolveAttribute(android.R.attr.colorAccent, accent, true)
                ? accent.data : Color.rgb(0x20, 0x85, 0xD7);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setColor(Color.LTGRAY);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setColor(color);
        textPaint.setColor(color);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * @param seconds the length of the validity period
     */
    public void setMaxTime(int seconds) {
        maxTime = seconds;
        invalidate();
    }

    /**
     * @param percentElapsed the part of the period that has passed, 0 to 100
     */
    public void setProgress(int percentElapsed) {
        // Out-of-range input is clamped, so 120 draws as 100 and -5 as 0.
        progress = Math.max(0, Math.min(100, percentElapsed));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        // The stroke is a tenth of the shorter side, and the oval is inset by half the stroke so
        // the line stays inside the view. For example, a 200 by 300 view gives size 200, stroke 20
        // and bounds from (10, 60) to (190, 240).
        float stroke = size / 10;
        trackPaint.setStrokeWidth(stroke);
        arcPaint.setStrokeWidth(stroke);
        float left = (getWidth() - size) / 2 + stroke / 2;
        float top = (getHeight() - size) / 2 + stroke / 2;
        bounds.set(left, top, left + size - stroke, top + size - stroke);
        canvas.drawOval(bounds, trackPaint);
        // The arc starts at -90 degrees, which is 12 o'clock; with progress 25 it sweeps 270
        // degrees clockwise, and with progress 100 it draws nothing.
        canvas.drawArc(bounds, -90, 360f * (100 - progress) / 100, false, arcPaint);
        // No number is drawn until setMaxTime has been given a positive period.
        if (maxTime > 0) {
            textPaint.setTextSize(size / 3);
            // The count rounds up, so a 30-second period at 97% elapsed shows 1 (from 0.9) rather
            // than 0; it shows 0 only at 100%.
            int secondsLeft = (int) Math.ceil(maxTime * (100 - progress) / 100.0);
            // Ascent is negative, so subtracting half of descent plus ascent moves the baseline
            // down and centres the digits vertically.
            canvas.drawText(String.valueOf(secondsLeft), bounds.centerX(),
                    bounds.centerY() - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
        }
    }
}
