/*
 * Payload carrying a single platform URL string.
 */
package com.rentevio.smartclass.msg;

import com.evtavia.core.message.Message2;

/**
 * 同步平台地址
 *
 */
public class MsgSettings extends Message2 {
	public String platformUrl;
}
