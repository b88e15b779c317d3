/*
 * Payload of teacher, class, version and web URL fields, with a multi-line text form.
 */
package com.rentevio.smartclass.msg;

import com.evtavia.core.message.Message2;

/**
 * 学生端和教师端互相发送登录信息
 *
 */
public class MsgHDServerInfo extends Message2 {
	public String teacherId;
	public String teacherName;
	public String classId;
	public String className;
	public String version;
	public int versionCode;
	public String webUrl;

	/**
	 * Prints one name = value line per field in declaration order; null strings show as null, and
	 * versionCode prints as a decimal.
	 */
	@Override
	public String toString() {
		return String.format("teacherId = %s\nteacherName = %s\nclassId = %s\nclassName = %s\n" + "version = %s\nversionCode = %d\nwebUrl = %s", teacherId, teacherName, classId, className, version, versionCode, webUrl);
	}
}
