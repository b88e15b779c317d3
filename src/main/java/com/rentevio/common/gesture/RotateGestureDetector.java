package com.rentevio.common.gesture;

import android.view.MotionEvent;

/**
 * Detects two fingers turning about each other and reports the turn in degrees.
 */
public class RotateGestureDetector {

    public interface OnRotateGestureListener {
        boolean onRotateBegin(RotateGestureDetector detector);

        boolean onRotate(RotateGestureDetector detector);

        void onRotateEnd(RotateGestureDetector detector);
    }

    private final OnRotateGestureListener listener;
    private boolean inProgress;
    private float lastAngle;
    private float delta;

    public RotateGestureDetector(OnRotateGestureListener listener) {
        this.listener = listener;
    }

    /**
     * Degrees turned since the last onRotate, clockwise positive.
     */
    public float getRotationDelta() {
        return delta;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() == 2) {
                    lastAngle = angle(event);
                    inProgress = listener.onRotateBegin(this);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (inProgress && event.getPointerCount() >= 2) {
                    final float angle = angle(event);
                    delta = angle - lastAngle;
                    if (delta > 180) delta -= 360;
                    if (delta < -180) delta += 360;
                    lastAngle = angle;
                    listener.onRotate(this);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (inProgress) {
                    inProgress = false;
                    listener.onRotateEnd(this);
                }
                break;
        }
        return inProgress;
    }

    private static float angle(MotionEvent event) {
        return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
    }
}
