package com.rentevio.ik.msg;

import com.evtavia.core.message.Message2;

import java.util.List;

/**
 * A brush action on the big screen.
 */
public class MsgBrush extends Message2 {
    /** Clears what was drawn. */
    public static final int ACTION_CLEAR = 2;
    /** Erases along pointList (x,y pairs) with pointRadius. */
    public static final int ACTION_ERASE = 4;

    public int action;
    public List<Float> pointList;
    public float pointRadius;

    public MsgBrush() {
    }

    public MsgBrush(int action) {
        this.action = action;
    }
}
