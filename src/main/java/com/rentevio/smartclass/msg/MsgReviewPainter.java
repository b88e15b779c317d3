/*
 * Payload of an action and a drawings string; an unset action of 0 matches neither action
 * constant.
 */
package com.rentevio.smartclass.msg;

import com.evtavia.core.message.Message2;

public class MsgReviewPainter extends Message2 {
	public static final int ACTION_RESPONSE = 1;
	public static final int ACTION_REQUEST = 2;

	public int action;
	public String drawings;
}
