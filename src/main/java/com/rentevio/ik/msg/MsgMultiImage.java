/*
 * Message carrying an array of URLs for several images.
 */
package com.rentevio.ik.msg;

import com.evtavia.core.message.Message2;

public class MsgMultiImage extends Message2 {
    public String[] urls;
}
