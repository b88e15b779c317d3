/*
 * Payload carrying a single image URL string.
 */
package com.rentevio.smartclass.msg;

import com.evtavia.core.message.Message2;

public class MsgHDQAUpdate extends Message2 {
    public String imageUrl;
}
