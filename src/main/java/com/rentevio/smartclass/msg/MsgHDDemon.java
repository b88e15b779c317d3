/*
 * Payload with an action code, a host list, one host and a port.
 */
package com.rentevio.smartclass.msg;

import com.evtavia.core.message.Message2;

/**
 * 班级教学控制
 *
 */
public class MsgHDDemon extends Message2 {
	public int action;
	public String[] hosts;
	public String host;
	public int port;

}
