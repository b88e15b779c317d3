/*
 * Payload with an action and a string list; an unset action is 0, which is ACTION_CLEAN_URL.
 */
package com.rentevio.smartclass.msg;

import com.evtavia.core.message.Message2;

/**
 * 网络访问白名单
 *
 */
public class MsgNetworkAccessWhiteList extends Message2 {
	/** 清除所有URL */
	public static final int ACTION_CLEAN_URL = 0x0000;
	/** 设置URL列表 */
	public static final int ACTION_SET_URL = 0x0001;

	public int action;
	public String[] list;

}
