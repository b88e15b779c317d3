package com.rentevio.ik.msg;

import com.evtavia.protocol.message.Message2;

/**
 * 心跳包
 */
public class MsgHeartbeat extends Message2 {
}
