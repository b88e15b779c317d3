/*
 * Declares no fields of its own and adds nothing to Message2 except a distinct type.
 */
package com.rentevio.smartclass.msg;

import com.evtavia.core.message.Message2;

public class MsgHDHeartbeat extends Message2 {

}
