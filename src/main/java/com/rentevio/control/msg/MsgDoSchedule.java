package com.rentevio.control.msg;

public class MsgDoSchedule extends Msg2 {
}
