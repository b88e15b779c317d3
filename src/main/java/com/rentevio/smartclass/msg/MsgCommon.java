/*
 * Payload carrying one action code for relogin, disconnect, shutdown or reboot.
 */
package com.rentevio.smartclass.msg;

import com.evtavia.core.message.Message2;

/**
 * 设备重启，设备关机，断开连接消息
 *
 */
public class MsgCommon extends Message2 {
	public static final int ACTION_RELOGIN = -1;
	public static final int ACTION_DISCONNECT = 0;
	public static final int ACTION_SHUTDOWN = 1;
	public static final int ACTION_REBOOT = 2;

	public int action;

	/**
	 * Leaves action at 0, which is ACTION_DISCONNECT.
	 */
	public MsgCommon() {
	}

	public MsgCommon(int action) {
		this.action = action;
	}

}
