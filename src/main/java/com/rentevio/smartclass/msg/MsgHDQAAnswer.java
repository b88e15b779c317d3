/*
 * Answer payload: a long id, an image URL, chosen key codes, and a transient upload task id.
 */
package com.rentevio.smartclass.msg;

import com.evtavia.core.message.Message2;

public class MsgHDQAAnswer extends Message2 {
	public long id;
	/** 学生上传的图片URL */
	public String imageUrl;
	/** 学生选择的选项 */
	public String[] keyCodes;
	/** 上传图片的任务Id */
	transient public String uploadTaskId;
}
