/*
 * Message for one pointer event: an ACTION_ code, an x and y position, and whether that position
 * is absolute.
 */
package com.rentevio.ik.msg;

import com.evtavia.core.message.Message2;

public class MsgMotionEvent extends Message2 {
    public int action;  // 看 ACTION_ 开头的宏
    public float dx, dy; // 触摸位置
    public boolean absolute;

    /**
     * Defaults to ACTION_CANCEL at (0, 0) with absolute false, and only the four-argument
     * constructor can set absolute to true.
     */
    public MsgMotionEvent() {
        this(ACTION_CANCEL, 0, 0);
    }

    public MsgMotionEvent(int action, float dx, float dy) {
        this.action = action;
        this.dx = dx;
        this.dy = dy;
    }

    public MsgMotionEvent(int action, float dx, float dy, boolean absolute) {
        this.action = action;
        this.dx = dx;
        this.dy = dy;
        this.absolute = absolute;
    }

    public static final int ACTION_DOWN = 0;
    public static final int ACTION_UP = 1;
    public static final int ACTION_MOVE = 2;
    public static final int ACTION_CANCEL = 3;
}
