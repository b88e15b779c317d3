/*
 * Payload of an action and a URL; an unset action is 0, which is ACTION_CLOSE.
 */
package com.rentevio.smartclass.msg;

import com.evtavia.core.message.Message2;

public class MsgScreenshot extends Message2 {
	public final static int ACTION_CLOSE = 0;
	public final static int ACTION_OPEN = 1;

	public int action;
	public String url;

}
