/*
 * Open and close callbacks, each given the controller; registered through addLifecycleListener.
 */
package com.rentevio.remote;

public interface LifecycleListener {
    void onOpened(RemoteController remote);

    void onClosed(RemoteController remote);
}
