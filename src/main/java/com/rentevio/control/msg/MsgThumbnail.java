package com.rentevio.control.msg;

public class MsgThumbnail extends Msg2 {
}
