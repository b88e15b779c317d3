package com.rentevio.ik.msg;

import com.evtavia.core.message.Message2;

public class MsgInputText extends Message2 {
    public String text;

    public MsgInputText() {
    }

    public MsgInputText(String text) {
        this.text = text;
    }
}
