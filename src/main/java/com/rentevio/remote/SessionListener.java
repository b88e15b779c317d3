/*
 * Session start and stop callbacks, registered through addSessionListener and removed with
 * removeSessionListener.
 */
package com.rentevio.remote;

public interface SessionListener {
    void onSessionStarted(RemoteController remote);

    void onSessionStopped(RemoteController remote);
}
