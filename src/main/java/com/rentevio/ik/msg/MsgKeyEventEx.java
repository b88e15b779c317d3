package com.rentevio.ik.msg;

import com.evtavia.core.message.Message2;

/**
 * A character key typed on the big screen, e.g. 8 backspace, 13 enter.
 */
public class MsgKeyEventEx extends Message2 {
    public int keyCode;

    public MsgKeyEventEx() {
    }

    public MsgKeyEventEx(int keyCode) {
        this.keyCode = keyCode;
    }
}
