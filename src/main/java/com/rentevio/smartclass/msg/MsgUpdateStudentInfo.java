/*
 * Payload of one student's id, name, photo and online state.
 */
package com.rentevio.smartclass.msg;

import com.evtavia.core.message.Message2;

/**
 * 学生上下线通知等功能
 *
 */
public class MsgUpdateStudentInfo extends Message2 {
	public String id;
	public String name;
	public String photo;
	public boolean online;
}
