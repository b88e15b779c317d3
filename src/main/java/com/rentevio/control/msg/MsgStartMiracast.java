package com.rentevio.control.msg;

public class MsgStartMiracast extends Msg2 {
}
