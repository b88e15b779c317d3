/*
 * Payload of an action code from 0 to 5, a content string and an error string.
 */
package com.rentevio.smartclass.msg;

import com.evtavia.core.message.Message2;

/**
 * 随堂测试
 *
 */
public class MsgQA extends Message2 {
	/**
	 * 请求开始
	 */
	public static final int REQ_START = 0;

	/**
	 * 回应开始
	 */
	public static final int RSP_START = 1;

	/**
	 * 教师向学生发送本次收集学生答案的动作
	 */
	public static final int SET_CONTENT = 2;

	/**
	 * 教师向学生发送停止答题的动作
	 */
	public static final int STOP_ANSWER = 3;

	/**
	 * 学生向教师发送答题结果的动作
	 */
	public static final int RSP_ANSWERS = 4;

	/**
	 * 教师通知学生关闭答题器界面
	 */
	public static final int REQ_CLOSE = 5;

	/**
	 * If left unset, action is 0, which is REQ_START, and content and err stay null.
	 */
	public int action;
	public String content;

	/**
	 * 错误信息
	 */
	public String err;

}
