package com.rentevio.ik.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.TextureView;

import com.rentevio.common.gesture.RotateGestureDetector;

/**
 * The big screen's picture and the gestures that control it. One finger is the pointer (mouse
 * events: press, move, release) or a touch (touch events); a quick sideways swipe pages. A second
 * finger cancels the one-finger gesture: two fingers then scroll, erase, pinch and rotate, and
 * zoom or pan the picture locally while scaling is enabled. Listeners get each point twice: in
 * the view, and in the picture's own coordinates (undoing the local zoom).
 */
public class GestureTextureView extends TextureView {

    public interface GestureListener {
        void onScroll(float dx, float dy);

        void onPointerMove(float x, float y, float dx, float dy);

        void onPointerClick(float x, float y, float dx, float dy);

        void onPointerRelease(float x, float y, float dx, float dy);

        void onTouchDown(float x, float y, float dx, float dy);

        void onTouchMove(float x, float y, float dx, float dy);

        void onTouchUp(float x, float y, float dx, float dy);

        void onNextPage();

        void onPreviousPage();

        void onGestureCancel();
    }

    public interface EraserListener {
        void onEraseBegin(float x, float y, float absoluteX, float absoluteY, float distance);

        void onEraseMove(float x, float y, float dx, float dy);

        void onEraseEnd(float x, float y, float dx, float dy);
    }

    private final Matrix transform = new Matrix();
    private final float[] point = new float[2];
    private final ScaleGestureDetector scaleDetector;
    private final RotateGestureDetector rotateDetector;
    private final float swipeDistance;
    private GestureListener gestureListener;
    private EraserListener eraserListener;
    private ScaleGestureDetector.OnScaleGestureListener scaleListener;
    private RotateGestureDetector.OnRotateGestureListener rotateListener;
    private boolean mouseEventEnabled = true;
    private boolean scaleEnabled = true;
    private boolean singleFinger, transforming;
    private float downX, downY, midX, midY, pivotX, pivotY;
    private long downTime;

    public GestureTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        swipeDistance = 80 * context.getResources().getDisplayMetrics().density;
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                pivotX = getWidth() / 2f;
                pivotY = getHeight() / 2f;
                if (scaleListener != null) scaleListener.onScaleBegin(detector);
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (scaleEnabled) {
                    final float factor = Math.max(1f, getSurfaceScale() * detector.getScaleFactor()) / getSurfaceScale();
                    transform.postScale(factor, factor, pivotX, pivotY);
                    applyTransform();
                }
                return scaleListener == null || scaleListener.onScale(detector);
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                if (scaleListener != null) scaleListener.onScaleEnd(detector);
            }
        });
        rotateDetector = new RotateGestureDetector(new RotateGestureDetector.OnRotateGestureListener() {
            @Override
            public boolean onRotateBegin(RotateGestureDetector detector) {
                return rotateListener != null && rotateListener.onRotateBegin(detector);
            }

            @Override
            public boolean onRotate(RotateGestureDetector detector) {
                return rotateListener != null && rotateListener.onRotate(detector);
            }

            @Override
            public void onRotateEnd(RotateGestureDetector detector) {
                if (rotateListener != null) rotateListener.onRotateEnd(detector);
            }
        });
    }

    public void setOnGestureListener(GestureListener listener) {
        gestureListener = listener;
    }

    public void setOnEraserListener(EraserListener listener) {
        eraserListener = listener;
    }

    public void setOnScaleGestureListener(ScaleGestureDetector.OnScaleGestureListener listener) {
        scaleListener = listener;
    }

    public void setOnRotateGestureListener(RotateGestureDetector.OnRotateGestureListener listener) {
        rotateListener = listener;
    }

    /**
     * Pointer events when on, touch events when off.
     */
    public void setMouseEventEnabled(boolean enabled) {
        mouseEventEnabled = enabled;
    }

    /**
     * Whether two fingers zoom and pan the picture locally.
     */
    public void setScaleEnabled(boolean enabled) {
        scaleEnabled = enabled;
    }

    /**
     * The point the current pinch zooms about; the view's centre unless set.
     */
    public void setPivot(float x, float y) {
        pivotX = x;
        pivotY = y;
    }

    public float getSurfaceScale() {
        final float[] values = new float[9];
        transform.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /**
     * Whether two fingers are on the picture.
     */
    public boolean isTransforming() {
        return transforming;
    }

    public void resetTransform() {
        transform.reset();
        applyTransform();
    }

    @Override
    public void setTransform(Matrix matrix) {
        transform.set(matrix);
        applyTransform();
    }

    private void applyTransform() {
        super.setTransform(transform);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (gestureListener == null) return super.onTouchEvent(event);
        scaleDetector.onTouchEvent(event);
        rotateDetector.onTouchEvent(event);
        final float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                singleFinger = true;
                downX = x;
                downY = y;
                downTime = event.getEventTime();
                map(x, y);
                if (mouseEventEnabled) {
                    gestureListener.onPointerClick(x, y, point[0], point[1]);
                } else {
                    gestureListener.onTouchDown(x, y, point[0], point[1]);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (singleFinger) {
                    map(x, y);
                    if (mouseEventEnabled) {
                        gestureListener.onPointerMove(x, y, point[0], point[1]);
                    } else {
                        gestureListener.onTouchMove(x, y, point[0], point[1]);
                    }
                } else if (transforming && event.getPointerCount() >= 2) {
                    final float newMidX = (event.getX(0) + event.getX(1)) / 2, newMidY = (event.getY(0) + event.getY(1)) / 2;
                    final float scale = getSurfaceScale();
                    gestureListener.onScroll((newMidX - midX) / scale, (newMidY - midY) / scale);
                    if (scaleEnabled && scale > 1f) {
                        transform.postTranslate(newMidX - midX, newMidY - midY);
                        applyTransform();
                    }
                    midX = newMidX;
                    midY = newMidY;
                    map(midX, midY);
                    if (eraserListener != null) eraserListener.onEraseMove(midX, midY, point[0], point[1]);
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() == 2) {
                    if (singleFinger) {
                        singleFinger = false;
                        gestureListener.onGestureCancel();
                    }
                    transforming = true;
                    midX = (event.getX(0) + event.getX(1)) / 2;
                    midY = (event.getY(0) + event.getY(1)) / 2;
                    map(midX, midY);
                    if (eraserListener != null) {
                        eraserListener.onEraseBegin(midX, midY, point[0], point[1], (float) Math.hypot(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0)));
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (transforming && event.getPointerCount() == 2) {
                    transforming = false;
                    map(midX, midY);
                    if (eraserListener != null) eraserListener.onEraseEnd(midX, midY, point[0], point[1]);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (singleFinger) {
                    singleFinger = false;
                    map(x, y);
                    if (mouseEventEnabled) {
                        gestureListener.onPointerRelease(x, y, point[0], point[1]);
                    } else {
                        gestureListener.onTouchUp(x, y, point[0], point[1]);
                    }
                    final float dx = x - downX;
                    if (Math.abs(dx) > swipeDistance && Math.abs(dx) > 2 * Math.abs(y - downY) && event.getEventTime() - downTime < 500) {
                        if (dx < 0) {
                            gestureListener.onNextPage();
                        } else {
                            gestureListener.onPreviousPage();
                        }
                    }
                }
                transforming = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                if (singleFinger) gestureListener.onGestureCancel();
                singleFinger = transforming = false;
                break;
        }
        return true;
    }

    /**
     * Maps a view point into the picture's coordinates, into point.
     */
    private void map(float x, float y) {
        final Matrix inverse = new Matrix();
        transform.invert(inverse);
        point[0] = x;
        point[1] = y;
        inverse.mapPoints(point);
    }
}
