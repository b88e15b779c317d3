/*
 * Race-answer payload: an action code from 0 to 5, a long id, a name, an icon, a unique id and two
 * integer scores; an unset action reads as 0, which is ACTION_OPEN.
 */
package com.rentevio.smartclass.msg;

import com.evtavia.core.message.Message2;

/**
 * 抢答题
 *
 */
public class MsgHDRaceAnswer extends Message2 {
	/**
	 * 教师向学生发送打开抢答功能的动作
	 */
	public static final int ACTION_OPEN = 0;

	/**
	 * 教师向学生发送开始抢答的动作
	 */
	public static final int ACTION_START = 1;

	/**
	 * 学生向教师发送认为自己最先响应的动作
	 */
	public static final int ACTION_REPLY = 2;

	/**
	 * 教师向学生发送自己选定的哪个学生最先响应的动作
	 */
	public static final int ACTION_NOTIFY = 3;

	/**
	 * 教师向学生发送关闭抢答功能的动作
	 */
	public static final int ACTION_CLOSE = 4;

	/**
	 * 教师向学生发回学生最先答题的分数统计
	 */
	public static final int ACTION_NOTIFY_SCORE = 5;

	public long id;
	/**
	 * 动作
	 */
	public int action;
	public String name;
	public String icon;
	public String uniqueId;
	/**总分数**/
	public int total;
	/**他的分数**/
	public int counter;
}
