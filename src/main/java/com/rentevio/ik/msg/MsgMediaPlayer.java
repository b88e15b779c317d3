package com.rentevio.ik.msg;

import com.evtavia.core.message.Message2;

/**
 * 媒体播放消息
 */
public class MsgMediaPlayer extends Message2 {
    /**
     * With no constructor, action starts as 0, which is PLAYER_REQUEST_START.
     */
    public int action;
    public String fileName;

    // 当前操作在文件中的起始偏移量
    public long offset;

    // 当前操作读取或写入的字节总数
    public long length;

    // 文件长度
    public long fileSize;

    // SeekTo 操作，初始位置, 此字段同文件的 fseek 的第2个参数含义相同
    public int whence;

    // 读取的数据长度
    public int bytes;

    // 用于标识当前媒体操作属于哪个会话
    public long session;

    // 操作类型
    public static final int PLAYER_REQUEST_START = 0;      // 循环读取文件数据操作的开始操作(相当于open), 之后接收 PLAYER_REQUEST_DATA 消息
    public static final int PLAYER_REQUEST_DATA = 1;      // 循环读取文件数据操作，offset 为文件偏移量，length 为此次请求要读取的字节数
    public static final int PLAYER_RESPONSE_DATA = 2;      // 此操作表示响应给播放器的读取文件的数据
    public static final int PLAYER_RESPONSE_EOF = 3;      // 此操作表示已读取完文件的最后一段内容
    public static final int PLAYER_REQUEST_SEEK = 4;      // 此操作表示请求定位文件读取位置
    public static final int PLAYER_RESPONSE_SEEK = 5;      // 此操作表示响应定位请求

    /**
     * For example, whence SEEK_END with offset -100 places the read position 100 bytes before the
     * end of the file, as fseek does.
     */
    public static final int SEEK_SET = 0;
    public static final int SEEK_CUR = 1;
    public static final int SEEK_END = 2;

}
