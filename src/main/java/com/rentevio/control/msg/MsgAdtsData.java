package com.rentevio.control.msg;

public class MsgAdtsData extends Msg2 {
}
