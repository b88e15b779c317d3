package com.rentevio.ik.msg;

import com.evtavia.core.message.Message2;

/**
 * Asks the big screen to start (action 1) or stop (action 0) streaming its screen.
 */
public class MsgLive extends Message2 {
    public long sessionId;
    public int action;
}
