package com.rentevio.ik.msg;

import com.evtavia.core.message.Message2;

public class MsgRotateEvent extends Message2 {
    public float degrees;

    public MsgRotateEvent() {
    }

    public MsgRotateEvent(float degrees) {
        this.degrees = degrees;
    }
}
