/*
 * Message naming one custom app to open, by name and path.
 */
package com.rentevio.ik.msg;

import com.evtavia.core.message.Message2;

/**
 * 打开指定自定义应用
 */
public class MsgShowCustomApp extends Message2 {
    public String name;
    public String path;
}
