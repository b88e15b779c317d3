/*
 * Message carrying the URL of an e-textbook to open, null when built without arguments.
 */
package com.rentevio.ik.msg;

import com.evtavia.core.message.Message2;

/**
 * 打开电子课本
 */
public class MsgOpenEbook extends Message2 {
    public String url;

    public MsgOpenEbook() {
    }

    public MsgOpenEbook(String url) {
        this.url = url;
    }
}
