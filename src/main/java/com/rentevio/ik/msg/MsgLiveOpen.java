package com.rentevio.ik.msg;

import com.evtavia.core.message.Message2;

/**
 * Opens the live stream: the H.264 video the MsgLiveData frames carry.
 */
public class MsgLiveOpen extends Message2 {
    public int width, height;
    public int frameRate;
    public int bitrate;
}
