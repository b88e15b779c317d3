package com.rentevio.smartclass.msg;

import com.evtavia.core.message.Message2;

/**
 * 清空班级学生组成员
 *
 */
public class MsgClearStudentRoster extends Message2 {

}
