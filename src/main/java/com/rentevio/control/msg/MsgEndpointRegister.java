package com.rentevio.control.msg;

public class MsgEndpointRegister extends Msg2 {
}
