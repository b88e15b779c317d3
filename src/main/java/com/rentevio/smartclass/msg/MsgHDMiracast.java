/*
 * Payload with an action code, a host list, a single host and a port.
 */
package com.rentevio.smartclass.msg;

import com.evtavia.core.message.Message2;

/**
 * 微投播放，向学生广播
 *
 */
public class MsgHDMiracast extends Message2 {
	public int action;
	public String[] hosts;
	public String host;
	public int port;
}
