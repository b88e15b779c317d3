/*
 * Payload of teacher, school, class and course identifiers and names, plus an avatar and a course
 * session string.
 */
package com.rentevio.smartclass.msg;

import com.evtavia.core.message.Message2;

/**
 * 教师信息
 *
 */
public class MsgHDTeacherInfo extends Message2 {
	public String teacherId;
	public String name;
	public String avatar;
	public String schoolId;
	public String schoolName;
	public String classId;
	public String className;
	public String courseId;
	public String courseName;
	public String courseSession;
}
