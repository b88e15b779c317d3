package com.rentevio.smartclass.msg;

import com.evtavia.core.message.Message2;

/**
 * 请求缩略图
 *
 */
public class MsgHDReqThumbnail extends Message2 {

}
