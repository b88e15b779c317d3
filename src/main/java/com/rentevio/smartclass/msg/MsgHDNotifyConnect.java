/*
 * Payload pairing a string unique id with a long session id.
 */
package com.rentevio.smartclass.msg;

import com.evtavia.core.message.Message2;

/**
 * 主动连接教师机成功后，通知学生端
 *
 */
public class MsgHDNotifyConnect extends Message2 {
	public String uniqueId;
	public long sessionId;
}
