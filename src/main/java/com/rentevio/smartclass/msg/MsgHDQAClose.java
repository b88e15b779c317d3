/*
 * Declares no fields and adds only a distinct type to Message2.
 */
package com.rentevio.smartclass.msg;

import com.evtavia.core.message.Message2;

public class MsgHDQAClose extends Message2 {

}
