/*
 * Payload of a student's name, avatar, class id and class name.
 */
package com.rentevio.smartclass.msg;

import com.evtavia.core.message.Message2;

/**
 * 学生信息
 *
 */
public class MsgHDStudentInfo extends Message2 {
	public String name;
	public String avatar;
	public String classId;
	public String className;
}
