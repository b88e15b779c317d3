/*
 * Payload carrying an array of URL strings.
 */
package com.rentevio.smartclass.msg;

import com.evtavia.core.message.Message2;

public class MsgShareFiles extends Message2 {
	public String[] urls;
}
