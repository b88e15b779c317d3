package com.rentevio.ik.msg;

import com.evtavia.core.message.Message2;

/**
 * 心跳包
 */
public class MsgHeartbeat extends Message2 {
}
