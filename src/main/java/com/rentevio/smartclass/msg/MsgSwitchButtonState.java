package com.rentevio.smartclass.msg;

import com.evtavia.core.message.Message2;

/**
 * 下发开关状态
 *
 */
public class MsgSwitchButtonState extends Message2 {
	/**
	 * 课堂测试
	 */
	public boolean taskTestActivated;
	/**
	 * 随机点名
	 */
	public boolean taskRandomActivated;
	/**
	 * 抢答题
	 */
	public boolean taskRaceActivated;
	/**
	 * 教师直播
	 */
	public boolean taskDesktopLiveActivated;
	/**
	 * 全体锁屏
	 */
	public boolean taskLockAllActivated;

}
