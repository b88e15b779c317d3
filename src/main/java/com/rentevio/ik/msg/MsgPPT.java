/*
 * Message for a slide-show action, with slide URLs, the current slide index and the slide count.
 */
package com.rentevio.ik.msg;

import com.evtavia.core.message.Message2;

/**
 * 触发PPT操作
 */
public class MsgPPT extends Message2 {
    public String[] urls;
    /**
     * Starts at -1 rather than 0, so an unset index cannot be mistaken for the first slide.
     */
    public int slideIndex = -1;
    public int slideCount;
    public int action;

    public static final int ACTION_FULLSCREEN = 0;
    public static final int ACTION_GOTO_SLIDE = 1;
    public static final int ACTION_THUMBNAIL = 2;
    public static final int ACTION_NOTIFY_QUIT = 3;
    public static final int ACTION_NOTIFY_SLIDE_CHANGED = 4;
}
