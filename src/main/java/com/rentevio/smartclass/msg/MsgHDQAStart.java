package com.rentevio.smartclass.msg;

import com.evtavia.core.message.Message2;

/**
 * 随堂测试开始，类型，有效标识，教师机问题url，一张集所有问题于一体的图片地址
 *
 */
public class MsgHDQAStart extends Message2 {
	/** 随堂测试有效标识 */
	public long id;
	/** 随堂测试类型 */
	public int type;
	/** 教师端问题url */
	public String imageUrl;
	/** 测试答题个数 */
	public int questionCount;
	/** 选择题选项个数 */
	public int choiceCount;
}
