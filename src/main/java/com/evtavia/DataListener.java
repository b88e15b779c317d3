/*
 * Receives a byte range read from a peer, together with that peer's address.
 */
package com.evtavia;

public interface DataListener {
    void onData(String remoteAddress, byte[] data, int offset, int length);
}
