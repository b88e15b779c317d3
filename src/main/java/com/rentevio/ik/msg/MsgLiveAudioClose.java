/*
 * Message with no fields, whose type alone signals closing live audio.
 */
package com.rentevio.ik.msg;

import com.evtavia.core.message.Message2;

public class MsgLiveAudioClose extends Message2 {
}
