/*
 * Message for one file-transfer step, identified by fileId and an ACTION_ code, with size, path,
 * name, MD5 and resource-type fields describing the file.
 */
package com.rentevio.ik.msg;

import com.evtavia.core.message.Message2;

/**
 * 发送文件消息
 */
public class MsgFile extends Message2 {
    public long fileId;       // 文件ID
    public int action;     // 参考宏以 ACTION_ 开头的宏
    public long fileSize;
    public String filePath;
    public String fileName;
    public String md5;
    public int resType;  // 0-文档	1-图片	2-媒体
    public int anim;

    public MsgFile() {
    }

    /**
     * Sets only the id and action, so every other field keeps its default of zero or null, and
     * resType therefore reads as RES_TYPE_DOCUMENT.
     */
    public MsgFile(long fileId, int action) {
        this.fileId = fileId;
        this.action = action;
    }

    // 操作类型
    public static final int ACTION_FILE_NOT_FOUND = -1;
    public static final int ACTION_FILE_OPEN = 0;   // 文件打开操作
    public static final int ACTION_FILE_CREATE = 1;   // 文件创建操作
    public static final int ACTION_FILE_DATA = 2;   // 文件数据操作
    public static final int ACTION_FILE_VERIFY = 3;   // 文件校验操作
    public static final int ACTION_FILE_CHECK_AND_OPEN = 4;   // 检查文件并打开操作

    // 文件类型常量
    public static final int RES_TYPE_DOCUMENT = 0;
    public static final int RES_TYPE_IMAGE = 1;
    public static final int RES_TYPE_MEDIA = 2;
}
