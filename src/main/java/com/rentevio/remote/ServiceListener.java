/*
 * Start and stop callbacks for the service, registered through addServiceListener.
 */
package com.rentevio.remote;

public interface ServiceListener {
    void onServiceStarted(RemoteController remoteService);

    void onServiceStopped(RemoteController remoteService);
}
