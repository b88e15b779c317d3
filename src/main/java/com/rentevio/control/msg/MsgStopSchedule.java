package com.rentevio.control.msg;

public class MsgStopSchedule extends Msg2 {
}
