/*
 * Payload pairing a feature task code with an open, close or error action, and an error text.
 */
package com.rentevio.smartclass.msg;

import com.evtavia.core.message.Message2;

/**
 * 无论学生端还是教师端，开关的开启
 *
 */
public class MsgSwitchButton extends Message2 {
	/**理屏录课**/
	public static final int TASK_MARKER = 0x0000;
	/**课堂测试**/
	public static final int TASK_TEST = 0x0001;
	/**课堂抢答**/
	public static final int TASK_RACE = 0x0002;
	/**课堂播放**/
	public static final int TASK_STATIC_SCREEN = 0x0003;
	/**作品评析**/
	public static final int TASK_REVIEW = 0x0004;
	/**教师直播**/
	public static final int TASK_DESKTOP_LIVE = 0x0005;
	/**全体锁屏**/
	public static final int TASK_LOCK_ALL = 0x0009;
	/**随机点名**/
	public static final int TASK_RANDOM = 0x000B;

	/**
	 * Shutdown task code 0x000C, the highest task value defined here.
	 */
	public static final int TASK_SHUTDOWN = 0x000C;

	/**客户端请求关闭**/
	public static final int ACTION_REQ_CLOSE = 0x0000;
	/**客户端请求开启**/
	public static final int ACTION_REQ_OPEN = 0x0001;

	/**错误回应**/
	public static final int ACTION_RSP_ERROR = 0x0002;

	/**
	 * TASK_MARKER, TASK_TEST, TASK_RACE, TASK_STATIC_SCREEN, TASK_REVIEW,
	 * TASK_DESKTOP_LIVE
	 */
	public int taskId;
	/**
	 * ACTION_REQ_OPEN, ACTION_REQ_CLOSE, ACTION_RSP_ERROR
	 */
	public int action;
	public String err;

	/**
	 * Leaves taskId at 0 (TASK_MARKER) and action at 0 (ACTION_REQ_CLOSE).
	 */
	public MsgSwitchButton() {
	}

	/**
	 * Takes action first and taskId second; both are plain ints with overlapping values such as 0
	 * and 1, so swapped arguments still compile.
	 */
	public MsgSwitchButton(int action, int taskId) {
		this.action = action;
		this.taskId = taskId;
	}
}
