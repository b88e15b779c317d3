package com.rentevio.ik.msg;

import com.evtavia.core.message.Message2;

import java.util.List;

/**
 * A brush action on the big screen; 4 erases along pointList (x,y pairs) with pointRadius.
 */
public class MsgBrush extends Message2 {
    public int action;
    public List<Float> pointList;
    public float pointRadius;

    public MsgBrush() {
    }

    public MsgBrush(int action) {
        this.action = action;
    }
}
