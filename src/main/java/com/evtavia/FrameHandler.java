/*
 * Abstract transport: write() sends one byte range, dispatch() sends to a list of addresses with
 * an optional list for failed ones, and received data goes to one stored listener.
 */
package com.evtavia;

import java.util.List;

public abstract class FrameHandler {
    private DataListener listener;

    public abstract int write(byte[] data, int offset, int length, String address);

    public DataListener getListener() {
        return listener;
    }

    public void setListener(DataListener listener) {
        this.listener = listener;
    }

    public abstract void dispatch(byte[] data, int offset, int length, List<String> targetAddresses, List<String> failedTargets);
}
