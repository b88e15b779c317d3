/*
 * Payload carrying a single string id.
 */
package com.rentevio.smartclass.msg;

import com.evtavia.core.message.Message2;

/**
 * 教师删除学生
 *
 */
public class MsgRemoveStudent extends Message2 {
	public String id;
}
