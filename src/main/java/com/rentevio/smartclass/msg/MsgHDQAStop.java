package com.rentevio.smartclass.msg;

import com.evtavia.core.message.Message2;

/**
 * 随堂测试结束
 *
 */
public class MsgHDQAStop extends Message2 {
}
