/*
 * Payload carrying a teacher name and a class name.
 */
package com.rentevio.smartclass.msg;

import com.evtavia.core.message.Message2;

/**
 * 更新服务端信息
 *
 */
public class MsgUpdateServerInfo extends Message2 {
	public String teacherName;
	public String className;
}
