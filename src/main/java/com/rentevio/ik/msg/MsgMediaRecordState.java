/*
 * Message reporting screen-recording state as one of the STATE_ codes, together with elapsed
 * recording time and a paused flag.
 */
package com.rentevio.ik.msg;

import com.evtavia.core.message.Message2;

/**
 * 媒体录制状态
 */
public class MsgMediaRecordState extends Message2 {
    public int state;  // 屏录状态
    public long position;  // 当前已经录制的时长
    public boolean paused;  // 是否被暂停

    /**
     * 0-录制已被停止
     * 1-录制刚开始
     * 2-录制被暂停
     * 3-录制被恢复
     * 4-录制恢复
     */
    public static final int STATE_STOPPED = 0;
    public static final int STATE_STARTED = 1;
    public static final int STATE_PAUSED = 2;
    public static final int STATE_RESUME = 3;
    public static final int STATE_RESTORE = 4;

    /**
     * 屏录出错
     */
    public static final int STATE_FAILED = -1;

    public MsgMediaRecordState() {
    }

    /**
     * Sets only state, so position and paused stay 0 and false, while the no-argument form leaves
     * state at 0, which is STATE_STOPPED.
     */
    public MsgMediaRecordState(int state) {
        this.state = state;
    }
}
