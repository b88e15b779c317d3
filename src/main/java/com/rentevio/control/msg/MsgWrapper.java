package com.rentevio.control.msg;

/**
 * The JSON form of a Msg2: its command and its fields.
 */
class MsgWrapper {
    final String cmd;
    final Msg2 msg;

    MsgWrapper(Msg2 msg) {
        this.cmd = msg.getCmd();
        this.msg = msg;
    }
}
