/*
 * Stream callbacks: one per received frame with its size, plus stream start and stop.
 */
package com.rentevio.remote;

public interface FrameListener {
    void onFrameReceived(RemoteController remote, final int frameSize);

    void onStreamStarted(RemoteController remote);

    void onStreamStopped(RemoteController remote);
}
