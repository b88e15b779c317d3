/*
 * Traffic start and stop callbacks, registered through addTrafficListener.
 */
package com.rentevio.remote;

public interface TrafficListener {
    void onTrafficStarted(RemoteController remoteService);

    void onTrafficStopped(RemoteController remoteService);
}
