package com.rentevio.control.msg;

public class MsgMediaStart extends Msg2 {
}
