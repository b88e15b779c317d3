/*
 * Frame payload whose data goes to Message2, with a key-frame flag.
 */
package com.rentevio.smartclass.msg;

import com.evtavia.core.message.Message2;

public class MsgMiracastData extends Message2 {
    public int flag;
    public boolean keyFrame;

    public MsgMiracastData() {
    }

    /**
     * flag becomes 1 only for key frames; otherwise it keeps its default of 0.
     */
    public MsgMiracastData(byte[] data, boolean keyFrame) {
        super(data);
        this.keyFrame = keyFrame;
        if (keyFrame)
            this.flag = 1;
    }
}
