/*
 * Message carrying one key code to act on, with named constants for navigation, volume, paging,
 * enter and a few function keys.
 */
package com.rentevio.ik.msg;

import com.evtavia.core.message.Message2;

public class MsgKeyEvent extends Message2 {
    public static final int KEYCODE_HOME = 3;
    public static final int KEYCODE_RECENT = 0;
    public static final int KEYCODE_BACK = 4;
    public static final int KEYCODE_VOLUME_UP = 24;
    public static final int KEYCODE_VOLUME_DOWN = 25;
    public static final int KEYCODE_DPAD_UP = 19;
    public static final int KEYCODE_DPAD_DOWN = 20;
    public static final int KEYCODE_DPAD_LEFT = 21;
    public static final int KEYCODE_DPAD_RIGHT = 22;
    public static final int KEYCODE_PAGE_UP = 92;
    public static final int KEYCODE_PAGE_DOWN = 93;
    public static final int KEYCODE_ALT_F4 = 253;
    public static final int KEYCODE_ZOOM_UP = 254;
    public static final int KEYCODE_ZOOM_DOWN = 255;
    public static final int KEYCODE_ENTER = 66;
    public static final int KEYCODE_F5 = 135;
    public int keyCode;

    /**
     * Delegates with key code 0, which equals KEYCODE_RECENT, so an event built without arguments
     * reads as that key rather than as no key.
     */
    public MsgKeyEvent() {
        this(0);
    }

    public MsgKeyEvent(int keyCode) {
        this.keyCode = keyCode;
    }
}
