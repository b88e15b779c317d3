package com.rentevio.smartclass.msg;

import com.evtavia.core.message.Message2;

/**
 * 缩略图
 *
 */
public class MsgHDThumbnail extends Message2 {

}
