package com.rentevio.ik.msg;

import com.evtavia.core.message.Message2;

/**
 * Starts playing the PCM audio that MsgAudioPlayData carries.
 */
public class MsgAudioPlayStart extends Message2 {
    public int sampleRate;
    public int channels;

    public MsgAudioPlayStart() {
    }

    public MsgAudioPlayStart(int sampleRate, int channels) {
        this.sampleRate = sampleRate;
        this.channels = channels;
    }
}
