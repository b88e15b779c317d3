package com.rentevio.ik.msg;

import com.evtavia.core.message.Message2;

public class MsgLiveClose extends Message2 {
}
