package com.rentevio.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.ImageView;

/**
 * An image, usually a colour, inside a border of its own width and colour.
 */
public class ColorSwatch extends ImageView {
    private final Paint borderPaint = new Paint();
    private int borderWidth;

    public ColorSwatch(Context context) {
        super(context);
        borderPaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * The image is inset by the border's width, so the border never covers it.
     */
    public void setBorderWidth(int width) {
        borderWidth = width;
        borderPaint.setStrokeWidth(width);
        setPadding(width, width, width, width);
        invalidate();
    }

    public void setBorderColor(int color) {
        borderPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (borderWidth > 0) {
            final float half = borderWidth / 2f;
            canvas.drawRect(half, half, getWidth() - half, getHeight() - half, borderPaint);
        }
    }
}
