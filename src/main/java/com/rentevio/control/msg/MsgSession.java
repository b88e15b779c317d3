package com.rentevio.control.msg;

public class MsgSession extends Msg2 {
}
