/*
 * Message giving the sample rate and channel count for opening live audio.
 */
package com.rentevio.ik.msg;

import com.evtavia.core.message.Message2;

public class MsgLiveAudioOpen extends Message2 {
    public int sampleRate;
    public int channels;
}
