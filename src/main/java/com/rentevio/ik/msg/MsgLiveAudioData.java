/*
 * Message type for live audio data that declares no payload field of its own.
 */
package com.rentevio.ik.msg;

import com.evtavia.core.message.Message2;

public class MsgLiveAudioData extends Message2 {
}
