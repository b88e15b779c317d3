package com.rentevio.smartclass.msg;

import com.evtavia.core.message.Message2;

/**
 * 停止桌播，只发给老师
 *
 */
public class MsgHDMiracastStop extends Message2 {
	
}
