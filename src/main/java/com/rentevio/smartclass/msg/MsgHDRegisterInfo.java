/*
 * Registration payload pairing a unique id with a user type; an unset userType is 0, which matches
 * USER_TYPE_STUDENT.
 */
package com.rentevio.smartclass.msg;

import com.evtavia.core.message.Message2;

/**
 * 注册信息：唯一标识与用户类型
 *
 */
public class MsgHDRegisterInfo extends Message2 {
	public static int USER_TYPE_STUDENT = 0;
	public static int USER_TYPE_TEACHER = 1;
	public String uniqueId;
	public int userType;
}
