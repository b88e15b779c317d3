/*
 * Message carrying credentials plus team and subject ids for an automatic login.
 */
package com.rentevio.ik.msg;

import com.evtavia.core.message.Message2;

/**
 * 自动登录 Studyo 应用
 */
public class MsgStudyoAutoLogin extends Message2 {
    public String username, password;
    public String teamId;
    public String subjectId;
}
