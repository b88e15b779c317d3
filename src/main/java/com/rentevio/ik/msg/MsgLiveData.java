/*
 * Message for one live frame whose bytes go to the Message2 constructor, tagged with a key-frame
 * flag.
 */
package com.rentevio.ik.msg;

import com.evtavia.core.message.Message2;

public class MsgLiveData extends Message2 {
    public boolean keyFrame;
    public int flag;

    public MsgLiveData() {
    }

    public MsgLiveData(byte[] data, boolean keyFrame) {
        super(data);
        this.keyFrame = keyFrame;
        // Non-key frames leave flag at 0, and sessionId is never set here.
        if (keyFrame) {
            // 关键帧标记
            flag = 1;
        }
    }

    public long sessionId;
}
