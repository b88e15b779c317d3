/*
 * Payload carrying a single integer score in a Message2 subclass.
 */
package com.rentevio.smartclass.msg;

import com.evtavia.core.message.Message2;

/**
 * 消息体中包含积分字段
 *
 */
public class MsgCredit extends Message2 {
	public int score;
}
