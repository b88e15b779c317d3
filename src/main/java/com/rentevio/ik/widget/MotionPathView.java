package com.rentevio.ik.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows the stroke being drawn on the big screen at once, before the picture catches up. A stroke
 * stays until the next one begins or clearPath.
 */
public class MotionPathView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public MotionPathView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    public void setStrokeWidth(float width) {
        paint.setStrokeWidth(width);
    }

    /**
     * The stroke's alpha, 0..255; the view's own alpha stays.
     */
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    public void beginPath(float x, float y) {
        path.reset();
        path.moveTo(x, y);
        invalidate();
    }

    public void extendPath(float x, float y) {
        path.lineTo(x, y);
        invalidate();
    }

    public void finishPath(float x, float y) {
        extendPath(x, y);
    }

    public void clearPath() {
        path.reset();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawPath(path, paint);
    }
}
