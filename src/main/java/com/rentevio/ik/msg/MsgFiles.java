/*
 * Message for a batch of files addressed by URL, whose action code selects cancel, download, info,
 * get-info or open.
 */
package com.rentevio.ik.msg;

import com.evtavia.core.message.Message2;

public class MsgFiles extends Message2 {
    public static final int ACTION_CANCEL_DOWNLOAD = 0;
    public static final int ACTION_DOWNLOAD = 1;
    public static final int ACTION_INFO = 2;
    public static final int ACTION_GET_INFO = 3;
    public static final int ACTION_OPEN = 4;
    public String[] urls;
    public int[] progress;
    public int action;
    public String subDir;

    /**
     * With no argument the action is ACTION_CANCEL_DOWNLOAD, which is also 0, the int default.
     */
    public MsgFiles() {
        this.action = ACTION_CANCEL_DOWNLOAD;
    }

    public MsgFiles(int action) {
        this.action = action;
    }

    public MsgFiles(int action, String[] urls) {
        this.action = action;
        this.urls = urls;
    }

    /**
     * Pairs each URL with a progress value by index, fixes the action to ACTION_INFO and stores
     * both arrays as given.
     */
    public MsgFiles(String[] urls, int[] progress) {
        this.action = ACTION_INFO;
        this.urls = urls;
        this.progress = progress;
    }
}
