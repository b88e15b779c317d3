/*
 * Payload carrying a string unique id and a long session id.
 */
package com.rentevio.smartclass.msg;

import com.evtavia.core.message.Message2;

/**
 * 通知另一端本端发生错误，让对方主动断开连接
 *
 */
public class MsgHDNotifyDisconnect extends Message2 {
	public String uniqueId;

	public long sessionId;
}
