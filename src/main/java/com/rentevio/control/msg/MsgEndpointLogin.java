package com.rentevio.control.msg;

public class MsgEndpointLogin extends Msg2 {
}
