package com.rentevio.ik.msg;

import android.view.MotionEvent;

import com.evtavia.core.message.Message2;

/**
 * A whole multi-touch event for an Android host, its points scaled to the host's screen.
 */
public class MsgMotionEventAndroid extends Message2 {
    public int action;
    public int[] pointerIds;
    public float[] x, y;

    public MsgMotionEventAndroid() {
    }

    public MsgMotionEventAndroid(MotionEvent event, float scaleX, float scaleY) {
        action = event.getAction();
        final int count = event.getPointerCount();
        pointerIds = new int[count];
        x = new float[count];
        y = new float[count];
        for (int i = 0; i < count; i++) {
            pointerIds[i] = event.getPointerId(i);
            x[i] = event.getX(i) * scaleX;
            y[i] = event.getY(i) * scaleY;
        }
    }
}
