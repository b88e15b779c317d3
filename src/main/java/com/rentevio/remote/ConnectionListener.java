/*
 * Connection callbacks, each given the RemoteController concerned; registered through
 * addConnectionListener.
 */
package com.rentevio.remote;

public interface ConnectionListener {
    void onConnected(RemoteController remote);

    void onDisconnected(RemoteController remote);
}
