/*
 * One no-argument refresh callback; RemoteController accepts these through addRefreshListener.
 */
package com.rentevio.remote;

public interface Refreshable {
    void refresh();
}
