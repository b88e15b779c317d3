/*
 * Session payload: a long session id plus strings for teacher, class, FTP URL, HTTP URL and user
 * data.
 */
package com.rentevio.smartclass.msg;

import com.evtavia.core.message.Message2;

/**
 * 服务端发送课堂信息给客户端 。
 *
 */
public class MsgHDSessionInfo extends Message2 {
	public long sessionId;// 会话标识
	public String teacherId;
	public String teacherName;
	public String classId;
	public String className;
	public String ftpUrl;
	public String httpUrl;
	public String userData;

	/**
	 * Lists every field except userData, one per line; sessionId goes through %s and prints as its
	 * decimal value.
	 */
	@Override
	public String toString() {
		return String.format("sessionId = %s\nteacherId = %s\nteacherName = %s\nclassId = %s\nclassName = %s\n" + "ftpUrl = %s\nhttpUrl = %s", sessionId, teacherId, teacherName, classId, className, ftpUrl, httpUrl);
	}
}
