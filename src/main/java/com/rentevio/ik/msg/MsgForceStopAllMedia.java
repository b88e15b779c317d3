package com.rentevio.ik.msg;

import com.evtavia.core.message.Message2;

/**
 * 强制停止所有多媒体
 */
public class MsgForceStopAllMedia extends Message2 {
}
