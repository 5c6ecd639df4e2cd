/*
 * Fills the view white and draws three overlapping circles in the same colour with different alpha
 * values. All sizes and positions derive from the view's height, so the picture scales with it.
 */
package oracle.idm.mobile.authenticator.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws three overlapping translucent circles on a white background.
 */
public class CircleView extends View {

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawPaint(paint);

        // Only centerX uses the width; everything else scales with height. For a height of 1000
        // this gives a centre y of 425, radius 382 and offset 42, and the first circle sits 42
        // right of centre.
        int width = getWidth();
        int height = getHeight();
        int centerX = width / 2;

        //Draw first big circle
        double formulaFactor = 0.42553191;
        int centerY = (int) (height * formulaFactor);
        formulaFactor = 0.38297872;
        int radius = (int) (height * formulaFactor);

        formulaFactor = 0.04255319;
        int offset = (int) (height * formulaFactor);
        paint.setColor(Color.parseColor("#A32085D7"));

        canvas.drawCircle(centerX + offset, centerY, radius, paint);


        //Draw second big circle
        paint.setColor(Color.parseColor("#992085D7"));
        // With the same height, the second circle has radius 389, sits 51 higher and is shifted 42
        // left. The third keeps radius 382 and is shifted 72 left.
        int expandRadius = (int)(radius * 1.02);
        int newCenterY = centerY - (int) (height * 0.05106383);
        canvas.drawCircle(centerX - offset, newCenterY, expandRadius, paint);

        //Draw third circle
        paint.setColor(Color.parseColor("#BF2085D7"));
        int offsetX = (int) (height * 0.07234043);
        canvas.drawCircle(centerX - offsetX, centerY, radius, paint);

    }
}
