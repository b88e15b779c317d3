/*
 * Message asking a client to open a network URL, with a RES_TYPE_ code choosing how it is handled
 * and an animation value.
 */
package com.rentevio.ik.msg;

import com.evtavia.core.message.Message2;

/**
 * 打开客户端上的网络资源的消息
 */
public class MsgOpenURL extends Message2 {
    public String url;
    public int resType; // 0-文档	1-图片	2-媒体    3-视频直播    4-歌词
    public int anim;

    /**
     * Defaults to a null URL typed as a document, and anim stays 0 in both constructors.
     */
    public MsgOpenURL() {
        this(null, RES_TYPE_DOCUMENT);
    }

    public MsgOpenURL(String url, int resType) {
        this.url = url;
        this.resType = resType;
    }

    // 文件类型常量
    public static final int RES_TYPE_DOCUMENT = 0;
    public static final int RES_TYPE_IMAGE = 1;
    public static final int RES_TYPE_MEDIA = 2;
    public static final int RES_TYPE_LIVE = 3;
    public static final int RES_TYPE_LRC = 4;
}
