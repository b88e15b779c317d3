/*
 * Payload with one quality code; if it is left unset, quality is 0, which matches QUALITY_480P.
 */
package com.rentevio.smartclass.msg;

import com.evtavia.core.message.Message2;

/**
 * 开始桌播，只发给老师
 *
 */
public class MsgHDMiracastStart extends Message2 {
	public static final int QUALITY_480P = 0x0000;
	public static final int QUALITY_720P = 0x0001;
	public static final int QUALITY_1080P = 0x0002;

	public int quality;
}
