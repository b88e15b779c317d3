package com.rentevio.control.msg;

public class MsgMediaDataV extends Msg2 {
}
