package com.rentevio.ik.msg;

import com.evtavia.core.message.Message2;

/**
 * Mouse pointer: action 1 move, 2 release, 3 click, 5 scroll (by dy).
 */
public class MsgMouseEvent extends Message2 {
    public int action;
    public float dx, dy;
    public boolean absolute;

    public MsgMouseEvent() {
    }

    public MsgMouseEvent(int action, float dx, float dy) {
        this.action = action;
        this.dx = dx;
        this.dy = dy;
    }
}
