package com.rentevio.smartclass.msg;

import com.evtavia.core.message.Message2;

/**
 * 锁屏 ，向学生广播
 *
 */
public class MsgHDLock extends Message2 {
	/**
	 * 是否需要锁定
	 */
	public boolean lock;
}
