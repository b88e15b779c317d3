/*
 * Payload carrying a single unique id string.
 */
package com.rentevio.smartclass.msg;

import com.evtavia.core.message.Message2;

/**
 * 点赞
 *
 */
public class MsgPraise extends Message2 {
	public String uniqueId;
}
