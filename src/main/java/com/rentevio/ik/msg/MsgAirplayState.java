/*
 * Message carrying a single flag that tells whether playback is in progress.
 */
package com.rentevio.ik.msg;

import com.evtavia.core.message.Message2;

/**
 * AirPlay 状态消息
 */
public class MsgAirplayState extends Message2 {
    public boolean playing;
}
