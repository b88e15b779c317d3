package com.rentevio.ik.msg;

import com.evtavia.core.message.Message2;

/**
 * Asks the big screen to take a screenshot.
 */
public class MsgScreenshot extends Message2 {
}
